/*
 * Date input shown as a label. The chosen Date is kept in selectDate, displayed with the field's
 * title formatter and written to the data map with the field's value formatter. The date comes
 * from the field at construction and afterwards only through update, which parses a value from the
 * data map or clears the date when it cannot. Focus only sets the selected flag and reports the
 * component. The constructor also gives the field the popup key "date/popup" when it has none.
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
     * Null means no date has been chosen; putData then writes nothing.
     */
    private Date selectDate;

    public DateInputComponent(JLabel component, DateField field, Object value, InputComponentListener listener) {
        this.field = field;
        this.listener = listener;
        this.component = component;
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                UserAction.getInstance().update();
                getFocus();
            }
        });
        selectDate = field.getValue();
        // Text is set only when both a date and a title formatter exist; otherwise the label keeps
        // whatever text it had.
        if (selectDate != null && field.getFormaterTitle() != null) {
            component.setText(field.getFormaterTitle().format(selectDate));
        }
        // This writes to the field object itself, not to a local copy.
        if (field.getOnTop() == null || field.getOnTop().isEmpty()) {
            field.setOnTop("date/popup");
        }
    }

    @Override
    public boolean isValid() {
        // Valid when both the text and the date are present, or when the field is not required; an
        // empty optional field is therefore valid.
        return (!component.getText().isEmpty() && selectDate != null) || !field.isRequired();
    }

    @Override
    public void putData(Map<String, Object> data) {
        if (selectDate != null) {
            // getFormater must be set here and yields the stored value; getFormaterTitle, when set,
            // yields the shown title, which is empty otherwise.
            String title = field.getFormaterTitle() != null ? field.getFormaterTitle().format(selectDate) : "";
            InputElement ie = new InputElement(field.getId(), field.getTitle(), field.getTitleId(), field.getFormater().format(selectDate), title, 0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
        }
    }

    @Override
    public String toString() {
        return "DateInputComponent1{" +
                "field=" + field +
                '}';
    }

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
        this.warning = warning;
    }

    @Override
    public void update(Map<String, Object> data) {
        // A missing key, a value that is not an InputElement, an empty value and an unparseable
        // value all end the same way: the date and text are cleared and onChange is still sent.
        Object obj = data.get(field.getId());
        if (obj instanceof InputElement) {
            InputElement e = (InputElement) obj;
            String value = e.getValue();
            if (value != null && !value.isEmpty()) {
                try {
                    selectDate = field.getFormater().parse(value);
                    // Expects getFormaterTitle to be set whenever a value parses.
                    component.setText(field.getFormaterTitle().format(selectDate));
                    listener.onChange();
                    // Returning here skips the clearing below.
                    return;
                } catch (ParseException ignored) {

                }
            }
        }
        selectDate = null;
        component.setText("");
        listener.onChange();
    }

    public String getHelp() {
        return field.getHelp();
    }

    public JComponent getComponent() {
        return this.component;
    }
}
