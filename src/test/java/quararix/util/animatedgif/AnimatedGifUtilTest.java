/*
 * Fills three 8x8 images with solid red, green and blue and writes them with generateAnimatedGif.
 * It reads the bytes back through the ImageIO GIF reader and expects one frame per image, kept in
 * array order.
 */
package quararix.util.animatedgif;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class AnimatedGifUtilTest {

	@Test
	public void writesOneGifFramePerImage() throws Exception {
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		BufferedImage[] frames = new BufferedImage[colors.length];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			Graphics g = frames[i].getGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 8, 8);
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimatedGifUtil.generateAnimatedGif(out, frames, 1);

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream, since a GIF does not state its
			// frame count up front.
			assertEquals(3, reader.getNumImages(true));
			// Frame index 2 comes from the third image, so its centre pixel must be blue.
			assertEquals(Color.BLUE.getRGB(), reader.read(2).getRGB(4, 4));
		}
	}
}
