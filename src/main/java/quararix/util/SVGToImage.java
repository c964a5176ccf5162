/*
 * Renders SVG into an in-memory BufferedImage with Batik. A constructor wraps one source in a
 * TranscoderInput, and the setters collect transcoding hints. createBufferedImage runs the inner
 * SvgTranscoder, whose writeImage stores the rendered image in the outer img field instead of
 * writing any output, which is why transcode gets a null output. main is a manual run of the same
 * path on a bundled resource.
 */
package quararix.util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.log4j.Logger;
import org.w3c.dom.svg.SVGDocument;

public class SVGToImage {
	/**
	 * Manual test: renders the bundled test.svg to test.png in the working directory. If
	 * transcoding fails, the error is logged and thrown, and no file is written.
	 */
	public static void main(String[] args) throws Exception {
		InputStream is = StreamUtil.getResourceAsStream(SVGToImage.class, "/quararix/util/test.svg");
		String svg = readFromStream(is);
		BufferedImage image = null;
		svg = svg.replaceAll(":rect", "rect");
		Logger.getLogger(SVGToImage.class).info("svg is " + svg);
		SVGToImage r = new SVGToImage(new StringReader(svg));
		r.setBackgroundColor(Color.white);
		try {
			image = r.createBufferedImage();
		} catch (TranscoderException e) {
			Logger.getLogger(SVGToImage.class).error(e.getMessage(), e);
			throw e;
		}
		File outputfile = new File("test.png");
		ImageIO.write(image, "PNG", outputfile);
	}

	/**
	 * Joins the lines with "\n", adding one after the last line too, and reads with the platform
	 * default charset; an I/O failure is logged and gives null.
	 */
	private static String readFromStream(InputStream is) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			String content = null;
			StringBuilder stringBuilder = new StringBuilder();
			while ((content = bufferedReader.readLine()) != null) {
				stringBuilder.append(content);
				stringBuilder.append("\n");
			}
			return stringBuilder.toString();
		} catch (FileNotFoundException e) {
			Logger.getLogger(SVGToImage.class).error(e.getMessage(), e);
			return null;
		} catch (IOException e) {
			Logger.getLogger(SVGToImage.class).error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Set once by the chosen constructor and reused by every createBufferedImage call.
	 */
	protected TranscoderInput input;
	/**
	 * Hints persist on the instance, so each setter affects every later render.
	 */
	protected TranscodingHints hints = new TranscodingHints();
	/**
	 * Null until a render completes; each render replaces it.
	 */
	protected BufferedImage img;

	public SVGToImage(String uri) {
		input = new TranscoderInput(uri);
	}

	/**
	 * The URL is passed on as its string form, so Batik resolves it as a URI.
	 */
	public SVGToImage(URL url) {
		input = new TranscoderInput(url.toString());
	}

	public SVGToImage(InputStream istream) {
		input = new TranscoderInput(istream);
	}

	public SVGToImage(Reader reader) {
		input = new TranscoderInput(reader);
	}

	public SVGToImage(SVGDocument document) {
		input = new TranscoderInput(document);
	}

	public BufferedImage createBufferedImage() throws TranscoderException {
		SvgTranscoder r = new SvgTranscoder();
		r.setTranscodingHints((java.util.Map) hints); // added to the transcoder's own defaults, not in their place
		r.transcode(input, null);
		return img;
	}

	/**
	 * If only width or height is set, the transcoder scales the other to keep the aspect ratio.
	 */
	public void setImageWidth(float width) {
		hints.put(ImageTranscoder.KEY_WIDTH, new Float(width));
	}

	public void setImageHeight(float height) {
		hints.put(ImageTranscoder.KEY_HEIGHT, new Float(height));
	}

	public void setLanguages(String language) {
		hints.put(ImageTranscoder.KEY_LANGUAGE, language);
	}

	/**
	 * The factor is millimetres per pixel: 25.4 / 96 ≈ 0.2646 corresponds to 96 dpi.
	 */
	public void setPixelToMMFactor(float px2mm) {
		hints.put(ImageTranscoder.KEY_PIXEL_TO_MM, new Float(px2mm));
	}

	public void setUserStyleSheetURI(String uri) {
		hints.put(ImageTranscoder.KEY_USER_STYLESHEET_URI, uri);
	}

	public void setXMLParserValidating(boolean b) {
		hints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, (b ? Boolean.TRUE : Boolean.FALSE));
	}

	public void setMedia(String media) {
		hints.put(ImageTranscoder.KEY_MEDIA, media);
	}

	public void setAlternateStylesheet(String alternateStylesheet) {
		hints.put(ImageTranscoder.KEY_ALTERNATE_STYLESHEET, alternateStylesheet);
	}

	public void setBackgroundColor(Paint p) {
		hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, p);
	}

	protected class SvgTranscoder extends ImageTranscoder {
		public BufferedImage createImage(int w, int h) {
			// Three bytes per pixel with no alpha channel, so the resulting image holds no
			// transparency.
			return new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		}

		@Override
		protected ImageRenderer createRenderer() {
			// Starts from the superclass renderer and only turns text antialiasing off, keeping
			// its other rendering hints.
			ImageRenderer renderer = super.createRenderer();
			RenderingHints renderingHints = renderer.getRenderingHints();
			renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			renderer.setRenderingHints(renderingHints);
			return renderer;
		}

		/**
		 * Called from inside transcode with the finished image; the output argument is ignored,
		 * and the image becomes the result of createBufferedImage.
		 */
		public void writeImage(BufferedImage img, TranscoderOutput output) throws TranscoderException {
			SVGToImage.this.img = img;
		}
	}
}
