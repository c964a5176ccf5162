/*
 * Sets an options map and exports one database cube, with header and footer titles and a set of
 * selected row names, either into an HSSF Excel workbook or into a com.lowagie Document, the
 * latter also taking ofcName.
 */
package quararix.olap.export;

import com.lowagie.text.Document;

import java.util.Map;
import java.util.Set;

import quararix.poi301.hssf.usermodel.HSSFWorkbook;

public interface IExportHelper {
	Map getOptions();

	void setOptions(Map options);

	void exportToExcel(HSSFWorkbook w, final String dbName, final String cubeName, final String headerTitle,
			final String footerTitle, final Set<String> selectedRows) throws Exception;

	void exportToDocument(Document document, final String dbName, final String cubeName, final String headerTitle,
			final String footerTitle, final Set<String> selectedRows, final String ofcName) throws Exception;
}
