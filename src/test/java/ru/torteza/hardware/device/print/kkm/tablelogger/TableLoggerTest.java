/*
 * Runs TableLogger.printTables on a source whose bundle names five typed fields over tables 2 and
 * 3. The source fails for field 10 and returns fixed bytes for the rest. The lines written to the
 * kkm-settings logger are captured and checked for the heading, the decoding per type, the error
 * text and their order, and the logger must then report itself finished.
 */
package ru.torteza.hardware.device.print.kkm.tablelogger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * The KKM settings log: each field named in the device's bundle is read and decoded by its type,
 * table by table, in numeric order.
 */
class TableLoggerTest {

    @Test
    void fieldsAreDecodedByTheirTypeAndLoggedInNumericOrder() {
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        // The pattern %m%n puts each message on its own line, which the search for the title line
        // ending in a newline relies on.
        Logger.getLogger("kkm-settings").addAppender(appender);
        try {
            TableLogger.printTables(new KkmTableSource() {
                @Override
                public byte[] readField(int table, int row, int field) throws IOException {
                    // Field 10 fails, so the log must show the read error for it while fields
                    // before and after it are still logged.
                    if (field == 10) {
                        throw new IOException("no answer");
                    }
                    // "Касса" in the register's own code table, then the zero padding of the field
                    return field == 2 ? new byte[] {(byte) 0x8A, (byte) 0xA0, (byte) 0xE1, (byte) 0xE1, (byte) 0xA0, 0, 0x41}
                            : new byte[] {0x12, 0x34};
                }

                @Override
                public ResourceBundle getResourceBundle() {
                    return new ListResourceBundle() {
                        @Override
                        protected Object[][] getContents() {
                            return new Object[][] {{"field.binl.2.1.10", "Ширина"}, {"field.charatol.2.1.2", "Заголовок"},
                                    {"table.2", "Параметры"}, {"field.bcd.2.1.3", "Пароль"}, {"field.binl.3.1.1", "Код"}};
                        }
                    };
                }
            });
        } finally {
            // Removed in finally so the appender does not stay on the shared logger if printing
            // throws.
            Logger.getLogger("kkm-settings").removeAppender(appender);
        }
        String log = out.toString();
        int heading = log.indexOf("Таблица    2 (Параметры)");
        // The newline right after the five letters shows that the zero padding byte and the byte
        // after it are left out of the text.
        int title = log.indexOf("2.1.2. Заголовок = Касса\n");
        int password = log.indexOf("2.1.3. Пароль = 1234");
        int width = log.indexOf("2.1.10. Ширина = ОШИБКА ПРИ ЧТЕНИИ ТАБЛИЦЫ!");
        // The binl field reads 0x12 0x34 low byte first, 0x34 * 256 + 0x12 = 13330, while the bcd
        // field 2.1.3 shows the same bytes as 1234.
        int code = log.indexOf("3.1.1. Код = 13330");
        // Field 10 must come after field 3, so fields are ordered as numbers and not as text,
        // where "10" would sort first, and table 3 follows all of table 2.
        assertTrue(heading >= 0 && heading < title && title < password && password < width && width < code, log);
        assertTrue(TableLogger.isFinished());
    }
}
