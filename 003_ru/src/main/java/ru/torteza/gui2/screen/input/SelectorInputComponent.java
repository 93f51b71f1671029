/*
 * Drop-down input whose entries come from the field's selector items, each given an HTML title
 * padded to a given row height. The initial value is turned into a new item built from the
 * element's value and title, with no selector item behind it. putData writes the chosen entry and
 * then merges the selector item's extra elements, nested data, sum and custom data into the same
 * map. Selection changes are reported to the listener, and presses report focus with no model or
 * keyboard.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorInputComponent implements InputComponent {

    private SelectorField field;
    private JComboBox component;
    private InputComponentListener listener;

    public SelectorInputComponent(JComboBox component, SelectorField field,
            Object value, InputComponentListener listener, int height) {
        this.component = component;
        this.field = field;
        this.listener = listener;

        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });

        // Registered before the initial selection is set below, so that selection may already
        // notify the listener during construction.
        component.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SelectorInputComponent.this.listener.onChange();
            }
        });

        ComboBoxItem items[] = new ComboBoxItem[field.getItems().size()];
        for (int i = 0; i < items.length; i++) {
            SelectorItem si = field.getItems().get(i);
            // Each title is a one-cell HTML table so the text sits centered vertically in a row of
            // the given height; a height of 40 gives "height:40px".
            String title = "<html><table>" + "<td style=\"height:" + height + "px;" + "text-align:left;vertical-align:middle\">" + si.getTitle() + "</td>" + "</table>";
            ComboBoxItem cbi = new ComboBoxItem(si.getValue(), si.getTitle(), title, si);
            items[i] = (cbi);
        }
        component.setModel(new DefaultComboBoxModel(items));
        InputElement ie;
        // A null, non-InputElement, or value- or title-less initial value leaves nothing selected,
        // which keeps the component invalid until the user picks an entry.
        if (value == null || !(value instanceof InputElement)
                || (ie = (InputElement) value).getValue() == null || ie.getValueTitle() == null ) {
            component.setSelectedItem(null);
        } else {
            String title = "<html><table>" + "<td style=\"height:" + height + "px;" + "text-align:left;vertical-align:middle\">" + ie.getValueTitle() + "</td>" + "</table>";
            // This item has a null selector item, so if it remains the selection putData writes
            // nothing for it.
            component.setSelectedItem(new ComboBoxItem(ie.getValue(), ie.getValueTitle(), title, null));
        }
    }

    @Override
    public boolean isValid() {
        // Any selection counts; the field's optional or required setting is not consulted.
        if (component.getSelectedItem() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public void putData(Map<String, Object> data) {
        Object obj;
        ComboBoxItem cbi;
        SelectorItem si;
        // Only a selection backed by a selector item is written; otherwise nothing is written and
        // an earlier entry for the id stays.
        if ((obj = component.getSelectedItem()) != null
                && (si = (cbi = (ComboBoxItem) obj).getItem()) != null) {
            InputElement ie = new InputElement(field.getId(), field.getTitle(),
                    null, cbi.getValue(), cbi.getValue(), cbi.getTitle(), 0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
            // Later puts overwrite earlier ones: the item's elements go in under their own keys,
            // nested data under its id, the sum under "#sum", and custom data last, which can
            // replace any of these, the field's own entry included.
            if (si.getData() != null) {
                Data d = si.getData();
                if (data != null && d.getElements() != null) {
                    for (InputElement el : d.getElements()) {
                        data.put(el.getKey(), el);
                    }
                }
                if (d.getNestedData() != null) {
                    data.put(d.getNestedData().getId(), d.getNestedData().getData());
                }
                if (d.getSum() != null) {
                    data.put("#sum", d.getSum());
                }
            }
            if (si.getCustomData() != null) {
                data.putAll(si.getCustomData());

            }
        }
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void getFocus() {
        listener.onSelect(this, null, null);
    }

    @Override
    public void onLostFocus() {
    }

    /**
     * Sets only the field, leaving the combo box and listener unset; getHelp and toString need
     * nothing else.
     */
    public SelectorInputComponent(SelectorField field) {
        this.field = field;
    }

    @Override
    public String toString() {
        return "SelectorInputComponent{" + "field=" + field + '}';
    }

    @Override
    public void setWarning(boolean warning) {
    }

}
