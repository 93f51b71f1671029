/*
 * Picks a mask for the text by regular expression and applies it with MaskFormatter2. If no key
 * matches, it uses the default mask, and with no default mask the text is returned unchanged.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class RegexFormatter implements Formatter {
    private static final long serialVersionUID = 1L;

private String defaultMask;
private boolean byStep;
private Map<String,String> masks;
private Character padding;


 public void setByStep(boolean byStep) {
     this.byStep = byStep;
 }

 public boolean isByStep() {
     return byStep;
 }

 public String getDefaultMask() {
    return defaultMask;
  }


 public Map<String, String> getMasks() {
    return masks;
  }

  public void setDefaultMask(String defaultMask) {
    this.defaultMask = defaultMask;
  }

  public void setMasks(Map<String, String> masks) {
    this.masks = masks;
  }

 public Character getPadding() {
    return padding;
  }

  public void setPadding(Character padding) {
    this.padding = padding;
  }

  @Override
  public String format(String data) {
    if (data == null) {
      return null;
    }
    if (masks != null) {
      // Entries are tried in the map's iteration order, and each key must match the whole text;
      // key \d{10} with mask (***) ***-**-** turns 9161234567 into (916) 123-45-67.
      for (Map.Entry<String, String> entry : masks.entrySet()) {
        // A bad key pattern or a mask without '*' throws here, and the catch returns the text
        // unchanged instead of trying the remaining entries.
        try {
          if (data.matches(entry.getKey())) {
             MaskFormatter2 mf = new MaskFormatter2(entry.getValue(),padding);
              return mf.applyMask(data);
          }
        } catch (Exception e) {
          return data; // в случае ошибки возвращаем не измененные данные
        }
      }
    }
    // Reached only when no key matched; an empty default mask is treated like a missing one.
    if (defaultMask != null && defaultMask.length() > 0) {
      MaskFormatter2 mf = new MaskFormatter2(defaultMask,padding);
      return mf.applyMask(data);
    }
    return data;
  }

    public String toString() {
        return "RegexFormatter{" +
               "defaultMask=" + defaultMask +
               ", masks=" + masks +
               '}';
    }
}
