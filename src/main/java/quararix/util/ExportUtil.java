/*
 * Builds iText PDF content whose text shows Chinese characters, and streams export files back to
 * the browser. A lazily created default base font feeds the default font and the Chunk, Phrase and
 * Paragraph subclasses, so all text they make uses that font. HTML fragments are rendered into a
 * Document either through HTMLWorker or by converting them to XML and feeding a SAX handler.
 * downloadFile reads a file recorded in the session, optionally refreshed from Redis, and writes
 * either the whole file or one requested byte range to the response.
 */
package quararix.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.SAXmyHtmlHandler;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import quararix.redis.RedisUtil;

/**
 * @Description: Export模块的一个工具类 ，目前主要处理导出中的中文字符显示问题
 * 
 */
public final class ExportUtil {
    private static final Logger LOG = Logger.getLogger(ExportUtil.class);
    /**
     * Created on the first getInstance call; it is needed because the three text classes below are
     * inner classes and can only be built through an enclosing instance, e.g.
     * ExportUtil.getInstance().new QuararixChunk("text").
     */
    private static ExportUtil instance = null;
    /**
     * Both cached fonts start null and are filled on first use; if font creation fails the field
     * stays null, so the next call tries again.
     */
    private static BaseFont defaultBaseFont = null;
    private static Font defaultFont = null;
    /**
     * getRelativeWidth multiplies by this, so a width of 200 becomes 170.
     */
    public static final float WIDTH_RATE = 0.85f; //图片导出到Word相对宽度
    public static final float FONT_SIZE_RATE = 0.75f; //导出到Word时，字体需缩放的比例
    public static final float DEFAULT_FONT_SIZE = 9f;
    public static final String CHART_DATA_DELIMITER = "!@#%&!@#%&";
    private ExportUtil() {
    }

    public static ExportUtil getInstance() {
        if (instance == null) {
            instance = new ExportUtil();
        }
        return instance;
    }
    
    /**
     * Chunk whose font always comes from the default base font; the one-argument form reuses the
     * shared 9-point normal font, and the others build a new Font with the given size, style and
     * colour.
     */
    public class QuararixChunk extends Chunk {
        public QuararixChunk(String content) {
            super(content, getDefaultFont());
        }
        
        public QuararixChunk(String content, float size) {
            super(content, new Font(getDefaultBaseFont(), size));
        }
        
        public QuararixChunk(String content, float size, int style) {
            super(content, new Font(getDefaultBaseFont(), size, style));
        }
        
        public QuararixChunk(String content, float size, int style, Color color) {
            super(content, new Font(getDefaultBaseFont(), size, style, color));
        }
    }
    
    /**
     * Same font rules as QuararixChunk, applied to a Phrase.
     */
    public class QuararixPhrase extends Phrase{
        private static final long serialVersionUID = 1L;

        public QuararixPhrase(String string) {
            super(string, getDefaultFont());
        }
        
        public QuararixPhrase(String string, float size) {
            super(string, new Font(getDefaultBaseFont(), size));
        }
        
        public QuararixPhrase(String string, float size, int style) {
            super(string, new Font(getDefaultBaseFont(), size, style));
        }

        public QuararixPhrase(String string, float size, int style, Color color) {
            super(string, new Font(getDefaultBaseFont(), size, style, color));
        }
    }
    
    /**
     * Same font rules as QuararixChunk, applied to a Paragraph.
     */
    public class QuararixParagraph extends Paragraph{
        private static final long serialVersionUID = 1L;

        public QuararixParagraph(String string) {
            super(string, getDefaultFont());
        }
        
        public QuararixParagraph(String string, float size) {
            super(string, new Font(getDefaultBaseFont(), size));
        }
        
        public QuararixParagraph(String string, float size, int style) {
            super(string, new Font(getDefaultBaseFont(), size, style));
        }
        
        public QuararixParagraph(String string, float size, int style, Color color) {
            super(string, new Font(getDefaultBaseFont(), size, style, color));
        }
    }
    
    /**
     * Creates the base font from a font name and a CMap encoding; an exception is logged and null
     * is returned instead of being thrown.
     */
    public static BaseFont getDefaultBaseFont() {
        if (defaultBaseFont == null) {
            String defaultFontName = "STSong-Light";
            String pdfEncoding = "UniGB-UCS2-H"; //处理中文的编码
            try {
                defaultBaseFont = BaseFont.createFont(defaultFontName, pdfEncoding,false);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        return defaultBaseFont;
    }

    /**
     * Size DEFAULT_FONT_SIZE (9) in normal style, built on getDefaultBaseFont, so it carries a
     * null base font if that creation failed.
     */
    public static Font getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = new Font(getDefaultBaseFont(), DEFAULT_FONT_SIZE, Font.NORMAL);
        }
        return defaultFont;
    }
    
    //Itext库的Document文档对象中，所有的坐标，宽，高都都使用点（Point）作为单位，而不是像素（Pixel）
    public static float getPointByPixel(float pixel) {
        //1pt = 96/72px ≈ 1.33px
        //1px = 72pt / 96 = 0.75pt
        return  0.75f * pixel;
    }

    /**
     * Scales a width by WIDTH_RATE for export to Word.
     */
    public static float getRelativeWidth(float value) {
        return value * WIDTH_RATE;
    }
    
    /**
     * Null or empty html adds nothing; otherwise HTMLWorker parses the markup straight into doc.
     */
    public static void parseHtmlByWorker(Document doc, String html) throws IOException, DocumentException {
        if (StringUtil.isNullOrEmpty(html)) return;
        
        StringReader sr = new StringReader(html);
        HTMLWorker worker = new HTMLWorker(doc);
        worker.parse(sr);
    }
    
    public static void parseHtmlByHandler(Document doc, String html) throws IOException, DocumentException {
        if (StringUtil.isNullOrEmpty(html)) return;
        // The html is wrapped in a div before conversion, and the result in a root element, so the
        // SAX parser receives a single document element.
        String xmlDataString = "<root>"+ StringUtil.parseHtmlToXml("<div>" + html + "</div>") + "</root>";
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
         
            SAXmyHtmlHandler handler = new SAXmyHtmlHandler(doc, getDefaultBaseFont());
            // The string is encoded as UTF-8 so Chinese text survives; the handler writes elements
            // into doc using the default base font.
            parser.parse(new ByteArrayInputStream(xmlDataString.getBytes("UTF-8")), handler);
        } catch (ParserConfigurationException ex) {
            LOG.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        } catch (SAXException ex) {
            LOG.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * fileName is the session key; its text between the "FILE_DOWNLOAD_" prefix and the last
     * underscore, e.g. "abc" in "FILE_DOWNLOAD_abc_7", is the hex form of the download name. The
     * content type comes from the session attribute fileName + "_ContentType". oos is closed here
     * in every case.
     */
    public static void downloadFile(HttpServletRequest req,  HttpServletResponse resp, ServletOutputStream oos, String fileName) throws FileNotFoundException, IOException {
        FileInputStream fis = null;
        File tmpFile = (File) req.getSession().getAttribute(fileName);
        byte[] fs = null;
        try {
            // When Redis is active, the bytes stored under this session's export hash overwrite
            // the session's temporary file before it is served; a file refreshed this way is
            // deleted again in the finally block.
            if (RedisUtil.getInstance().isActive()) {
                fs = RedisUtil.getInstance().hgetB(RedisUtil.getSessionCookieName() + '/' + req.getSession().getId() + "/Export/", fileName);
                if (fs != null) {
                    tmpFile.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    fos.write(fs);
                    fos.close();
                }
            }
            resp.setContentType((String)req.getSession().getAttribute(fileName + "_ContentType"));
            fileName = fileName.substring("FILE_DOWNLOAD_".length(), fileName.lastIndexOf('_'));
            String rawName = fileName;
            fileName = StringUtil.hexStrToStr(fileName);
            String productName = ServerUtil.getProductName();
            // Names containing any of these markers or the product name are sent as the raw text
            // instead of the hex-decoded one.
            if (rawName.indexOf("migrate") != -1
                    || rawName.indexOf("functions") != -1
                    || rawName.indexOf("manual\t") != -1
                    || rawName.indexOf("backup") != -1
                    || rawName.indexOf(productName) != -1) {
                fileName = rawName;
            }
            HttpUtil.setContentDisposition(req, resp, fileName);
            fis = new FileInputStream(tmpFile);
            String range = req.getHeader("Range");
            // to is exclusive; without a Range header the whole file is sent, from 0 to its
            // length.
            long from = 0, to = tmpFile.length();
            if (range != null) {
                if (range.startsWith("bytes=")) {// bytes=2000070-
                    int index = range.indexOf('-', "bytes=".length());
                    // Example for a 1000-byte file: "bytes=-500" gives index 6, so from = 1000 -
                    // 500 = 500 and to stays 1000; "bytes=200-299" gives from 200 and to =
                    // min(300, 1000) = 300; "bytes=200-" leaves to at 1000.
                    from = index == "bytes=".length() ? Math.max(to - Integer.parseInt(range.substring(index + 1)), 0) // bytes=-500: the last 500 bytes
                            : Integer.parseInt(range.substring("bytes=".length(), index));
                    if (index != range.length() - 1 && index != "bytes=".length())
                        to = Math.min(Integer.parseInt(range.substring(index + 1)) + 1, to); // the last byte is inclusive, at most the file's
                }
                // The reported end is to - 1 because Content-Range ends are inclusive, e.g. "bytes
                // 500-999/1000".
                resp.setHeader("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + tmpFile.length());
                resp.setHeader("Accept-Ranges", "bytes");
                resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                LOG.debug("Range=" + range + ";from=" + from + ";to=" + to);
            }
            // setContentLength takes an int, so the length header is left out for spans over
            // Integer.MAX_VALUE bytes.
            if ((to - from) <= Integer.MAX_VALUE) {
                resp.setContentLength(new Long(to - from).intValue());
            }
            byte buff[] = new byte[4096];
            int readed;
            fis.skip(from);
            long count = to - from, total = 0;
            // Copies in 4096-byte blocks; total counts the bytes read since from, and the block
            // that reaches count is trimmed, e.g. count 500 with a full first block writes 4096 -
            // 3596 = 500 bytes and stops.
            while ((readed = fis.read(buff)) > 0) {
                total += readed;
                if (total >= count) {
                    oos.write(buff, 0, readed - new Long(total - count).intValue());
                    break;
                } else {
                    oos.write(buff, 0, readed);
                }
            }
        } finally {
            if (fis != null)
                fis.close();
            if (oos != null)
                oos.close();
            if (RedisUtil.getInstance().isActive() && fs != null && tmpFile != null) {
                tmpFile.delete();
            }
        }
    }
    /**
     * excel 导出 重新选择了主题 主要是针对指标卡在原报告上进行替换 选择的模板时 获取了模板中的样式
     * 替换原报告中字符串中包含了一些特殊字符需对特殊的字符进行转义
     * 主要出现 主题中颜色中带有#和网格数据中对'或者换行符进行解析
     * @param str
     * @return
     */
    public static String replaceChartSpecialStr(String str)
    {
        // Null or empty input returns an empty string, not null.
        if (StringUtil.isNullOrEmpty(str))
        {
            return "";
        }
        String xml = str;
    	// "%" is escaped first so the "%26" produced for "&" is not escaped again into "%2526";
    	// e.g. "50%&" becomes "50%25%26". Quotes and newlines become numeric character references.
    	xml = StringUtil.replace(xml , "%", "%25");
        xml = StringUtil.replace(xml , "&", "%26");
        xml = StringUtil.replace(xml , "'", "&#39;");
        xml = StringUtil.replace(xml , "\n", "&#13;");
        return xml;
    } 
}
