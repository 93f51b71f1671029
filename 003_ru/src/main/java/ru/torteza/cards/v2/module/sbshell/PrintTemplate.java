/*
 * Loads the text of the cheque-parsing regex. An external file under the app home's sb_pilot
 * folder is tried first, and a classpath resource with the same name is used if it is missing. Its
 * lines are joined with no separators, and OpResult compiles the result as a pattern.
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

/** @class PrintTemplate
 *
 * Класс парсинга шаблона чека
 */
public class PrintTemplate {

    /** @var LOG
     * 
     * Логгер класса 
     */
    private static final Logger LOG = Logger.getLogger("cardmodule");

    /**
     * Получение шаблона для парсинга
     *
     * @return возвращает результат парсинга
     */
    public static String getTemplate(){
        File file = new File(Utils.getAppHome()+"/sb_pilot/cheqtemplate");
        InputStream is = null;
        try {
            is  = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Only a missing external file leads to the built-in template; an external file that
            // exists always takes precedence.
            LOG.info("Can't find external template. Using internal.");
            is = PrintTemplate.class.getResourceAsStream("/ru/torteza/cards/v2/module/sbshell/cheqtemplate");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            // Line breaks are dropped, so a template that spans several lines becomes one pattern
            // whose line breaks must be written out explicitly.
            String line = reader.readLine();
            while (line != null){
                sb.append(line);
                line = reader.readLine();
            }
        } catch (IOException ex) {
            // If reading fails partway, the text read so far is still returned.
            LOG.error("Can't parse cheque file", ex);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                LOG.error("Can't close cheque template", ex);
            }
        }
        return sb.toString();
    }
}
