/*
 * Text input resolved against a lookup: text typed into an AutoCompleteFieldModel is searched in
 * the field's data store, and it counts as a value only when it exactly equals a stored element's
 * title. The constructor seeds the model from a passed InputElement or from the store's default
 * element. A model listener then clears the match on each edit and runs modelChanged again.
 * modelChanged fills autoCompletePopup, which this class does not create, so a subclass must set
 * it before modelChanged reaches the popup steps.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.AutoCompleteFieldModel;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public abstract class AutoCompleteInputComponentWithoutPopup implements InputComponent {

    protected AutoCompleteField field;
    protected JLabel component;
    protected AutoCompleteFieldModel model;
    protected InputComponentListener listener;
    protected boolean selected;
    protected boolean warning;
    /**
     * The element the current text resolves to; while it is null, isValid fails unless the field
     * is optional and putData writes nothing.
     */
    protected InputElement complete;

    protected JScrollPopupMenu autoCompletePopup;

    public AutoCompleteInputComponentWithoutPopup(JLabel component, AutoCompleteField field, Object value, InputComponentListener listener) {
        this.field = field;
        this.listener = listener;
        this.component = component;
        // A press counts as user activity and then calls getFocus, which reruns the search.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                UserAction.getInstance().update();
                AutoCompleteInputComponentWithoutPopup.this.getFocus();
            }
        });
        model = new AutoCompleteFieldModel();
        InputElement val = null;
        // The model starts empty, so when there is neither a passed value nor a default element
        // the text stays blank.
        model.setValue("");
        if (value instanceof InputElement) {
            val = (InputElement) value;
        } else {
            // Falls back to the store's default element whenever value is not an InputElement, for
            // example a String or null.
            val = field.getDataStore().getDefaultElement();
        }
        if (val != null) {
            complete = val;
            model.setValue(val.getValueTitle());
            component.setText(val.getValueTitle());
        }

        // Added after the initial setValue, so seeding neither clears complete nor notifies the
        // listener. Each later edit drops the old match before modelChanged searches again.
        model.addListener(new FieldListener() {
            public void onChange(String src) {
                complete = null;
                modelChanged(src);
                component.setText(src);
                listener.onChange();
            }
        });
    }

    public boolean isValid() {
        return complete != null || field.isOptional();
    }


    /**
     * Reruns the search on the current text without clearing complete, so an earlier match is
     * kept.
     */
    public void getFocus() {
        modelChanged(model.getValue());
    }

    @Override
    public void putData(Map<String, Object> data) {
        // The matched element itself is stamped with this field's id and titles before being
        // stored. With no match, the map keeps whatever it already held under this id.
        if (complete != null) {
            complete.setKey(field.getId());
            complete.setKeyTitle(field.getTitle());
            complete.setKeyTitleId(field.getTitleId());
            data.put(field.getId(), complete);
        }
    }

    public void update(Map<String, Object> data) {
    }

    @Override
    public String toString() {
        return "AutoCompleteInputComponent{" +
                "field=" + field +
                '}';
    }

    public String getHelp() {
        return field.getHelp();
    }

    public JComponent getComponent() {
        return component;
    }

    public AutoCompleteFieldModel getModel() {
        return model;
    }

    public void modelChanged(String str) {
        // Nothing to complete: value too short or component disabled
        if (str == null || str.isEmpty() || str.length() < field.getMinChars() || !component.isEnabled()) {
            return;
        }

        // getMaxItems is passed to the store as the limit for the returned list.
        List<InputElement> result = field.getDataStore().getElements(str, field.getMaxItems());

        // The first element whose title equals the text becomes the match. complete is not reset
        // here, so an earlier match stays if none is found now.
        for (InputElement ie : result) {
            if (str.equals(ie.getValueTitle())) {
                complete = ie;
                break;
            }
        }

        // The exact match is removed so the popup lists only other candidates. For example, text
        // "ab" with results "ab" and "abc" leaves just "abc".
        if (complete != null) {
            result.remove(complete);
        }

        // A single exact match leaves the list empty, so the method returns here and the popup
        // keeps its old items. It also returns when the store gave back more than getMaxItems
        // entries.
        if (result.size() <= 0 || result.size() > field.getMaxItems()) {
            return;
        }

        autoCompletePopup.clearItems();
        for (InputElement ie : result) {
            autoCompletePopup.add(new JMenuItem(ie.getValueTitle()));
        }

        // Items are replaced even for a component not yet placed in a window; only showing the
        // popup needs a window ancestor.
        if (SwingUtilities.getWindowAncestor(component) == null) {
            return;
        }

        if (autoCompletePopup.getItemsCount() == 0) {
            autoCompletePopup.hide();
            return;
        }

        // A popup that is already visible is hidden and shown again so it appears with the new
        // item list.
        if (autoCompletePopup.isVisible()) {
            autoCompletePopup.hide();
            autoCompletePopup.show();
        } else {
            autoCompletePopup.show();
        }
    }
}
