/*
 * Draws receipt text glyph by glyph on a fixed 40-column grid. The text may carry <br> line breaks
 * and, at the start of a line, <b> for double-width bold and <left>, <right> or <center> for
 * alignment. The font is loaded from the base path, with monospaced as the fallback. init must be
 * called before print to supply the text.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FontLoader;

public class KkmIppPrintable implements IppPrintable {

  /**
   * Column count for normal lines; bold lines use half of it, 20 columns.
   */
  private static final int PRINT_COUNT = 40;
  private final Font normal;
  private final Font big;
  private String text;
  private int printWidth;
  private final Logger log;

  public KkmIppPrintable() {
    Font base = FontLoader.fromBasePath("ktf.ttf");
    if (base != null) {
      normal = base.deriveFont(Font.PLAIN, 10f);
      big = base.deriveFont(Font.BOLD, 15f);
    } else {
      normal = new Font("Monospaced", Font.PLAIN, 10);
      big = new Font("Monospaced", Font.PLAIN, 15);
    }
    log = Logger.getLogger("print");
  }

  @Override
  public void init(IppPrinterOptions options, int printWidth, String text) {
    this.text = text;
    // Options and the given width are ignored; layout always assumes 75 mm paper.
    this.printWidth = 75;
  }

  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    // Only page 0 exists, and empty text prints nothing.
    if (text == null || text.isEmpty() || pageIndex != 0) {
      return Printable.NO_SUCH_PAGE;
    }
    Graphics2D g2d = (Graphics2D) graphics;

    g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    g2d.setBackground(Color.white);
    g2d.setColor(Color.black);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // For 75 mm this is 72·75/25.4 ≈ 212.6 points, giving nBaseLen = 5 points per column and
    // bBaseLen = 10.
    final double dotPerLine = 72d * printWidth / 25.4;
    log.info("Точек по горизонтали: " + dotPerLine);

    FontMetrics nFm = graphics.getFontMetrics(normal);
    int nBaseLen = (int) (dotPerLine / PRINT_COUNT);
    FontMetrics bFm = graphics.getFontMetrics(big);
    int bBaseLen = nBaseLen * 2;


    // Overwrites the stored text, so later calls see the already converted text.
    text = text.replace("<br>", "\n").replace("<br/>", "\n");

    // Each match is a run of 1 to 40 characters that stops at a newline. Long lines are therefore
    // split, tags count toward the 40, and empty lines produce no match and are skipped.
    Matcher m = Pattern.compile(".{1," + PRINT_COUNT + "}").matcher(text + "\n");
    g2d.setFont(normal);
    int i = 0;
    // Baseline in points from the top, advanced before each line is drawn.
    float pos = 20;
    while (m.find()) {
      String line = m.group(0);
      log.info(">>" + line);
      boolean bold = line.startsWith("<b>");
      if (bold) {
        line = line.substring("<b>".length());
      }
      int hAlign = 0;
      if (line.startsWith("<left>")) {
        line = line.substring("<left>".length());
      } else if (line.startsWith("<right>")) {
        hAlign = 1;
        line = line.substring("<right>".length());
      }
      if (line.startsWith("<center>")) {
        hAlign = 2;
        line = line.substring("<center>".length());
      }

      if (bold) {
        // Bold right alignment with 5 characters gives (20 − 5)·10 = 150. Centering gives (10 −
        // 2)·10 = 80. Characters past column 20 are dropped.
        pos += bFm.getHeight() * 0.75f;
        g2d.setFont(big);
        int otstup = 0;
        if (hAlign == 1) {
          otstup = (PRINT_COUNT / 2 - line.length()) * bBaseLen;
        } else if (hAlign == 2) {
          otstup = (PRINT_COUNT / 4 - line.length() / 2) * bBaseLen;
        }
        for (int j = 0; j < line.length() && j < PRINT_COUNT / 2; j++) {
          g2d.drawString("" + line.charAt(j), otstup + bBaseLen * j, pos);
        }
      } else {
        // Normal right alignment with 10 characters gives (40 − 10)·5 = 150, and centering gives
        // (20 − 5)·5 = 75.
        pos += nFm.getHeight() * 0.87f;
        g2d.setFont(normal);
        int otstup = 0;
        if (hAlign == 1) {
          otstup = (PRINT_COUNT - line.length()) * nBaseLen;
        } else if (hAlign == 2) {
          otstup = (PRINT_COUNT / 2 - line.length() / 2) * nBaseLen;
        }
        for (int j = 0; j < line.length() && j < PRINT_COUNT; j++) {
          g2d.drawString("" + line.charAt(j), nBaseLen * j + otstup, pos);
        }
      }
      i++;
    }
    return Printable.PAGE_EXISTS;
  }

  @Override
  public String toString() {
    return "KkmIppPrintable{}";
  }

}
