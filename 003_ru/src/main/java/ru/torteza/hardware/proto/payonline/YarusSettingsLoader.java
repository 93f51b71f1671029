/*
 * Reads a comma-separated table from a classpath resource through the system class loader as UTF-8
 * and turns each usable row into a TableData, logging every row it adds. When reading fails with
 * an IOException it returns null rather than a partial list.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class YarusSettingsLoader {
    private static List<TableData> readSettings() {
        Logger log = Logger.getLogger("print");
        log.info("Читаю файл настроек");
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    ClassLoader.getSystemResourceAsStream("ru/torteza/hardware/device/print/kkm/yarus/yarus_01k.csv"),
                    "utf8"));
            List<TableData> result = new LinkedList<>();

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indented "//" lines are skipped too; an empty line
                // splits into one field and is dropped by the count check.
                if (!line.startsWith("//")) {
                    String[] values = line.split(",");
                    if (values != null && values.length == 9) {
                        // Only fields 0, 1, 2, 7 and 8 are used, with double quotes removed from
                        // field 8, e.g. 1,2,3,a,b,c,d,x,"5" gives (1, 2, 3, "x", 5); a non-numeric
                        // field throws NumberFormatException out of the method, since only
                        // IOException is caught.
                        TableData td = new TableData(
                                Integer.parseInt(values[0]),
                                Integer.parseInt(values[1]),
                                Integer.parseInt(values[2]),
                                values[7],
                                Integer.parseInt(values[8].replace("\"", "")));
                        log.info("Добавлена строка: " + td);
                        result.add(td);
                    }
                }
            }
            return result;
        } catch (IOException ex) {
            log.info("Сбой при чтении настроек", ex);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
