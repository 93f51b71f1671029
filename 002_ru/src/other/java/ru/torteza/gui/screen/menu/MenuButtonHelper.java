/*
 * Fits menu button and label captions into a pixel width by turning them into HTML with <br> line
 * breaks. formatTextWitCustomAlign does the wrapping: text wider than 95% of the width is split at
 * spaces and hyphens and packed greedily into lines. It returns the HTML, the line count and the
 * widest single word. The setTextOnButton overloads shrink the font by 2pt, up to three times,
 * while more than three lines result. The 3-line and styled variants keep the font and cut the
 * text at a line limit with an ellipsis. setTextOnLabel shrinks by 1pt against width, height and
 * line-count limits.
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

public class MenuButtonHelper{

    public static void setTextOnButton(JButton button, String text, int width, Font font){
        TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);
        int i = 0;
        // After three passes, for example 16pt down to 10pt, the text is set even if it still
        // wraps to more than three lines.
        while(i<3 && tif.getLineCount()>3){
            font = font.deriveFont(font.getSize()-2f);
            tif = formatText(button.getFontMetrics(font), text, width);
            i++;
        }
        button.setFont(font);
        button.setText(tif.getText());
    }

    public static void setTextOnButtonIn3Lines(JButton button, String text, int width, Font font){
        TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);
        String result = tif.getText();
        // lineCount counts list entries, which can exceed the <br> pieces because empty entries
        // are skipped when joining, hence the second check.
        if (tif.getLineCount()>3) {
            String[] ss = tif.getText().split("<br>");
            if (ss.length>3)
                result = ss[0]+"<br>"+ss[1]+"<br>"+ss[2].substring(0,Math.max(0,ss[2].length()-4))+"...";
        }
        button.setFont(font);
        button.setText(result);
    }
    
    public static void setTextOnButton(JLabel label, String text, int width, Font font){
        TextFormatInfo tif = formatText(label.getFontMetrics(font), text, width);
        int i = 0;
        while(i<3 && tif.getLineCount()>3){
            font = font.deriveFont(font.getSize()-2f);
            tif = formatText(label.getFontMetrics(font), text, width);
            i++;
        }
        label.setFont(font);
        label.setText(tif.getText());
    }
    
    //Формат текста с указанием количества строк
    public static void setStyledTextOnButton(JLabel label, String text, int width, Font font, int lines, String lineHeight){
        // lines must be at least 1, since ss[lines-1] is read. lineHeight goes into the
        // paragraph's inline style.
        TextFormatInfo tif = formatText(label.getFontMetrics(font), text, width, lineHeight);
        String result = tif.getText();
        if (tif.getLineCount()>lines) {
            String[] ss = tif.getText().split("<br>");
            if (ss.length>lines) {
                result = "";
                for(int i=0; i<lines-1;i++)
                    result += ss[i]+"<br>";
                result = result+ss[lines-1].substring(0,Math.max(0,ss[lines-1].length()-4))+"...";
            }
        }
        label.setFont(font);
        label.setText(result);
    }
    
    public static void setTextOnButton(LabeledClickButton button, String text, int width, Font font){
        TextFormatInfo tif = formatText(button.getFontMetrics(font), text, width);
        int i = 0;
        while(i<3 && tif.getLineCount()>3){
            font = font.deriveFont(font.getSize()-2f);
            tif = formatText(button.getFontMetrics(font), text, width);
            i++;
        }
        button.getJLabel().setFont(font);
        button.getJLabel().setText(tif.getText());
    }

    public static void setTextOnButton(IconifiedClickButton button, String text, int width, Font font){
        TextFormatInfo tif = formatText(button.getTitleLabel().getFontMetrics(font), text, width);
        int i = 0;
        while(i<3 && tif.getLineCount()>3){
            font = font.deriveFont(font.getSize()-2f);
            tif = formatText(button.getTitleLabel().getFontMetrics(font), text, width);
            i++;
        }
        button.getTitleLabel().setFont(font);
        button.getTitleLabel().setText(tif.getText());
    }
    
    
    public static void setTextOnLabel(JLabel label, String text, int width, int height, Font font, int maxLineCount, String align) {
        String nText=text;
        // A width of zero or less sets the text unchanged and leaves the font alone.
        if(width > 0){
            TextFormatInfo tif = formatTextWitCustomAlign(label.getFontMetrics(font), text, width, "", align);
	
            if(font!=null){
                JLabel l = new JLabel();
                int i = 0;

                // Loops while the widest word times the line count exceeds the width, or the line
                // count passes maxLineCount when that is positive. For example, an 80px word, 3
                // lines and width 200 give 240 > 200, so it continues. It makes at most 15 passes.
                while(i<15 && (tif.getMaxLineSize()*tif.getLineCount() > width || (tif.getLineCount() > maxLineCount && maxLineCount>0))){
                    l.setFont(font);
                    FontMetrics fm = l.getFontMetrics(font);
                    float fontsize=font.getSize();
                    // The size drops 1pt only while the lines' total height, measured on a fresh
                    // JLabel, exceeds height; otherwise the same size is wrapped again.
                    if(fm.getHeight()*tif.getLineCount() > height)
                        fontsize -=1f;

                    // Stops before deriving a font under 1pt.
                    if(fontsize<1f) break;

                    font = font.deriveFont(fontsize);

                    tif = formatTextWitCustomAlign(label.getFontMetrics(font), text, width,"", align);
	            i++;
	        }
                label.setFont(font);
            }
            nText = tif.getText();
        }
        label.setText(nText);
    }
    
    
    /**
     * Centers the paragraph.
     */
    public static TextFormatInfo formatText(FontMetrics fm, String text, int width, String lineHeight){
        return formatTextWitCustomAlign (fm, text, width, lineHeight, "center");
    }

    //Разбивка текста на html-строки, помещающиеся в 95% ширины
    public static TextFormatInfo formatTextWitCustomAlign (FontMetrics fm, String text, int width, String lineHeight, String align){
        String[] strs;
        String current = "";
        List<String> list;
        int maxWidth =0;

        // With width 200 the limit is 190px. Text that fits returns unchanged as one line with
        // maxLineSize 0 and no HTML.
        if(fm.stringWidth(text)>width*0.95){
            // Splits on each single space or hyphen; hyphens are dropped and pieces later rejoin
            // with spaces.
            strs = text.split(" |-");
            list = new LinkedList<String>();
            for(String str: strs) {
                if(maxWidth<fm.stringWidth(str))
                    maxWidth = fm.stringWidth(str);
                // A word wider than the limit flushes the pending line and takes a line of its
                // own.
                if(fm.stringWidth(str) > width*0.95) {
                    if(!current.trim().isEmpty()) list.add(current);
                    current="";
                    list.add(str);
                }else if(fm.stringWidth(current+str)>width*0.95) {
                    list.add(current);
                    current = str;
                }else{
                    current += " "+str;
                }
            }
            if(!current.isEmpty()) list.add(current);
            current ="";
            for(String str: list){
                str = str.trim();
                if(current.isEmpty()) current = str;
                else{ 
                    if(!str.isEmpty()) current = current + "<br>"+str.trim();
                }
            }
            String LineHStyle="";
            // lineHeight must not be null; the three-argument formatText passes "".
            if (!lineHeight.isEmpty()) {
                LineHStyle = " style='line-height:"+lineHeight+"'";
            }
            // Text already holding <html> gets no second wrapper. Neither branch adds closing
            // tags.
            if (current.contains("<html>"))
                return new TextFormatInfo(current, list.size(), maxWidth);
            else
                return new TextFormatInfo("<html><p "+((align==null || align.isEmpty())?"":("align='"+align+"'"))+LineHStyle+">"+current, list.size(), maxWidth); 
        }else{
            return new TextFormatInfo(text, 1, maxWidth);
        }
    }

    public static TextFormatInfo formatText(FontMetrics fm, String text, int width){
         return formatText (fm, text, width, "");
    }
}
