/*
 * Renders an HTML fragment onto the first printed page through a Swing text pane. configure stores
 * the options, width and text, and print reads them on every call, so configure must come first.
 * print wraps the stored text in a table of fixed width using the chosen font, may append a spacer
 * block, and paints the result. Pages after index 0 are reported as absent, which ends the job
 * after one page.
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
import javax.swing.plaf.basic.BasicTextPaneUI;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;

/**
 * Генератор для печати текста, конвертированного в HTML
 */
public final class DefaultIppPrintable implements IppPrintable {

    /**
     * Set only by configure and read by print on each call.
     */
    private String text;
    private IppPrinterOptions options;
    /**
     * Printable width in millimetres, used as the width of the table cell.
     */
    private int printWidth;
    private final Logger logger = Logger.getLogger("print");

    @Override
    public final void configure(IppPrinterOptions options, int printWidth, String text) {
        this.text = text;
        this.options = options;
        this.printWidth = printWidth;
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        String fontFamily = null;
        // These defaults apply when options is null: no family, which becomes Arial in the markup,
        // and 9 pt.
        int fontSize = 9;
        int scroll = 0;
        if (options != null) {
            fontFamily = options.getFontFamily();
            fontSize = options.getFontSize();
            // Sizes outside 4..20 fall back to 9, so 25 becomes 9 while 12 is kept.
            if (fontSize < 4 || fontSize > 20) {
                fontSize = 9;
            }
        }
        // Wraps the text in a one-cell table that is printWidth millimetres wide. A null or empty
        // family becomes Arial. The stored text stays as configured, so each call wraps it once.
        String text = "<table style=\""
                + ((fontFamily == null || fontFamily.isEmpty()) ? "font-family:Arial;" : "font-family:" + fontFamily + ";")
                + "font-size:" + fontSize + "pt;" + "\">"
                + "<tr><td width=\"" + printWidth + "mm\" >"
                        + this.text
                        + "</td></tr></table>";
        // This check reads the raw option value, not the clamped one: a size of 30 still adds the
        // spacer, and a size of 0 does not. The spacer's padding places a dot scroll millimetres
        // below the text.
        if (options != null && options.getFontSize() > 0) {
            scroll = options.getScroll();
            text += "<div style=\"padding-top:" + scroll + "mm\">.</div>";
        }
        logger.info("Текст для печати: " + text);
        // The markup is built and logged on every call, including calls for later pages that
        // return NO_SUCH_PAGE.
        if (pageIndex == 0) {
            Graphics2D g2d = (Graphics2D) graphics;
            // Moves the origin to the imageable corner so the pane draws inside the printable
            // area.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2d.setColor(Color.black);
            // отключаем сглаживание
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            // устанавливаем рабочий шрифт, используемый для обычного текста
            g2d.setFont(new Font(fontFamily, Font.PLAIN, fontSize));
            // Рисуем html-строку
            JTextPane tp = new JTextPane();
            tp.setBackground(Color.WHITE);
            // устанавливаем базовый UI панели
            tp.setUI(new BasicTextPaneUI());
            // устанвливаем содержимое и тип контента
            tp.setContentType("text/html");
            tp.setBorder(null);
            tp.setBounds(0, 0, 0, 0);
            tp.setText(text);
            tp.setDoubleBuffered(false);
            // ограничиваем размеры панели
            tp.setSize(1000, 2000);
            // рисуем
            tp.print(g2d);
            // после паузы рисуем повторно
            ThreadUtil.sleep(500);
            // The sleep blocks the printing thread for half a second on each call for page 0, and
            // both paints go to the same Graphics.
            tp.print(g2d);
        } else {
            return Printable.NO_SUCH_PAGE;
        }
        return Printable.PAGE_EXISTS;
    }

    @Override
    public final String toString() {
        return "DefaultIppPrintable{}";
    }

}
