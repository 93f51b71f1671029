package ru.torteza.gui.screen.menu;

public class TextFormatInfo {
  private String text;
  private int lineCount;
  /**
   * Stays 0 when the two-argument constructor is used; formatTextWitCustomAlign also passes 0 for
   * text that fits on one line.
   */
  private int maxLineSize = 0;

  public TextFormatInfo(String text, int lineCount) {
    this.text = text;
    this.lineCount = lineCount;
  }

  public TextFormatInfo(String text, int lineCount, int maxLineSize) {
    this.text = text;
    this.lineCount = lineCount;
    this.maxLineSize = maxLineSize;
  }

  public int getLineCount() {
    return lineCount;
  }

  public int getMaxLineSize() {
    return maxLineSize;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return "TextFormatInfo{" + "text=" + text + ", lineCount=" + lineCount + '}';
  }
}
