/*
 * Fits caption text into Swing buttons and labels of a given pixel width. formatTextWitCustomAlign
 * does the core work: it wraps words greedily into lines that stay within 95% of the width and
 * joins them with <br> inside an HTML paragraph. It also reports the line count and the widest
 * word. The setter methods reach it through the formatText overloads. They then either shrink the
 * font and reformat until the text fits a line limit, or keep the font and cut surplus lines with
 * "...", before applying font and text to the component.
 */
package ru.torteza.gui.screen.menu;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import ru.torteza.gui.components.button.IconifiedClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;

public class MenuButtonHelper {
  
  /**
   * Tries the given font, then up to three smaller ones two points apart while more than three
   * lines result; from size 20 that is 18, 16 and 14. The last attempt is applied even if it still
   * needs more than three lines.
   */
  public static void setTextOnButton(JButton button, 
                                     String text, 
                                     int width, 
                                     Font font) {
    
    TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);

    for (int i = 0; i < 3; i++) {
      if (tif.getLineCount() > 3) {
        font = font.deriveFont((float) (font.getSize() - 2));
        tif = formatText(button.getFontMetrics(font), text, width);
      } else {
        break;
      }
    }
    
    button.setFont(font);
    button.setText(tif.getText());
  }

  /**
   * Keeps the font and cuts to three lines, dropping the last 4 characters of the third line for
   * "...". A third line shorter than four characters is dropped whole. s[0] still carries the
   * html/paragraph prefix.
   */
  public static void setTextOnButtonIn3Lines(JButton button, 
                                             String text, 
                                             int width, 
                                             Font font) {
    
    TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);

    String newText = tif.getText();
    if (tif.getLineCount() > 3) {
      String[] s = tif.getText().split("<br>");
      // The split guards the s[2] index: with fewer than four segments the formatted text is used
      // unchanged.
      if (s.length > 3) {
        newText = s[0] + "<br>" + s[1] + "<br>" + s[2].substring(0, Math.max(0, s[2].length() - 4)) + "...";
      }
    }
    button.setFont(font);
    button.setText(newText);
  }

  public static void setTextOnButton(JLabel label, 
                                     String text, 
                                     int width, 
                                     Font font) {
    TextFormatInfo tif = formatText(label.getFontMetrics(font), text, width);

    for (int i = 0; i < 3; i++) {
      if (tif.getLineCount() > 3) {
        font = font.deriveFont((float) (font.getSize() - 2));
        tif = formatText(label.getFontMetrics(font), text, width);
      } else {
        break;
      }
    }

    label.setFont(font);
    label.setText(tif.getText());
  }

  /**
   * Works like setTextOnButtonIn3Lines but with a chosen line limit and a CSS line-height.
   * maxLines must be at least 1 because s[maxLines - 1] is read. With maxLines 2 and segments A,
   * B, C the result is A, then B minus its last four characters, followed by "...".
   */
  public static void setStyledTextOnButton(JLabel label,
                                           String text,
                                           int width,
                                           Font font,
                                           int maxLines,
                                           String lineHeight) {
    TextFormatInfo tif = formatText(label.getFontMetrics(font), text, width, lineHeight);

    String newText = tif.getText();
    if (tif.getLineCount() > maxLines) {
      String[] s = tif.getText().split("<br>");
      if (s.length > maxLines) {
        newText = "";
        for (int i = 0; i < maxLines - 1; i++) {
          newText += s[i] + "<br>";
        }
        newText += s[maxLines - 1].substring(0, Math.max(0, s[maxLines - 1].length() - 4)) + "...";
      }
    }
    label.setFont(font);
    label.setText(newText);
  }

  /**
   * Shrinks the font the same way as the JButton variant, measuring with the button's metrics but
   * writing font and text to its inner JLabel.
   */
  public static void setTextOnButton(LabeledClickButton button, 
                                     String text, 
                                     int width, 
                                     Font font) {
    TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);

    for (int i = 0; i < 3; i++) {
      if (tif.getLineCount() > 3) {
        font = font.deriveFont((float) (font.getSize() - 2));
        tif = formatText(button.getFontMetrics(font), text, width);
      } else {
        break;
      }
    }

    button.getJLabel().setFont(font);
    button.getJLabel().setText(tif.getText());
  }

  /**
   * Same shrinking again, measured on and applied to the title label.
   */
  public static void setTextOnButton(IconifiedClickButton button, 
                                     String text, 
                                     int width, 
                                     Font font) {
    TextFormatInfo tif = formatText(button.getTitleLabel().getFontMetrics(font), text, width);

    for (int i = 0; i < 3; i++) {
      if (tif.getLineCount() > 3) {
        font = font.deriveFont((float) (font.getSize() - 2));
        tif = formatText(button.getTitleLabel().getFontMetrics(font), text, width);
      } else {
        break;
      }
    }

    button.getTitleLabel().setFont(font);
    button.getTitleLabel().setText(tif.getText());
  }

  /**
   * Width 0 or less skips formatting and sets the raw text, leaving the font as it was. Otherwise
   * align goes into the paragraph and no line height is used.
   */
  public static void setTextOnLabel(JLabel label,
                                    String text,
                                    int width,
                                    int height,
                                    Font font,
                                    int maxLineCount,
                                    String align) {

    String nText = text;
    if (width > 0) {
      TextFormatInfo tif = formatTextWitCustomAlign(label.getFontMetrics(font), text, width, "", align);

      if (font != null) {
        JLabel l = new JLabel();
        for (int i = 0; i < 15; i++) {
          // Because && binds tighter than ||, a pass continues when line count times widest word
          // exceeds width, or when a positive maxLineCount is exceeded. Single-line results carry
          // a widest-word value of 0, so only the line limit can trigger them.
          if (tif.getMaxLineSize() * tif.getLineCount() > width || (tif.getLineCount() > maxLineCount)
                  && (maxLineCount > 0)) {
            l.setFont(font);
            FontMetrics fm = l.getFontMetrics(font);
            float fontsize = font.getSize();
            // The size drops by one point only when the lines, at the font's line height, are
            // taller than height; otherwise the pass reformats at the same size. At most 15 passes
            // run, and a size below 1 stops them.
            if (fm.getHeight() * tif.getLineCount() > height) {
              fontsize -= 1;
            }
            if (fontsize < 1) {
              break;
            }
            font = font.deriveFont(fontsize);
            tif = formatTextWitCustomAlign(label.getFontMetrics(font), text, width, "", align);
          } else {
            break;
          }
        }

        label.setFont(font);
      }
      nText = tif.getText();
    }
    label.setText(nText);
  }

  /**
   * Always centers the paragraph; the three-argument overload passes an empty line height.
   */
  public static TextFormatInfo formatText(FontMetrics fm, String text, int width, String lineHeight) {
    return formatTextWitCustomAlign(fm, text, width, lineHeight, "center");
  }

  /**
   * Text no wider than 95% of width comes back unchanged as one line with widest word 0, and it is
   * not wrapped in HTML. Otherwise the text is split on spaces and hyphens, which are not kept.
   * Lines are then filled greedily, measuring the pending line plus the next word without the
   * joining space.
   */
  public static TextFormatInfo formatTextWitCustomAlign(FontMetrics fm, String text, int width, String lineHeight, String align) {
    String current = "";
    int maxWidth = 0;
    if (fm.stringWidth(text) > width * 0.95) {
      String[] strs = text.split(" |-");
      List<String> list = new LinkedList<String>();
      for (String str : strs) {
        if (maxWidth < fm.stringWidth(str)) {
          maxWidth = fm.stringWidth(str);
        }
        // A word too wide on its own gets its own line, after any non-blank pending line is
        // flushed.
        if (fm.stringWidth(str) > width * 0.95) {
          if (!current.trim().isEmpty()) {
            list.add(current);
          }
          current = "";
          list.add(str);
        } else if (fm.stringWidth(current + str) > width * 0.95) {
          list.add(current);
          current = str;
        } else {
          current += " " + str;
        }
      }      
      if (!current.isEmpty()) {
        list.add(current);
      }
      current = "";
      // Entries are trimmed and joined with <br>; blank entries are left out of the text but still
      // counted as lines by list.size(). The example gives "ab cd<br>ef", 2 lines, widest word 40.
      for (String str : list) {
        str = str.trim();
        if (current.isEmpty()) {
          current = str;
        } else if (!str.isEmpty()) {
          current = current + "<br>" + str.trim();
        }
      }
      String LineHStyle = "";
      // lineHeight must not be null; an empty one adds no style.
      if (!lineHeight.isEmpty()) {
        LineHStyle = " style='line-height:" + lineHeight + "'";
      }
      // Text that already contains <html> is returned without a second wrapper; otherwise the
      // align attribute is added only for a non-empty align.
      if (current.contains("<html>")) {
        return new TextFormatInfo(current, list.size(), maxWidth);
      } else {
        return new TextFormatInfo("<html><p "
                + (align != null && !align.isEmpty() ? "align='" + align + "'" : "")
                + LineHStyle + ">" + current, list.size(), maxWidth);
      }
    } else {
      return new TextFormatInfo(text, 1, 0);
    }
  }

  /**
   * Centered, with no line-height style.
   */
  public static TextFormatInfo formatText(FontMetrics fm, String text, int width) {
    return formatText(fm, text, width, "");
  }
}
