/*
 * Result of wrapping text: the text (HTML when wrapped), its line count and the widest word in
 * pixels. The widest word stays 0 when the two-argument constructor is used.
 */
package ru.torteza.gui.screen.menu;

public class TextFormatInfo {
    private String text;
    private int lineCount;
    private int maxLineSize=0;
            
    public TextFormatInfo(String text, int lineCount){
        this.text = text;
        this.lineCount = lineCount;
    }

    public TextFormatInfo(String text, int lineCount, int maxSize){
        this.text = text;
        this.lineCount = lineCount;
        this.maxLineSize = maxSize;
    }

    public int getLineCount(){
        return lineCount;
    }

    public int getMaxLineSize(){
        return maxLineSize;
    }

    public String getText(){
        return text;
    }

    @Override
    public String toString(){
        return "TextFormatInfo{" + "text=" + text + ", lineCount=" + lineCount + '}';
    }
    
}
