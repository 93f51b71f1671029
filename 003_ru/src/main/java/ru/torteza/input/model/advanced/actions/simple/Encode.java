/*
 * Replaces characters in the values of the listed context elements using a substitution table read
 * from a properties file, then lets the context continue once. execute checks both settings and
 * loads the table from the configured encoding directory. It then rewrites each element in place
 * through handleInputEement and puts it back under its own key.
 */
package ru.torteza.input.model.advanced.actions.simple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.util.FileUtils2;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;

/**
 * Пример конфигурационного файла:
 * <action type= "encode">
 *    <keys>key1</keys>
 *    <map>encode1</map>
 * </action>
 *
 * keys - ключи значения которых необходимо закодировать
 * map - файл с текстом кодировки
 *
 * Содержимое файла с кодировкой
 *
 * 0=a
 * 1=b
 * 2=c
 * 3=d
 * 4=e
 * 5=f
 * 6=g
 * 7=h
 * 8=i
 * 9=j
 * А=k
 * В=l
 * С=m
 *
 */
public class Encode implements ActionElement {

    public static final long serialVersionUID = 0;

    /**
     * Keys of the context elements to encode; the setter for this field is named setKey.
     */
    private String[] keys;
    /**
     * Base name of the table file; ".properties" is appended and the file is resolved against the
     * encoding path from AppConfiguration.
     */
    private String map;

    public String[] getKeys() {
        return keys;
    }

    public String getMap() {
        return map;
    }

    public void setKey(String[] key) {
        this.keys = key;
    }

    public void setMap(String map) {
        this.map = map;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        if(keys == null) {
            throw new ExecuteException("Field 'keys' not set");
        }
        if(map == null) {
            throw new ExecuteException("Field 'map' not set");
        }

        // The table is read from disk on every execute call, so edits to the file take effect on
        // the next run.
        Properties encode = loadPropFile(map);

        for(String key: keys) {
            InputElement ie = handleInputEement(context, encode, key);
            if(ie != null) {
                context.put(ie.getKey(), ie);
            }
        }
        context.execute();
    }

    private InputElement handleInputEement(ActionContext context, Properties encode, String key) throws ExecuteException {
        Object obj = context.get(key);
        // A key absent from the context is skipped silently, unlike a present value of the wrong
        // type, which stops the action.
        if(obj == null) {
            return null;
        }
        if(!(obj instanceof InputElement)) {
            throw new ExecuteException("Can not convert " + key + " to InputElement");
        }
        InputElement ie = (InputElement) obj;
        if(ie.getValue() == null) {
            // An element without a value is returned unchanged, so it is still put back into the
            // context.
            return ie;
        }
        StringBuilder sb = new StringBuilder();
        // Each character is looked up as a one-character key, and unmapped characters are copied
        // as they are; with 0=a and 1=b, the value "10x" becomes "bax".
        for(char cText: ie.getValue().toCharArray()) {
            String character = String.valueOf(cText);
            if(encode.containsKey(character)) {
                sb.append(encode.getProperty(character));
            } else {
                sb.append(character);
            }
        }
        // The element taken from the context is changed in place, and its value title is
        // overwritten with the same encoded text.
        ie.setValue(sb.toString());
        ie.setValueTitle(sb.toString());
        return ie;
    }

    private Properties loadPropFile(String map) throws ExecuteException {
        File encodePath = AppConfiguration.getInstance().getEncodePath();
        if(encodePath == null) {
            throw new ExecuteException(" RuntimeConfiguration.getInstance().getEncodePath() return NULL. You need set encoding path.");
        }
        Properties encode = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(encodePath, map + ".properties"));
            encode.load(fis);
        } catch (IOException ex) {
            throw new ExecuteException(ex);
        } finally {
            // Runs on both success and failure, so the stream is closed even when loading throws.
            FileUtils2.closeQuietly(fis);
        }
        return encode;
    }
}
