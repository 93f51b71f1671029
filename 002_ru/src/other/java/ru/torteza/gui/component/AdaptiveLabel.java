/*
 * Provides a label whose font is shrunk from a base font, one point at a time, until its text fits
 * a fraction of the label area. The fit is redone whenever the text changes and whenever a repaint
 * finds a new non-zero size, so resizing the label re-fits it.
 */
package ru.torteza.gui.component;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;

public class AdaptiveLabel extends JLabel {
    private Font baseFont;
    private Font minFont;
    /**
     * Fraction of the width the text may use. With a width of 200 and 0.9, the text must fit in
     * 180 pixels.
     */
    private double hWidth=.9d;
    /**
     * Fraction of the height one line may use, applied the same way as hWidth.
     */
    private double hHeight=.75d;
    private Dimension lastSize;
    /**
     * When set, this fixed size replaces the current size as the area to fit.
     */
    private Dimension minimumSize=null;

    public AdaptiveLabel(Font baseFont,Dimension minSize) {
        super();
        if (baseFont==null){
            throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
        }
        this.baseFont = baseFont;
        this.minimumSize=minSize;
    }

    public AdaptiveLabel(Font baseFont) {
        super();
        if (baseFont==null){
            throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
        }
        this.baseFont = baseFont;
    }

    public AdaptiveLabel(Font baseFont,double hWidth) {
        super();
        if (baseFont==null){
            throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
        }
        this.baseFont = baseFont;
        this.hWidth=hWidth;
    }

    public AdaptiveLabel(Font baseFont,double hWidth,double hHeight) {
        super();
        if (baseFont==null){
            throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
        }
        this.baseFont = baseFont;
        this.hWidth=hWidth;
        this.hHeight=hHeight;
    }

    public void setBaseFont(Font baseFont) {
        this.baseFont = baseFont;
    }

    public Font getBaseFont() {
        return baseFont;
    }

    public void setMinFont(Font minFont) {
        this.minFont = minFont;
    }

    @Override
    public void setText(String t) {
        super.setText(t);
        processFont();
    }

    @Override
    public void repaint() {
        Dimension size=getSize();
        // Skips zero-height sizes and unchanged sizes, so the font is not recomputed on every
        // repaint.
        if (!(size.height==0||size.equals(lastSize))){
            lastSize=size;
            processFont();
        }
        super.repaint();
    }

    // Shrinks the base font until the text (tags stripped) fits the available area
    private void processFont(){
        String t=getText();
        if (t==null){
            return;
        }
        // HTML tags are removed so that only visible characters are measured.
        t=t.replaceAll("<[^>]*>","");
        int width, height;
        if (minimumSize != null) {
            width=((int)(minimumSize.width* hWidth));
            height=((int)(minimumSize.height* hHeight));
        } else {
            width=((int)(getSize().width* hWidth));
            height=((int)(getSize().height* hHeight));
        }
        if (baseFont != null) {
            int fontSize=baseFont.getSize();
            while(true){
                Font newFont=baseFont.deriveFont((float) fontSize);
                // Stops once the candidate size falls below minFont's size, and applies that
                // candidate font without checking the fit.
                if (minFont!=null&&minFont.getSize()>newFont.getSize()){
                    setFont(newFont);
                    return;
                }
                FontMetrics fm=getFontMetrics(newFont);
                // A zero width or height counts as no limit, so before the first layout the base
                // size is kept.
                if ((fm.stringWidth(t)<=width||width==0)&&(fm.getHeight()<=height||height==0)){
                    setFont(newFont);
                    return;
                }
                fontSize--;
            }
        }
    }
}
