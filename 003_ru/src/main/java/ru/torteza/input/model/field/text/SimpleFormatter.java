/*
 * Formats text with a fixed mask and an optional padding symbol, using a MaskFormatter2 that is
 * created on first use and reused afterwards.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SimpleFormatter implements Formatter {

    private static final long serialVersionUID = 1L;
    private final String mask;
    private final Character padding;
    private MaskFormatter2 formatter;

    public SimpleFormatter(String mask) {
        this(mask, null);
    }

    public SimpleFormatter(String mask, Character padding) {
        this.mask = mask;
        this.padding = padding;
    }

    @Deprecated
    public String getMask() {
        return mask;
    }

    @Override
    public String format(String data) {
      // Because creation is deferred, a null, empty or '*'-free mask throws only on the first
      // format call, not in the constructor.
      if (formatter == null) {
        formatter = new MaskFormatter2(mask, padding);
      }
      return formatter.applyMask(data);
    }
}
