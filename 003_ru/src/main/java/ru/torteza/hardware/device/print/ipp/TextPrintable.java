/*
 * Renders receipt text onto a single Java2D print page for the IPP printing path. configure stores
 * the text, and print splits it into lines of up to 40 characters. For each line, print reads
 * leading tags for bold and alignment, then draws every character at a fixed horizontal pitch
 * derived from the print width. configure has to run before print, because print returns
 * NO_SUCH_PAGE while the text is null or empty.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FontLoader;

public final class TextPrintable implements IppPrintable {

    /**
     * Character cells per regular line; bold lines fit half as many because the bold pitch is
     * doubled.
     */
    private static final int LINE_LENGTH = 40;

    private final Font regularFont;
    private final Font boldFont;

    private String text;

    private int printWidth;

    private final Logger log;

    /**
     * Loads ktf.ttf from the base path and derives a 10 pt regular and a 15 pt bold font from it;
     * when the loader returns null, the logical Monospaced font is used instead.
     */
    public TextPrintable() {
        Font base;
        if ((base = FontLoader.fromBasePath("ktf.ttf")) != null) {
            regularFont = base.deriveFont(Font.PLAIN, 10.0f);
            boldFont = base.deriveFont(Font.BOLD, 15.0f);
        } else {
            regularFont = new Font("Monospaced", Font.PLAIN, 10);
            boldFont = new Font("Monospaced", Font.PLAIN, 15);
        }
        log = Logger.getLogger("print");
    }


    @Override
    public final void configure(IppPrinterOptions options, int printWidth, String text) {
        this.text = text;
        this.printWidth = 75;
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Only page 0 is reported, so the whole text is drawn on one page.
        if (text == null || text.isEmpty() || pageIndex != 0) {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D) graphics;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2d.setBackground(Color.white);
        g2d.setColor(Color.black);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        //Ширина печати (мм) в точках при 72 точках на дюйм
        double dotPerLine = (72. * printWidth / 25.4);

        log.info("Точек по горизонтали: " + dotPerLine);

        FontMetrics nFm = graphics.getFontMetrics(regularFont);
        // Worked example: 75 mm gives 72*75/25.4 ≈ 212.6 dots, so the regular pitch is
        // (int)(212.6/40) = 5 dots per character and the bold pitch is 10.
        int nBaseLen = (int) (dotPerLine / LINE_LENGTH);

        FontMetrics bFm = graphics.getFontMetrics(boldFont);
        int bBaseLen = nBaseLen << 1;

        // Turns both break-tag forms into newlines; the field is overwritten with the converted
        // text.
        text = text.replace("<br>", "\n").replace("<br/>", "\n");

        // The dot does not match a newline, so each match is a run of 1 to 40 characters ending at
        // a newline or at the limit; empty lines produce no match and are skipped, and tags count
        // toward the 40 before they are stripped.
        Matcher m = Pattern.compile(".{1," + LINE_LENGTH + "}").matcher(text + "\n");

        g2d.setFont(regularFont);

        float pos = 20f;
        while (m.find()) {
            String line = m.group(0);
            log.info(">>" + line);
            boolean bold;
            // Tags are recognised only as a prefix and in this order: <b>, then <left> or <right>,
            // then <center>; a tag anywhere else is drawn as text.
            if (bold = line.startsWith("<b>")) {
                line = line.substring(3);
            }
            int hAlign = 0;
            
            if (line.startsWith("<left>")) {
                line = line.substring(6);
            } else if (line.startsWith("<right>")) {
                hAlign = 1;
                line = line.substring(7);
            }
            if (line.startsWith("<center>")) {
                hAlign = 2;
                line = line.substring(8);
            }

            if (bold) {
                // pos is the baseline: it starts 20 dots below the imageable top and advances by a
                // fraction of the font height before each line is drawn.
                pos += bFm.getHeight() * 0.75f;
                
                g2d.setFont(boldFont);
                
                int otstup = 0;
                if (hAlign == 1) {
                	// Offsets are counted in character cells times the bold pitch: with pitch 10,
                	// a right-aligned 8-character bold line starts at (20-8)*10 = 120 dots, and a
                	// centered one at (10-4)*10 = 60.
                	otstup = (LINE_LENGTH / 2 - line.length()) * bBaseLen;
                } else if (hAlign == 2) {
                	otstup = (LINE_LENGTH / 4 - line.length() / 2) * bBaseLen;
                }
                // Each character is drawn on its own at j times the pitch, giving a fixed grid
                // regardless of glyph widths; bold lines draw at most 20 characters.
                for (int j = 0; j < line.length() && j < LINE_LENGTH / 2; j++) {
                	g2d.drawString(line.charAt(j) + "", (float) otstup + (j * bBaseLen), pos);
                }
                continue; //go to next block
            }
            
            pos += nFm.getHeight() * 0.87f;
            g2d.setFont(regularFont);
            
            int otstup = 0;
            if (hAlign == 1) {
            	// With pitch 5, a 10-character line starts at (40-10)*5 = 150 dots when
            	// right-aligned, and at (20-5)*5 = 75 when centered.
            	otstup = (LINE_LENGTH - line.length()) * nBaseLen;
            } else if (hAlign == 2) {
            	otstup = (LINE_LENGTH / 2 - line.length() / 2) * nBaseLen;
            }
            
            for (int j = 0; j < line.length() && j < LINE_LENGTH; j++) {
                g2d.drawString(line.charAt(j) + "", otstup + (float) (j * nBaseLen), pos);
            }
        }

        return PAGE_EXISTS;
    }

    @Override
    public final String toString() {
        return "KkmIppPrintable{}";
    }
}
