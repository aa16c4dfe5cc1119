package fr.fenberex.xper3API.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Static helpers: the conf and info bundles, the JDBC batch size, thumbnails and list operations.
 */
public class Utils {

	private static final int THUMBNAIL_SIZE = 100;

	public static String getBundleConfElement(String key) {
		// The bundle is looked up on every call. A missing key throws MissingResourceException.
		return ResourceBundle.getBundle("conf").getString(key);
	}

	public static String getBundleInfoElement(String key) {
		return ResourceBundle.getBundle("info").getString(key);
	}

	public static int getJdbcBatchSize() {
		// A value that is not an integer throws NumberFormatException.
		return Integer.parseInt(getBundleConfElement("hibernate.jdbc.batch_size"));
	}

	/**
	 * The image at the url scaled down to fit THUMBNAIL_SIZE pixels, as PNG bytes, or null when the
	 * url holds no readable image.
	 */
	public static byte[] createThumbnail(String url) throws Exception {
		BufferedImage image = ImageIO.read(new URL(url));
		if (image == null) return null;
		// The scale is capped at 1, so small images are never enlarged. Example: 400x200 gives
		// 0.25, which makes 100x50.
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		// The floor of 1 keeps thin images valid. Example: 1000x5 scales to a height of 0.5, which
		// truncates to 0 and is raised to 1.
		int width = Math.max(1, (int) (image.getWidth() * scale));
		int height = Math.max(1, (int) (image.getHeight() * scale));
		// ARGB keeps transparency in the PNG output.
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = thumbnail.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "png", output);
		return output.toByteArray();
	}

	/**
	 * The elements of a with no equal element in b, in order.
	 */
	public static <T> List<T> exclusion(List<T> a, List<T> b) {
		List<T> result = new ArrayList<T>();
		for (T element : a) {
			// Matching uses equals, so each element of a costs one scan of b.
			if (!b.contains(element)) result.add(element);
		}
		return result;
	}

	/**
	 * One element for each value that occurs more than once in l.
	 */
	public static <T> Set<T> duplicates(List<T> l) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < l.size(); i++) {
			T element = l.get(i);
			// A later equal element means the value repeats, and found keeps one entry per value.
			// Example: [a, b, a, a] gives {a}, in order of first occurrence.
			if (!found.contains(element) && l.lastIndexOf(element) != i) found.add(element);
		}
		return new LinkedHashSet<T>(found);
	}

}
