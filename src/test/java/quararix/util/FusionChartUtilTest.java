/*
 * Renders chart data to images with FusionChartUtil, from run-length colour strings, SVG text
 * through Batik, and plain text, then reads back pixels to check the result. Colours are compared
 * as opaque ARGB ints.
 */
package quararix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FusionChartUtilTest {
	/**
	 * Full-alpha ARGB values, as getRGB returns them.
	 */
	private static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, BLUE = 0xFF0000FF;

	@Test
	public void chartDataRunsBecomePixels() throws Exception {
		// Items are colour_count separated by commas: three red pixels, two with no colour that
		// become white, one black pixel written as 0; the rest of the 10-pixel row stays white.
		BufferedImage image = FusionChartUtil.chartDataToImage("FF0000_3,_2,0_1", null, 10, 1);
		int[] expected = { RED, RED, RED, WHITE, WHITE, BLACK, WHITE, WHITE, WHITE, WHITE };
		assertArrayEquals(expected, image.getRGB(0, 0, 10, 1, null, 0, 10));

		// Semicolons separate rows: row one is one red pixel padded with the 0000FF background,
		// row two two green pixels.
		byte[] png = FusionChartUtil.chartDataToStream("FF0000_1;00FF00_2", "0000FF", 2, 2, "png").toByteArray();
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
		assertArrayEquals(new int[] { RED, BLUE, 0xFF00FF00, 0xFF00FF00 }, read.getRGB(0, 0, 2, 2, null, 0, 2));
	}

	@Test
	public void svgIsRenderedThroughBatik() throws Exception {
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10'>"
				+ "<rect x='0' y='0' width='10' height='10' fill='#0000FF'/></svg>";
		BufferedImage image = FusionChartUtil.svgToImage(svg);
		assertEquals(20, image.getWidth());
		assertEquals(BLUE, image.getRGB(5, 5));
		assertEquals(WHITE, image.getRGB(15, 5));
		// chartDataToStream also accepts SVG text, here with size 0, and the PNG it writes shows
		// the same blue square.
		byte[] png = FusionChartUtil.chartDataToStream(svg, null, 0, 0, "png").toByteArray();
		assertEquals(BLUE, ImageIO.read(new ByteArrayInputStream(png)).getRGB(5, 5));
		// Malformed SVG yields null.
		assertNull(FusionChartUtil.svgToImage("<svg"));
	}

	@Test
	public void textIsDrawn() {
		// Given size 0, the text is drawn on a 400-pixel-wide canvas, with some pixels in red.
		BufferedImage image = FusionChartUtil.drawStringToImage("Hi", 0, 0);
		assertEquals(400, image.getWidth());
		assertTrue(count(image.getRGB(0, 0, 400, 300, null, 0, 400), RED) > 0);
		int[] rgb = FusionChartUtil.getTextImageRGB(60, 20, "Hi", true);
		assertEquals(60 * 20, rgb.length);
		assertTrue(count(rgb, BLACK) > 0);
		// Empty text gives null rather than a blank pixel array.
		assertNull(FusionChartUtil.getTextImageRGB(60, 20, "", true));
	}

	@Test
	public void svgToImageMainWritesPngFromShippedSvg() throws Exception {
		// SVGToImage.main writes test.png into the working directory; finally deletes it even when
		// an assertion fails.
		File png = new File("test.png");
		try {
			SVGToImage.main(new String[0]);
			BufferedImage image = ImageIO.read(png);
			assertEquals(RED, image.getRGB(5, 15));
			assertEquals(BLUE, image.getRGB(30, 15));
		} finally {
			png.delete();
		}
	}

	/**
	 * Counts the pixels exactly equal to color, alpha included.
	 */
	private static int count(int[] pixels, int color) {
		int n = 0;
		for (int p : pixels)
			if (p == color)
				n++;
		return n;
	}
}
