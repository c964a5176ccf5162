/*
 * Converts small HTML fragments into a one-page PDF with each of ExportUtil's two HTML parsers,
 * reads the page's text back with the PDF library's extractor, and checks the words arrived; it
 * also checks how chart strings are escaped.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ExportUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The writer is attached before open, parsing happens while the document is open, and close
	 * runs inside the try so the PDF is complete before the file is read.
	 */
	private String toPdfText(boolean byWorker, String html) throws Exception {
		File pdf = tmp.newFile();
		Document doc = new Document();
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			PdfWriter.getInstance(doc, out);
			doc.open();
			if (byWorker)
				ExportUtil.parseHtmlByWorker(doc, html);
			else
				ExportUtil.parseHtmlByHandler(doc, html);
			doc.close();
		}
		PdfReader reader = new PdfReader(pdf.getPath());
		try {
			// Only page 1 is read, so each fragment has to fit on one page.
			return new PdfTextExtractor(reader).getTextFromPage(1);
		} finally {
			reader.close();
		}
	}

	@Test
	public void htmlFragmentEndsUpInPdf() throws Exception {
		String worker = toPdfText(true, "<p>Quarterly <b>sales</b> report</p><p>second line</p>");
		assertTrue(worker, worker.contains("Quarterly sales report") && worker.contains("second line"));
		String handler = toPdfText(false, "<p>Monthly <b>cost</b><br>summary</p>");
		// The handler case checks each word on its own rather than the joined phrase.
		assertTrue(handler, handler.contains("Monthly") && handler.contains("cost") && handler.contains("summary"));
	}

	@Test
	public void chartSpecialCharactersAreEscaped() {
		// % becomes %25, & becomes %26, a single quote &#39; and a newline &#13;; a null input
		// gives the empty string.
		assertEquals("50%25 a%26b &#39;x&#39;&#13;", ExportUtil.replaceChartSpecialStr("50% a&b 'x'\n"));
		assertEquals("", ExportUtil.replaceChartSpecialStr(null));
	}
}
