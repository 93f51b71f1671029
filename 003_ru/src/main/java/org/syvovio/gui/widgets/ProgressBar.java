/*
 * Wraps a Swing JProgressBar as a widget and turns named properties into calls on it, passing
 * unknown names to the base Widget. Most of the logic in setProperty is for "contentPadding" and
 * "border", which share the bar's single border slot: padding goes in the inside part of a
 * CompoundBorder and the visible border goes in the outside part. Either property can be set
 * first, and each keeps the part the other set. When both parts are plain EmptyBorder instances,
 * they are merged into one EmptyBorder whose insets are the sums.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.util.ColorFactory;

import ru.torteza.gui.utils.Scaler;

/**
 * Класс графического виджета, описывающего строку прогресса.
 */
public class ProgressBar extends Widget {

    /**
     * Swing-компонент строки прогресса.
     */
    private JProgressBar progressBar = new JProgressBar();

    /**
     * Конструктор виджета.
     *
     * @param parent ссылка на виджет-родитель.
     * @param name имя для создаваемого виджета.
     */
    public ProgressBar(Widget parent, String name) throws GUIException {
        super(parent, name);
        // The bar shows its text, and its border is hidden until a "border" property turns border
        // painting on again.
        progressBar.setStringPainted(true);
        progressBar.setBorderPainted(false);
    }

    /**
     * Возвращает Swing-компонент ProgressBar виджета.
     *
     * @return строка прогресса, т.е. JProgressBar.
     */
    @Override
    public Component getWidget() {
        return progressBar;
    }

    /**
     * Устанавливает свойства строки прогресса.
     *
     * @param name имя свойства.
     * @param value значение свойства.
     */
    @Override
    public void setProperty(String name, Object value) throws GUIException {
        // A switch on a String throws NullPointerException when name is null.
        switch (name) {
            case "background":
                Color color;
                // A color from XMLGuiConfig is used first; otherwise the value must be a String
                // that ColorFactory can resolve. Opaque is forced on because a transparent bar
                // would not paint the background.
                if (XMLGuiConfig.getColor(value) != null) {
                    color = XMLGuiConfig.getColor(value);
                } else {
                    color = ColorFactory.getColor((String) value);
                }
                progressBar.setBackground(color);
                progressBar.setOpaque(true);
                break; 
            // The key is matched exactly as spelled here, so callers must use this spelling.
            case "foregraund":
                if (XMLGuiConfig.getColor(value) != null) {
                    progressBar.setForeground(XMLGuiConfig.getColor(value));
                } else {
                    progressBar.setForeground(ColorFactory.getColor((String) value));
                }
                break;
            case "opaque":
                // true - строка прогресса закрашивает свой фон, false - прозрачна.
                progressBar.setOpaque((boolean) value);
                break;
            case "prefsize":
                progressBar.setPreferredSize((Dimension) value);
                progressBar.revalidate();
                break;
            case "contentPadding":
                // The value must be "top,left,bottom,right" in integers. Fewer than four parts
                // throw ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException. Top and bottom are scaled with Scaler.y, and left and
                // right with Scaler.x.
                String[] paddings = ((String) value).split(",");
                Border currentBorder = progressBar.getBorder();
                EmptyBorder emptyBorder = (EmptyBorder) BorderFactory.createEmptyBorder(Scaler.y(Integer.parseInt(paddings[0])), Scaler.x(Integer.parseInt(paddings[1])),
                        Scaler.y(Integer.parseInt(paddings[2])), Scaler.x(Integer.parseInt(paddings[3])));
                
                if (currentBorder == null){
                    currentBorder = BorderFactory.createEmptyBorder();
                }
                
                // A plain border becomes the outside part, and the padding goes inside it.
                if (!(currentBorder instanceof CompoundBorder)) {
                    CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(currentBorder, emptyBorder);     
                    progressBar.setBorder(compoundBorder);
                    break;
                }

                CompoundBorder compoundBorder = (CompoundBorder) currentBorder;                
                Border outSideBorder = compoundBorder.getOutsideBorder();
                // The exact-class test leaves EmptyBorder subclasses unmerged. With an outside
                // EmptyBorder of 1,1,1,1 and scaled padding of 2,4,2,4, the result is a single
                // EmptyBorder of 3,5,3,5 that replaces the whole compound.
                if (outSideBorder.getClass() == EmptyBorder.class) {
                    EmptyBorder outB = (EmptyBorder) outSideBorder;
                    EmptyBorder resultBorder = (EmptyBorder) BorderFactory.createEmptyBorder(emptyBorder.getBorderInsets().top + outB.getBorderInsets().top,
                            emptyBorder.getBorderInsets().left + outB.getBorderInsets().left,
                            emptyBorder.getBorderInsets().bottom + outB.getBorderInsets().bottom,
                            emptyBorder.getBorderInsets().right + outB.getBorderInsets().right);                   
                    progressBar.setBorder(resultBorder);
                } else {
                    // The new padding replaces the previous inside border, so repeated calls do
                    // not stack padding.
                    progressBar.setBorder(BorderFactory.createCompoundBorder(outSideBorder, emptyBorder));
                }
                break;

            case "border":
                Border outsideBorder = (Border) value;
                progressBar.setBorderPainted(true);
                              
                // This assigns the variable declared in the "contentPadding" case, which shares
                // the switch scope. When the current border is null or not compound, the new value
                // replaces it outright.
                if ((currentBorder = progressBar.getBorder()) == null) {
                    progressBar.setBorder(outsideBorder);
                    break;
                }
                
                if (!(currentBorder instanceof CompoundBorder)) {
                    progressBar.setBorder(outsideBorder);
                    break;
                }

                outSideBorder = (Border) value;
                compoundBorder = (CompoundBorder) currentBorder;                
                Border insideBorder = compoundBorder.getInsideBorder();
                // The inside border set by "contentPadding" is kept. For example, an outside
                // EmptyBorder of 1,1,1,1 over inside padding of 3,5,3,5 merges into one
                // EmptyBorder of 4,6,4,6.
                if (outSideBorder.getClass() == EmptyBorder.class && insideBorder.getClass() == EmptyBorder.class) {
                    EmptyBorder outB = (EmptyBorder) outSideBorder;
                    EmptyBorder insideB = (EmptyBorder) insideBorder;
                    
                    EmptyBorder resultBorder = (EmptyBorder) BorderFactory.createEmptyBorder(insideB.getBorderInsets().top + outB.getBorderInsets().top,
                            insideB.getBorderInsets().left + outB.getBorderInsets().left,
                            insideB.getBorderInsets().bottom + outB.getBorderInsets().bottom,
                            insideB.getBorderInsets().right + outB.getBorderInsets().right);

                    progressBar.setBorder(resultBorder);
                } else {
                    progressBar.setBorder(BorderFactory.createCompoundBorder(outSideBorder, insideBorder));
                }                
                
                break;
            default:
                super.setProperty(name, value);
                break;
        }
    }

    /**
     * Ищет дочерний виджет формы по имени.
     *
     * @param widgetName имя для искомого виджета.
     * @param parent виджет-родитель, для нахождения которого нужно вызвать этот
     * примитив.
     */
    public static ProgressBar findOptionWidgetInParent(String widgetName, Widget parent) {
        // If the widget found under this name is not a ProgressBar, the cast throws
        // ClassCastException.
        Widget widget = Widget.findOptionWidgetInParent(widgetName, parent);
        if (widget != null) {
            return (ProgressBar) widget;
        }
        return null;
    }

    /**
     * Ищет Swing-компонент JProgressBar дочернего виджета формы по имени.
     *
     * @param widgetName имя для искомого Swing-компонента JProgressBar.
     * @param parent виджет-родитель, для нахождения которого нужно вызвать этот
     * примитив.
     */
    public static JProgressBar findOptionComponentInParent(String widgetName, Widget parent) {
        ProgressBar widget = ProgressBar.findOptionWidgetInParent(widgetName, parent);
        if (widget != null) {
            // getWidget always returns the JProgressBar field, so this cast holds.
            return (JProgressBar) widget.getWidget();
        }
        return null;
    }
}
