/*
 * Immutable description of a printer model: a feature bitmask, width limits and default width,
 * left margin, scroll, and optional descriptors for fonts A and B.
 */
package ru.torteza.hdw.dev.printer.pos;

import ru.torteza.hdw.dev.printer.pos.font.FontDescriptor;

public class PosPrinterDescriptor {
	
	private static int FEATURE_FONT_A = 1;
	
	private static int FEATURE_FONT_B = 2;
	
	private static int FEATURE_CUT = 4;
	
	/**
	 * Equals 1 | 2 | 4, the three flags above combined.
	 */
	private static int FEATURE_ALL = 7;

	private static int FEATURE_IMAGE = 3;

	/**
	 * Bits from the FEATURE constants, tested with hasFeature.
	 */
	private final int features;
	
	private final int defWidth;
	
	private final int minWidth;
	
	private final int maxWidth;
	
	private final int defLeftMargin;
	
	private final int defScroll;

	private final FontDescriptor fontA;
	
	private final FontDescriptor fontB;

	/**
	 * Leaves both fonts null. The arguments run min, max, default width, unlike the field order,
	 * and all are plain ints, so swapped arguments still compile.
	 */
	public PosPrinterDescriptor(int features, int minWidth, int maxWidth, int defWidth, int defLeftMargin, int defScroll) {
		this(features, minWidth, maxWidth, defWidth, defLeftMargin, defScroll, null, null);
	}

	public PosPrinterDescriptor(int features,
								int minWidth, int maxWidth, int defWidth,
								int defLeftMargin,
								int defScroll,
								FontDescriptor fontA, FontDescriptor fontB) {
		this.features = features;
		this.defWidth = defWidth;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.defLeftMargin = defLeftMargin;
		this.defScroll = defScroll;
		this.fontA = fontA;
		this.fontB = fontB;
	}
	
	@SuppressWarnings("UnusedDeclaration")
	private int getFeatures () {
		return features;
	}

	@SuppressWarnings("UnusedDeclaration")
	private int getMinWidth() {
		return minWidth;
	}

	@SuppressWarnings("UnusedDeclaration")
	private int getMaxWidth() {
		return maxWidth;
	}

	@SuppressWarnings("UnusedDeclaration")
	private int getDefWidth() {
		return defWidth;
	}

	@SuppressWarnings("UnusedDeclaration")
	private int getDefLeftMargin() {
		return defLeftMargin;
	}

	@SuppressWarnings("UnusedDeclaration")
	private int getDefScroll() {
		return defScroll;
	}

	@SuppressWarnings("UnusedDeclaration")
	private boolean hasFeature (int featureMask) {
		return (features & featureMask) != 0;
	}

	public final FontDescriptor getFontA() {
		return fontA;
	}

	public final FontDescriptor getFontB() {
		return fontB;
	}

	@Override
	public String toString() {
		return "PosPrinterDescriptor{" +
				"features=" + features +
				", defWidth=" + defWidth +
				", minWidth=" + minWidth +
				", maxWidth=" + maxWidth +
				", defLeftMargin=" + defLeftMargin +
				", defScroll=" + defScroll +
				", fontA=" + fontA +
				", fontB=" + fontB +
				'}';
	}
}
