/*
 * Builds the value map for screen title templates. Entered input values are keyed by field name.
 * Each property whose key contains "template.selector" is resolved to the value of a named input
 * field. createTemplateItemVSMap combines both, and errors are logged rather than thrown, so the
 * caller gets whatever was collected before the error.
 */
package ru.torteza.gui.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;

public class TemplatePropertiesUtil {
    /**
     * Читает из конфигурационного файла значения шаблонов для заголовка экрана ввода
     */
    public static Properties getTemplateTitleProperties(String guiName){
        // Reads "templateparams.properties" for the given GUI name through PropertiesUtil.
        return PropertiesUtil.loadPropertiesFileName(guiName, "templateparams.properties");
    }

    /**
     * привязывает настройки из properties к ссылкам в списке параметров
     */
    public static Map <String, Object> mergeTemplateItemProperties(List<InputElement> din, Properties tpProps ) {
        Map <String, Object> res = new HashMap<String, Object>();

        Properties p = tpProps;
        try {
            if (p.stringPropertyNames() == null || p.stringPropertyNames().isEmpty()) {
                return res; //шаблонных параметров нет, Ok
            }
            for (Map.Entry<Object, Object> entry : p.entrySet()) { //проходим все шаблонные параметры
                if(!(entry.getValue() instanceof String)){
                    continue;
                }
                if(!((String)entry.getKey()).contains("template.selector")){
                    continue;
                }

                // The value lists input field keys separated by commas, with no trimming, so
                // "phone, account" looks up " account". For each key, the first element with that
                // key supplies the value, and a later matching key overwrites an earlier one. With
                // "phone,account" and both fields present, the account value is stored.
                String[] keys = ((String) entry.getValue()).split(",");
                for(String key:keys){ //проходим все ключи параметров для каждого шаблона
                    for (InputElement ie : din) { //ищем value в определенных ранее элементах
                        if (key.equals(ie.getKey())) {
                            res.put((String) entry.getKey(), ie.getValue());
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger("gui").error(e.getMessage(), e);
        }

        return res;
    }
    
    public static Map<String, Object> createTemplateItemVSMap(List<InputElement> din, Properties tpProps){
        Map<String, Object> res = new HashMap<String, Object>();
        if (tpProps == null || din==null){ //шаблонных параметров нет, Ok
            return res;
        }

        try {
            for (InputElement ie :din){
                res.put(ie.getKey(), ie.getValue());
            }
            // Selector entries are added last, so they replace an element value stored under the
            // same key.
            res.putAll(mergeTemplateItemProperties(din, tpProps));
        } catch (Exception e) {
            Logger.getLogger("gui").error(e.getMessage(), e);
        }

        return res;
    }
}
