/*
 * Renders chart data into images and encodes them as byte streams. The data string is either SVG
 * markup, which goes through SVGToImage, or rows of run-length colour runs, which are painted
 * pixel by pixel. Both reach chartDataToStream through stringToImage. Two helpers draw text into
 * images, and getExportInfo supplies export settings either as SAX attributes or as an inline
 * attribute string.
 */
package quararix.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.log4j.Logger;
import org.xml.sax.helpers.AttributesImpl;

public final class FusionChartUtil {
	private final static Logger LOG = Logger.getLogger(FusionChartUtil.class);

	private FusionChartUtil() {}

	/**
	 * datas holds rows separated by ";", and each row's index is its y coordinate. A row holds
	 * runs separated by ",", each written as "hexcolor_count". An empty colour advances x by count
	 * and leaves the background showing.
	 */
	public static BufferedImage chartDataToImage(String datas, String bgcolor,int width, int height) {
		if (StringUtil.isNullOrEmpty(datas)) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Afferentparametererror"));
		}
		bgcolor = StringUtil.isNullOrEmpty(bgcolor) ? "FFFFFF":bgcolor;
		width = Math.max(0, width);
		height = Math.max(0, height);
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_3BYTE_BGR);
		String[] dataRows = datas.split(";");
		Graphics g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(bgcolor, 16)));
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < dataRows.length; i++) {
			String[] pixels = dataRows[i].split(",");
			int x = 0;
			for (int j = 0; j < pixels.length; j++) {
				String[] colors = pixels[j].split("_");
				String color = colors[0];
				int count = Integer.parseInt(colors[1]);
				if (!StringUtil.isNullOrEmpty(color)) {
					// Short colours are left-padded with zeros, so "FF" becomes "0000FF".
					if (color.length() < 6) {
						StringBuffer buff = new StringBuffer(color);
						for (int p = color.length() + 1; p <= 6; p++) {
							buff.insert(0, "0");
						}
						color = buff.toString();
					}
					for (int k = 1; k <= count; k++,x++) {
						g.setColor(new Color(Integer.parseInt(color, 16)));
						g.fillRect(x, i, 1, 1);
					}
				} else {
					x += count;
				}
			}
		}
		return image;
	}

	/**
	 * 将图片按指定格式写入输出流
	 */
	public static ByteArrayOutputStream chartImageToStream(
			BufferedImage image, String formatName) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, formatName, result);
		} finally {
			result.close();
		}
		return result;
	}

	/**
	 * 将图表数据转成图片并输出流
	 */
	public static ByteArrayOutputStream chartDataToStream(String datas,
			String bgcolor, int width, int height, String formatName)
			throws IOException {
		BufferedImage image = stringToImage(datas, bgcolor, width, height);
		// stringToImage returns null only on the SVG path. The run-length path throws on bad input
		// instead.
		if (image == null) { // SVG that could not be transcoded; svgToImage has logged why
			throw new IOException("The SVG could not be transcoded to an image");
		}
		return chartImageToStream(image, formatName);
	}

	/**
	 * Returns width*height packed ARGB ints in row-major order, or null for null or empty text.
	 * The text baseline sits at y = 15.
	 */
	public static int[] getTextImageRGB(int width, int height, String text,
			boolean alignCenter) {
		if (null == text || text.equals(""))
			return null;
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		Font mFont = new Font(StringUtil.getLanguageValue("Arial"), Font.PLAIN, 12); //采用指定的字体
		g.setFont(mFont); //设置字体
		int x = 3;
		if (alignCenter) {
			FontMetrics cellFM = Toolkit.getDefaultToolkit().getFontMetrics(
					mFont);
			int cw; //文本宽度
			cw = cellFM.stringWidth(text);//单元格上文本的宽度
			// Text wider than the cell keeps the left inset of 3 pixels.
			if (cw < width) {
				x = (width - cw) / 2;//字在单元格刚好居中时的起始位置
			}
		}
		g.drawString(text, x, 15); // 输出文字
		int pixels[] = new int[width * height];
		pixels = image.getRGB(0, 0, width, height, pixels, 0,
				width);
		return pixels;
	}

	public static BufferedImage svgToImage(String svg) {
		BufferedImage image = null;
		if (!StringUtil.isNullOrEmpty(svg)) {
			// This drops the colon of every ":rect" sequence before transcoding.
			svg = svg.replaceAll(":rect", "rect");
			SVGToImage r = new SVGToImage(new StringReader(svg));
			r.setBackgroundColor(Color.white);
			// A transcoding failure is logged and yields null.
			try {
				image = r.createBufferedImage();
			} catch (TranscoderException e) {
				LOG.warn(e.getMessage(), e);
			}
		}
		return image;
	}

	public static BufferedImage stringToImage(String data, String bgcolor,
			int width, int height) {
		BufferedImage image = null;
		// Only data that begins exactly with "<svg" is treated as SVG.
		if (data.indexOf("<svg") == 0) {
			image = svgToImage(data);
		} else {
			image = chartDataToImage(data, bgcolor, width, height);
		}
		return image;
	}


	/**
	 * With attrs, the export settings are added to attrs and "" is returned. Without them, a
	 * space-delimited attribute fragment is returned for inline XML.
	 */
	public static String getExportInfo(AttributesImpl attrs) {
		if (null != attrs) {
			XmlUtility.addAttribute(attrs, "exportEnabled", "1");// 启用图表的导出功能
			XmlUtility.addAttribute(attrs, "exportShowMenuItem", "0");// 不在菜单中显示导出项
			return "";
		}
		StringBuffer exportSt = new StringBuffer(" exportEnabled='1' ");// 启用图表的导出功能
		exportSt.append("exportShowMenuItem='0' ");
		return exportSt.toString();
	}

	/**
	 * 把一串文字画在图片中，宽或高非正时分别取400像素和300像素
     */
	public static BufferedImage drawStringToImage(String text, int width, int height) {
		width = width <= 0 ? 400 : width;
		height = height <= 0 ? 300 : height;
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int x = width / 2;
		int y = height / 2;
		// Width is estimated as 20 pixels per character, halved to centre the text. For a
		// 400-pixel width, 5 characters start at 200 - 50 = 150. Text of 30 characters would start
		// at -100, so it is clamped to 20.
		int textWidth = (text.length() * 20) / 2;
		int textX = x- textWidth < 20 ? 20: (x- textWidth);
		Graphics2D g = bufferedImage.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setFont(new Font(StringUtil.getLanguageValue("Arial"), Font.PLAIN, 20));
		g.setColor(Color.RED);
		g.drawString(text, textX, y);
		g.dispose();
		return bufferedImage;
	}
}
