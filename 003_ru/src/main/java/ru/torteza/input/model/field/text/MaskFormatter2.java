package ru.torteza.input.model.field.text;

/**
 * Each '*' takes the next input character, and other mask characters are copied as is. Mask "(***)
 * ***" on "12345" gives "(123) 45", with padding '_' "(123) 45_", and on "1234567" "(123) 4567".
 */
public class MaskFormatter2 {

  private final String mask; // mask string
  private final Character padding; // padding symbol
  private final boolean addTail;
  private final boolean trim;

  /**
   * Create symbol mask formatter.
   *
   * @param mask    mask string
   */
  private MaskFormatter2(String mask) {
    this(mask, null, true, true);
  }

  /**
   * Create symbol mask formatter.
   *
   * @param mask    mask string
   * @param padding padding symbol, used for masked positions once the text is exhausted
   */
  public MaskFormatter2(String mask, Character padding) {
    this(mask, padding, true, true);
  }

  /**
   * Create symbol mask formatter.
   *
   * @param mask    mask string
   * @param padding padding symbol, used for masked positions once the text is exhausted
   * @param addTail add tail of text if data length more then mask length
   * @param trim    trim left and right result of applyMask()
   */
  private MaskFormatter2(String mask, Character padding, boolean addTail, boolean trim) {
    // A mask needs at least one '*', otherwise no input character could be placed.
    if (mask == null) {
      throw new NullPointerException("Mask is null");
    }
    if (mask.isEmpty()) {
      throw new IllegalArgumentException("Mask is empty");
    }
    if (!mask.contains("*")) {
      throw new IllegalArgumentException("Mask is not contains masked symbols");
    }
    this.mask = mask;
    this.padding = padding;
    this.addTail = true;
    this.trim = true;
  }

  /**
   * Apply mask to input text.
   *
   * @param text input text
   * @return text masked
   */
  public final String applyMask(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    int j = 0;
    // Follow on mask symbols
    for (int i = 0; i < mask.length(); i++) {
      char mc = mask.charAt(i);
      if (mc != '*') {
        // Insert symbol mask
        sb.append(mc);
        continue;
      }
      // Insert symbol of text
      if (j < text.length()) {
        sb.append(text.charAt(j++));
      } else {
        // Without padding, output stops here and also drops any later literal mask characters.
        if (padding == null) {
          // Return calculated mask string
          break;
        }
        // Insert padding symbol
        sb.append(padding);
      }
    }
    if (addTail && j < text.length()) {
      // Mask ended, but text remains
      sb.append(text.substring(j));
    }
    // Trimming also strips leading or trailing spaces that came from the mask or the padding.
    if (trim) {
      return sb.toString().trim();
    }
    return sb.toString();
  }
}
