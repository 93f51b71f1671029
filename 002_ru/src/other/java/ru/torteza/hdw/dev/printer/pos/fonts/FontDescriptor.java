package ru.torteza.hdw.dev.printer.pos.fonts;

/**
 * Information about font size
 *
 */
public class FontDescriptor {

	/**
	 * Property name for font A
	 */
	public static final String PARAM_FONT_A = "font.size.a";
	/**
	 * Property name for font В
	 */
	public static final String PARAM_FONT_B = "font.size.b";
	private final int width;
	private final int height;

	public FontDescriptor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Parse string in format NxM (NxM - font width x font height) and create
	 * FontDescriptor
	 */
	public static FontDescriptor parse(String param) {
		if (param == null) {
			return null;
		}
		// Trailing empty parts are dropped by split, so "12x" yields one part and fails the length
		// check.
		String[] split = param.split("x");
		if (split.length == 2) {
			try {
				int w = Integer.parseInt(split[0]);
				int h = Integer.parseInt(split[1]);
				return new FontDescriptor(w, h);
			} catch (NumberFormatException ex) {
			}
		}
		return null;
	}

	/**
	 * Font width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Font height
	 */
	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "FontDescriptor{" + "width=" + width + ", height=" + height + '}';
	}
}
