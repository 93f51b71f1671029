/*
 * Checks that DefaultIppPrintable builds and logs the same HTML on each print callback, capturing
 * the print logger's output with a writer appender.
 */
package ru.torteza.hardware.device.print.ipp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.print.Printable;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class DefaultIppPrintableTest {

    @Test
    void repeatedCallbacksRenderTheSameHtml() throws Exception {
        DefaultIppPrintable printable = new DefaultIppPrintable();
        // Width 55 and the text Чек appear in the expected HTML as width="55mm" and the cell
        // content.
        printable.configure(null, 55, "Чек");
        StringWriter out = new StringWriter();
        // Pattern %m%n keeps just the message and a line break, so the output can be compared
        // literally.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger.getLogger("print").addAppender(appender);
        try {
            // The print system asks for page 1 after page 0; both calls build the HTML.
            assertEquals(Printable.NO_SUCH_PAGE, printable.print(null, null, 1));
            // The repeat call must log an identical second copy.
            assertEquals(Printable.NO_SUCH_PAGE, printable.print(null, null, 1));
        } finally {
            // Removed in finally so the appender stops collecting from the print logger even when
            // an assertion fails.
            Logger.getLogger("print").removeAppender(appender);
        }
        String html = "Текст для печати: <table style=\"font-family:Arial;font-size:9pt;\">"
                + "<tr><td width=\"55mm\" >Чек</td></tr></table>\n";
        assertEquals(html + html, out.toString());
    }
}
