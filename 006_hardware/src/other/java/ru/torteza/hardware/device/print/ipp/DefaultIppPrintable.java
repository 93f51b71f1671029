/*
 * Renders receipt text for one IPP page by wrapping it in an HTML table, using the configured font
 * and the print width in millimetres. It then paints that HTML through an off-screen JTextPane
 * onto the printer graphics. init must be called first, since print only reads the stored fields.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextPaneUI;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;

public class DefaultIppPrintable implements IppPrintable {

  private String text;
  private IppPrinterOptions options;
  private int printWidth;
  private final Logger log = Logger.getLogger("print");

  @Override
  public void init(IppPrinterOptions options, int printWidth, String text) {
    this.text = text;
    this.options = options;
    this.printWidth = printWidth;
  }

  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    String fontFamily = null;
    int fontSize = 9;
    if (options != null) {
      fontFamily = options.getFontFamily();
      fontSize = options.getFontSize();
      // Sizes outside 4..20 points fall back to 9, as does the case with no options.
      if (fontSize < 4 || fontSize > 20) {
        fontSize = 9;
      }
    }
    // The table cell is fixed to the print width in mm, so the HTML layout wraps the caller's text
    // to the paper width.
    String text = "<table style=\""
      + (fontFamily != null && !fontFamily.isEmpty()
        ? "font-family:"+fontFamily+";"
        : "font-family:Arial;")
      + "font-size:" + fontSize + "pt;\"><tr><td width=\""+printWidth+"mm\" >"
      + this.text
      + "</td></tr></table>";
    // Checks the raw option size, not the clamped one, so any positive configured size adds the
    // trailing spacer. The spacer's top padding is the scroll distance in mm.
    if (options != null && options.getFontSize() > 0) {
      text += "<div style=\"padding-top:" + options.getScroll() + "mm\">.</div>";
    }
    log.info("Текст для печати: " + text);
    // Only page 0 exists, so the printer job stops after one page.
    if (pageIndex == 0) {
      Graphics2D g2d = (Graphics2D) graphics;
      g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
      g2d.setColor(Color.black);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g2d.setFont(new Font(fontFamily, Font.PLAIN, fontSize));
      JTextPane pane = new JTextPane();
      pane.setBackground(Color.WHITE);
      pane.setUI(new BasicTextPaneUI());
      pane.setContentType("text/html");
      pane.setBorder((Border) null);
      pane.setBounds(0, 0, 0, 0);
      pane.setText(text);
      pane.setDoubleBuffered(false);
      // Gives the pane a layout size, since it is never placed in a window.
      pane.setSize(1000, 2000);
      // The pane is painted twice onto the same graphics, with a half-second pause between the two
      // calls.
      pane.print(g2d);
      ThreadUtil.sleep(500L);
      pane.print(g2d);
      return Printable.PAGE_EXISTS;
    } else {
      return Printable.NO_SUCH_PAGE;
    }
  }

  @Override
  public String toString() {
    return "DefaultIppPrintable{}";
  }

}
