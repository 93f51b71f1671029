package ru.torteza.skin.smoke.locale;

import java.awt.Font;

import ru.torteza.gui.utils.ScreenUtil;

/**
 * Main runtime heap resource, that contains information about fonts, which used for all
 * GUI components as shared resource. This resource must be set from current skin package to change
 * fonts in application.
 */
public final class SkinFonts {

    /**
     * Singleton of skin fonts housekeeper
     */
    private static volatile SkinFonts instance = new SkinFonts();


    /**
     * Sizes scale with screen width against a 1280-pixel base, so 20pt on a 1920-wide screen
     * becomes 30pt. It is computed once, when the class loads.
     */
    private static final double scale = ScreenUtil.getScreenSize().getWidth() / 1280.0;

    /**
     * Font to use as title font
     */
    private Font titleFont;

    /**
     * Font to use as text font
     */
    private Font textFont;

    /**
     * Font to use as small text font
     */
    private Font smallFont;

    /**
     * Font to use as large text font
     */
    private Font largeFont;

    /**
     * Default font for skin resource getter
     */
    private Font defaultFont = Font.getFont("SansSerif");


    /**
     * Returns the single shared instance, so setters change fonts for every caller.
     */
    public static SkinFonts getInstance() {
        return instance;
    }


    /**
     * Set title font as properly font chunk
     *
     * @param titleFont font to set
     */
    public final void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }


    /**
     * Set text font as properly font chunk
     *
     * @param textFont font to set
     */
    public final void setTextFont(Font textFont) {
        this.textFont = textFont;
    }


    /**
     * Set small font as properly font chunk
     *
     * @param smallFont font to set
     */
    public final void setSmallFont(Font smallFont) {
        this.smallFont = smallFont;
    }

    /**
     * Set large font as properly font chunk
     *
     * @param largeFont font to set
     */
    public final void setLargeFont(Font largeFont) {
        this.largeFont = largeFont;
    }


    /**
     * Set default font as properly font chunk
     *
     * @param defaultFont font to set
     */
    public final void setDefaultFont(Font defaultFont) {
        this.defaultFont = defaultFont;
    }


    /**
     * Get default font for skin
     *
     * @return default skin font
     */
    public final Font getDefaultFont() {
        // May be null until setDefaultFont is called, because Font.getFont looks up a system
        // property.
        return defaultFont;
    }


    /**
     * Each derive method needs its font set first. The requested size is multiplied by scale; this
     * one keeps the title font's style.
     */
    private Font deriveTitleFont(float pSize) {
        return titleFont.deriveFont(titleFont.getStyle(), (float) (pSize * scale));
    }

    private Font deriveTextFont(float pSize) {
        return textFont.deriveFont(textFont.getStyle(), (float) (pSize * scale));
    }

    private Font deriveSmallFont(float pSize) {
        return smallFont.deriveFont(titleFont.getStyle(), (float) (pSize * scale));
    }

    private Font deriveLargeFont(float pSize) {
        return largeFont.deriveFont(textFont.getStyle(), (float) (pSize * scale));
    }
}
