/*
 * Date input shown on a label: the date is held in selectDate, shown through the field's title
 * formatter, and written out through its value formatter. The starting date comes from the field,
 * not from the passed value, and a field with no on-top setting is given "date/popup". update
 * reads a value from the data map under the field's id, parses it, refreshes the label and
 * notifies the listener on every path. Focus sets a selected flag and reports this component with
 * no model or keyboard.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.date.DateField;

public class DateInputComponent implements InputComponent {

    protected DateField field;
    protected JLabel component;
    protected InputComponentListener listener;
    protected boolean selected;
    protected boolean warning;
    /**
     * Chosen date, or null when none; isValid checks it together with the label text.
     */
    private Date selectDate;

    public DateInputComponent(JLabel component, DateField field, Object oValue,
            final InputComponentListener listener) {

        this.field = field;
        this.listener = listener;
        this.component = component;

        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });

        // oValue is not read; the starting date is the field's own value.
        selectDate = field.getValue();

        // Without a title formatter the label keeps whatever text it already had.
        if (selectDate != null && field.getFormaterTitle() != null) {
            component.setText(field.getFormaterTitle().format(selectDate));
        }

        // A null or empty on-top setting is replaced on the field object itself, so the change
        // outlasts this component.
        if (field.getOnTop() == null || field.getOnTop().isEmpty()) {
            field.setOnTop("date/popup");
        }
    }

    @Override
    public boolean isValid() {
        // Invalid only when the field is required and either the label text is empty or no date is
        // set; an optional field is always valid.
        if ((component.getText().isEmpty() || selectDate == null) && field.isRequired()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public void putData(Map<String, Object> data) {
        // Needs the value formatter whenever a date is set: the value uses getFormater, the title
        // uses getFormaterTitle when present and is empty otherwise.
        if (selectDate != null) {
            String title = field.getFormaterTitle() != null ? field.getFormaterTitle().format(selectDate) : "";
            InputElement ie = new InputElement(field.getId(), field.getTitle(), field.getTitleId(),
                    field.getFormater().format(selectDate), title,
                    0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
        }
    }

    @Override
    public String toString() {
        return "DateInputComponent1{" + "field=" + field + '}';
    }

    @Override
    public void getFocus() {
        selected = true;
        listener.onSelect(this, null, null);
    }

    @Override
    public void onLostFocus() {
        selected = false;
    }

    @Override
    public void setWarning(boolean warning) {
        // Only records the flag; nothing in this class changes the look.
        this.warning = warning;
    }

    @Override
    public void update(Map<String, Object> data) {
        Object obj;
        String value;
        InputElement ie;
        // Needs an InputElement with a non-empty value under the field's id; a value written by
        // putData goes back through the same value formatter, so it parses to the same date.
        if ((obj = data.get(field.getId())) instanceof InputElement
                && (value = (ie = (InputElement) obj).getValue()) != null
                && !value.isEmpty()) {
            try {
                selectDate = field.getFormater().parse(value);
                component.setText(field.getFormaterTitle().format(selectDate));
                listener.onChange();
                return;
            } catch (ParseException ex) {
                // an unparseable value clears the text below
            }
        }
        // A missing, empty or unparseable value clears the date and blanks the text. The listener
        // is told in both paths.
        selectDate = null;
        component.setText("");
        listener.onChange();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }
}
