/*
 * Loads the cheque regular expression used by OpResult. The file cheqtemplate in sb_pilot under
 * the application home is preferred; otherwise the copy packaged as a classpath resource is used.
 * Its lines are returned joined into one string.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class PrintTemplate {
    
    private static final Logger LOG = Logger.getLogger("cardmodule");

    
    /**
     * Получить шаблон квитанции из файла cheqtemplate
     * @return вернет шаблон
     */
    public static String getTemplate() {
        File file = new File(Utils.getAppHome() + "/sb_pilot/cheqtemplate");
        InputStream stream;
        
        try {
            // пробуем внешний шаблон
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // нет, используем внутренний.
            LOG.info("Can't find external template. Using internal.");
            // getResourceAsStream returns null if the resource is absent, and the
            // InputStreamReader below then throws NullPointerException.
            stream = PrintTemplate.class.getResourceAsStream(
                    "/ru/torteza/cards/v2/module/sbshell/cheqtemplate");
        }
        
        // Decoded with the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder text = new StringBuilder();

        try {
            String currentLine = r.readLine();
            while (currentLine != null) {            
                // readLine drops line terminators, so lines are joined with nothing between them;
                // a template that must match line breaks has to spell them as regex escapes.
                text.append(currentLine);
                currentLine = r.readLine();
            }
        } catch (IOException ex) {
            // On a read error the text gathered so far is still returned.
            LOG.error("Can't parse cheque file", ex);
        } finally {
            try {
                r.close();
            } catch (IOException ex) {
                LOG.error("Can't close cheque template", ex);
            }
        }
        
        return text.toString();
    }
}
