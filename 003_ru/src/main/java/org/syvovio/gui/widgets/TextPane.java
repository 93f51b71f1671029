/*
 * Shows styled text in a transparent, non-focusable text pane inside a scroll pane, and ties that
 * text to one key of the widget's map data model in both directions. Configuration names and
 * values arrive through setProperty, which styles the text pane, the scroll pane and a scroll bar
 * UI shared by both bars; names it does not handle go to Widget. Model changes reach the text
 * through modelChanged. Edits go back to the model through a document listener that exists only
 * after finalizeConstruction runs. The sendEvents flag stops each direction from re-triggering the
 * other.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.FontFactory;

import ru.torteza.gui.utils.Scaler;

/**
 * Exposes the scroll pane as the layout component and the inner text pane as the real widget, so
 * callers must pick the right one.
 */
public class TextPane extends Widget {

    /**
     * Owns the displayed text; its document is cached in document so the listener and the
     * constructor refer to the same instance.
     */
    private JTextPane textPane;
    private JScrollPane scrollPane;
    /**
     * Model key bound to the text; while null, edits are not written back and only null-key or
     * self-sourced events reload the text.
     */
    private String key = null;
    private Document document;
    /**
     * True except while text is being pushed between model and document; both modelChanged and the
     * document listener flip it and restore it in finally blocks.
     */
    private boolean sendEvents = true;
    /**
     * One UI instance serves both scroll bars, so thumb and track settings always apply to
     * horizontal and vertical alike.
     */
    private KsScrollBarUI scrollPaneUI;

    public TextPane(Widget parent, String name) throws GUIException {
        super(parent, name);
        this.textPane = new JTextPane();
        this.document = this.textPane.getDocument();
        this.scrollPane = new JScrollPane(textPane);

        // The same UI object is installed on both bars, which is why later thumb and track changes
        // repaint both.
        this.scrollPaneUI = new KsScrollBarUI();
        this.scrollPane.getHorizontalScrollBar().setUI(scrollPaneUI);
        this.scrollPane.getVerticalScrollBar().setUI(scrollPaneUI);

        // Border, scroll pane, viewport and text pane are all made non-opaque so whatever is
        // behind the widget shows through until an opacity or background property says otherwise.
        this.scrollPane.setBorder(null);
        this.scrollPane.setOpaque(false);
        this.scrollPane.getViewport().setOpaque(false);

        this.textPane.setOpaque(false);

        this.scrollPane.setViewportBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        this.scrollPane.setFocusable(false);
        this.textPane.setFocusable(false);

        // use the component's font and foreground for styled text
        this.textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }


    /**
     * Matches the property name against a fixed set; each handled case returns early, and only
     * unmatched names reach super.setProperty.
     */
    @Override
    public void setProperty(String name, Object value) throws GUIException {
        switch (name) {
            case "key":
                this.key = (String) value;
                return;
            case "verticalScrollBar":
                // Value must be a Boolean: true forces the bar to show, false lets Swing show it
                // only when content overflows.
                scrollPane.setVerticalScrollBarPolicy(((boolean) value) ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                return;
            case "horizontalScrollBar":
                scrollPane.setHorizontalScrollBarPolicy(((boolean) value) ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                return;
            case "opaque":
                textPane.setOpaque((boolean) value);
                scrollPane.setOpaque((boolean) value);
                return;
            case "background":
                Color c;
                // Colors are first looked up as configured entries; if that yields null the value
                // is treated as a String and parsed by ColorFactory.
                if (XMLGuiConfig.getColor(value) != null)
                    c = XMLGuiConfig.getColor(value);
                else
                    c = ColorFactory.getColor((String) value);
                this.textPane.setBackground(c);
                scrollPane.getVerticalScrollBar().setForeground(c);
                scrollPane.getHorizontalScrollBar().setForeground(c);
                // Setting a background forces the text pane opaque, since a non-opaque component
                // does not paint its background.
                this.textPane.setOpaque(true);
                return;
            // Property name is matched exactly as spelled here, so configuration must use the same
            // spelling.
            case "foregraund":
                if (XMLGuiConfig.getColor(value) != null)
                    this.textPane.setForeground(XMLGuiConfig.getColor(value));
                else
                    this.textPane.setForeground(ColorFactory.getColor((String) value));
                return;
            case "custom-font":
                // If no configured font matches, the current font is left unchanged.
                if (XMLGuiConfig.getFont(value) != null)
                    this.textPane.setFont(XMLGuiConfig.getFont(value));
                return;
            case "fontSize":
                // Value is a numeric String; a non-numeric value throws NumberFormatException out
                // of setProperty.
                textPane.setFont(FontFactory.getInstance().createFont(Integer.parseInt((String) value)));
                return;
            case "fontBoldSize":
                textPane.setFont(FontFactory.getInstance().createBoldFont(Integer.parseInt((String) value)));
                return;
            case "fontSemiBoldSize":
                textPane.setFont(FontFactory.getInstance().createSemiBoldFont(Integer.parseInt((String) value)));
                return;
            case "fontSemiBoldCapSize":
                textPane.setFont(FontFactory.getInstance().createSemiBoldCapFont(Integer.parseInt((String) value)));
                return;
            case "size":
                // Sets the scroll pane's actual size directly, then revalidates and repaints both
                // layers so the new bounds show at once.
                scrollPane.setSize((Dimension) value);
                scrollPane.revalidate();
                scrollPane.repaint();

                this.textPane.revalidate();
                this.textPane.repaint();
                return;
            case "prefsize":
                scrollPane.setPreferredSize((Dimension) value);
                this.textPane.revalidate();
                return;
            case "contentPadding":
                // Expects four comma-separated integers in order top,left,bottom,right; fewer
                // parts throw ArrayIndexOutOfBoundsException.
                String[] paddings = ((String) value).split(",");
                Border currentBorder = this.textPane.getBorder();
                // Vertical insets are scaled with Scaler.y and horizontal ones with Scaler.x, so
                // "4,8,4,8" becomes four scaled pixel values, not raw ones.
                EmptyBorder emptyBorder = (EmptyBorder) BorderFactory.createEmptyBorder(
                        Scaler.y(Integer.parseInt(paddings[0])),
                        Scaler.x(Integer.parseInt(paddings[1])),
                        Scaler.y(Integer.parseInt(paddings[2])),
                        Scaler.x(Integer.parseInt(paddings[3])));
                if (currentBorder == null) {
                    currentBorder = BorderFactory.createEmptyBorder();
                }
                // A non-compound border is kept as the outside layer, with the padding added
                // inside it.
                if (!(currentBorder instanceof CompoundBorder)) {
                    CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(currentBorder, emptyBorder);
                    this.textPane.setBorder(compoundBorder);
                } else {
                    Border outSideBorder = ((CompoundBorder) currentBorder).getOutsideBorder();
                    // Exact class comparison, so subclasses of EmptyBorder take the compound
                    // branch instead of being merged.
                    if (outSideBorder.getClass() == EmptyBorder.class) {
                        EmptyBorder outB = (EmptyBorder) outSideBorder;
                        // Merges the padding and the outside EmptyBorder into one EmptyBorder by
                        // summing insets; for example outside 2,2,2,2 plus padding 5,10,5,10 gives
                        // 7,12,7,12.
                        EmptyBorder resultBorder = (EmptyBorder) BorderFactory.createEmptyBorder(
                                emptyBorder.getBorderInsets().top + outB.getBorderInsets().top,
                                emptyBorder.getBorderInsets().left + outB.getBorderInsets().left,
                                emptyBorder.getBorderInsets().bottom + outB.getBorderInsets().bottom,
                                emptyBorder.getBorderInsets().right + outB.getBorderInsets().right);
                        this.textPane.setBorder(resultBorder);
                    } else
                        this.textPane.setBorder(BorderFactory.createCompoundBorder(outSideBorder, emptyBorder));
                }
                return;
            case "border":
                // Value must be a Border; a non-compound current border is simply replaced.
                Border currentB = this.textPane.getBorder();
                if (currentB == null)
                    this.textPane.setBorder((Border) value);
                else {
                    if (!(currentB instanceof CompoundBorder)) {
                        this.textPane.setBorder((Border) value);
                    } else {
                        // When the current border is compound, the new value takes the outside
                        // place and the existing inside padding is kept.
                        Border outSideBorder = (Border) value;
                        Border insideBorder = ((CompoundBorder) currentB).getInsideBorder();
                        if (outSideBorder.getClass() == EmptyBorder.class && insideBorder.getClass() == EmptyBorder.class) {
                            EmptyBorder outB = (EmptyBorder) outSideBorder;
                            EmptyBorder insideB = (EmptyBorder) insideBorder;

                            // If both layers are exactly EmptyBorder they collapse into one, e.g.
                            // inside 3,3,3,3 with new outside 1,0,1,0 gives 4,3,4,3.
                            EmptyBorder resultBorder = (EmptyBorder) BorderFactory.createEmptyBorder(
                                    insideB.getBorderInsets().top + outB.getBorderInsets().top,
                                    insideB.getBorderInsets().left + outB.getBorderInsets().left,
                                    insideB.getBorderInsets().bottom + outB.getBorderInsets().bottom,
                                    insideB.getBorderInsets().right + outB.getBorderInsets().right);
                            this.textPane.setBorder(resultBorder);
                        } else
                            this.textPane.setBorder(BorderFactory.createCompoundBorder(outSideBorder, insideBorder));
                    }
                }
                return;
            // Both vp-opaque and content-opaque set the viewport's opacity and behave identically.
            case "vp-opaque":
                this.scrollPane.getViewport().setOpaque((boolean) value);
                return;
            case "scroll-opaque":
                this.scrollPane.setOpaque((boolean) value);
                return;
            case "content-opaque":
                this.scrollPane.getViewport().setOpaque((boolean) value);
                return;
            case "VScrollBP":
                // Accepts never, as-needed or always; any other value changes nothing and does not
                // fall through to super.
                if ("never".equals(value)) {
                    this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                    return;
                }
                if ("as-needed".equals(value)) {
                    this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    return;
                }
                if ("always".equals(value)) {
                    this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                    return;
                }
                return;
            case "HScrollBP":
                if ("never".equals(value)) {
                    this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    return;
                }
                if ("as-needed".equals(value)) {
                    this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    return;
                }
                if ("always".equals(value)) {
                    this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                    return;
                }
                return;
            case "scroll-foregraund":
                Color scrollForegraundColor;
                // The resolved color goes to the scroll pane and both bars, so the bars never keep
                // a foreground that differs from the pane's.
                if ((scrollForegraundColor = XMLGuiConfig.getColor(value)) != null) {
                    this.scrollPane.setForeground(scrollForegraundColor);
                    this.scrollPane.getVerticalScrollBar().setForeground(scrollForegraundColor);
                    this.scrollPane.getHorizontalScrollBar().setForeground(scrollForegraundColor);
                } else {
                    this.scrollPane.setForeground(ColorFactory.getColor((String) value));
                    this.scrollPane.getVerticalScrollBar().setForeground(ColorFactory.getColor((String) value));
                    this.scrollPane.getHorizontalScrollBar().setForeground(ColorFactory.getColor((String) value));
                }
                return;
            case "scroll-background":
                Color scrollColor;
                if ((scrollColor = XMLGuiConfig.getColor(value)) != null) {
                    this.scrollPane.setBackground(scrollColor);
                    this.scrollPane.getVerticalScrollBar().setBackground(scrollColor);
                    this.scrollPane.getHorizontalScrollBar().setBackground(scrollColor);
                } else {
                    this.scrollPane.setBackground(ColorFactory.getColor((String) value));
                    this.scrollPane.getVerticalScrollBar().setBackground(ColorFactory.getColor((String) value));
                    this.scrollPane.getHorizontalScrollBar().setBackground(ColorFactory.getColor((String) value));
                }
                return;
            case "scroll-thumb":
                Color scrollThumbColor;
                // The empty branch keeps the configured color already assigned by the condition;
                // only a failed lookup needs ColorFactory.
                if ((scrollThumbColor = XMLGuiConfig.getColor(value)) != null) {
                } else {
                    scrollThumbColor = ColorFactory.getColor((String) value);
                }
                // The shared UI stores the color, and both bars are repainted because neither
                // repaints itself when the UI's fields change.
                this.scrollPaneUI.setThumbColor(scrollThumbColor);
                this.scrollPane.getVerticalScrollBar().repaint();
                this.scrollPane.getHorizontalScrollBar().repaint();
                return;
            case "scroll-thumb-size":
                // Value must already be a Dimension; a String here throws ClassCastException.
                this.scrollPaneUI.setThumbSize((java.awt.Dimension) value);
                this.scrollPane.getVerticalScrollBar().repaint();
                this.scrollPane.getHorizontalScrollBar().repaint();
                return;
            case "scroll-track":
                Color scrollTrackColor;
                if ((scrollTrackColor = XMLGuiConfig.getColor(value)) != null) {
                } else {
                    scrollTrackColor = ColorFactory.getColor((String) value);
                }
                this.scrollPaneUI.setTrackColor(scrollTrackColor);
                this.scrollPane.getVerticalScrollBar().repaint();
                this.scrollPane.getHorizontalScrollBar().repaint();
                return;
        }
        super.setProperty(name, value);
    }


    /**
     * Pulls the bound key's value from the data model into the text; a missing model or a null
     * value leaves the current text untouched.
     */
    private void reload() {
        MapDataModel model;
        if ((model = this.getDataModel()) == null)
            return;
        String value;
        if ((value = (String) model.getValue(key)) != null)
            this.textPane.setText(value);
    }

    /**
     * Applies model changes to the text with sendEvents cleared, so the document listener does not
     * write the same text back to the model.
     */
    @Override
    public void modelChanged(ModelChangeEvent e) {
        this.sendEvents = false;
        try {
            // Events this widget caused itself are answered with a full reload, so the text
            // matches whatever the model actually stored.
            if (e.getSource() == this)
                this.reload(); // reload self-generated events
            else if (e instanceof MapChangeEvent) {
                MapChangeEvent event;
                // A MapChangeEvent without a key is treated as a change to everything and triggers
                // a reload; the early return still passes through finally.
                if ((event = (MapChangeEvent) e).getKey() == null) {
                    this.reload();
                    return;
                }
                // Only events for the bound key change the text; the new value must be a String or
                // the cast fails.
                if (event.getKey().equals(key))
                    this.textPane.setText((String) event.getNewValue());
            }
        } finally {
            this.sendEvents = true;
        }
    }


    /**
     * Listening starts here, not in the constructor, so edits made during construction and setup
     * are never written to the model.
     */
    @Override
    public void finalizeConstruction() {
        this.document.addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                // Insertions and removals both go through changedUpdate, so every kind of edit is
                // pushed the same way.
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Skips edits caused by modelChanged, avoiding a write-back loop between model and
                // document.
                if (sendEvents) {
                    try {
                        // Cleared before setValue because the model may notify this widget again
                        // synchronously; finally restores it even on an early return.
                        sendEvents = false;
                        MapDataModel model;
                        if ((model = getDataModel()) == null)
                            return;
                        if (key == null) {
                            return;
                        }
                        // Passes this widget as the source, so the resulting modelChanged call
                        // takes the self-generated reload path.
                        model.setValue(TextPane.this, key, textPane.getText());
                    } catch (GUIException ex) {
                        // DocumentListener methods cannot throw checked exceptions, so a
                        // GUIException is rethrown unchecked.
                        throw new RuntimeException(ex);
                    } finally {
                        sendEvents = true;
                    }
                }
            }
        });
    }

    @Override
    public Component getWidget() {
        // Returns the scroll pane because it is the component placed into containers; the text
        // pane sits inside its viewport.
        return scrollPane;
    }

    @Override
    public Component getRealWidget() {
        return this.textPane;
    }

    @Override
    public void setEnabled(boolean enabled) throws GUIException {
        // The base widget's state is updated first, then the inner text pane, since the scroll
        // pane alone does not disable the text.
        super.setEnabled(enabled);
        this.textPane.setEnabled(enabled);
    }


    /**
     * Casts whatever widget the parent lookup finds; a widget of another type with that name
     * throws ClassCastException.
     */
    public static TextPane findOptionWidgetInParent(String widgetName, Widget parent) {
        Widget widget;
        if ((widget = Widget.findOptionWidgetInParent(widgetName, parent)) != null)
            return (TextPane) widget;
        return null;
    }

    /**
     * Unwraps the found TextPane to its inner JTextPane, or returns null when no widget with that
     * name exists.
     */
    public static JTextPane findOptionComponentInParent(String widgetName, Widget parent) {
        TextPane widget;
        if ((widget = TextPane.findOptionWidgetInParent(widgetName, parent)) != null)
            return (JTextPane) widget.getRealWidget();
        return null;
    }

}
