/*
 * Builds a value map for templates from screen input elements plus a templateparams.properties
 * file, in which selector properties name the element that supplies their value.
 */
package ru.torteza.gui.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;

public class TemplatePropertiesUtil {

  public static Properties getTemplateTitleProperties(String guiName) {
    return PropertiesUtil.loadPropertiesFileName(guiName, "templateparams.properties");
  }

  public static Map<String, Object> mergeTemplateItemProperties(List<InputElement> elements, Properties p) {
    Map<String, Object> result = new HashMap<>();
    try {
      if (p.stringPropertyNames() != null && !p.stringPropertyNames().isEmpty()) {
        for (Map.Entry<Object, Object> propEObject : p.entrySet()) {
          if (propEObject.getValue() instanceof String) {
            // Any key containing template.selector lists element keys separated by commas, with no
            // trimming. Each listed key that matches puts the first matching element's value under
            // the property key, so the last matching key wins. Example: with selector =
            // "phone,account" and both elements present, the account value is stored.
            if (((String) propEObject.getKey()).contains("template.selector")) {
              String[] resourceStrs = ((String) propEObject.getValue()).split(",");
              for (String key : resourceStrs) {
                for (InputElement ie: elements) {
                  if (key.equals(ie.getKey())) {
                    result.put((String) propEObject.getKey(), ie.getValue());
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      Logger.getLogger("gui").error(ex.getMessage(), ex);
    }
    return result;
  }

  public static Map<String, Object> createTemplateItemVSMap(List<InputElement> elements, Properties p) {
    //  properties + screen elements map  = vs map
    Map<String, Object> result = new HashMap<>();
    try {
      // Element values go in first and selector entries then overwrite them; a null Properties or
      // null list yields an empty map.
      if (p == null || elements == null) return result;
      for (InputElement ie : elements) {
        result.put(ie.getKey(), ie.getValue());
      }
      result.putAll(mergeTemplateItemProperties(elements, p));
    } catch (Exception ex) {
      Logger.getLogger("gui").error(ex.getMessage(), ex);
    }
    return result;
  }

}
