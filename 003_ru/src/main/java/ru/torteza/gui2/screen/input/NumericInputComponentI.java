/*
 * Numeric input that shows its state through icons instead of borders: an up icon at rest, a down
 * icon while focused, and a warning version of each when both warning icons are supplied. Focus
 * changes keep the warning state by checking whether the current icon is a warning icon, and
 * setWarning swaps between the plain and warning icon of the same up or down state. With the
 * shorter constructor there are no warning icons and warnings are ignored.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentI extends NumericInputComponent {

    private Icon fieldUp;
    private Icon fieldDown;
    private Icon fieldWarnUp;
    private Icon fieldWarnDown;

    /**
     * Leaves both warning icons null, which turns warning display off.
     */
    public NumericInputComponentI(JLabel component, NumericField field,
            Object value, InputComponentListener listener, Icon fieldUp, Icon fieldDown) {
        super(component, field, value, listener);
        this.fieldUp = fieldUp;
        this.fieldDown = fieldDown;
    }

    public NumericInputComponentI(JLabel component, NumericField field,
            Object value, InputComponentListener listener, Icon fieldUp, Icon fieldDown,
            Icon fieldWarnUp, Icon fieldWarnDown) {
        this(component, field, value, listener, fieldUp, fieldDown);
        this.fieldWarnUp = fieldWarnUp;
        this.fieldWarnDown = fieldWarnDown;
    }

    @Override
    public void getFocus() {
        // The warning state is read from the icon shown: a label showing either warning icon gets
        // the warning down icon, any other the plain down icon.
        if (fieldWarnUp != null && fieldWarnDown != null) {
            if (component.getIcon() == fieldWarnUp || component.getIcon() == fieldWarnDown) {
                component.setIcon(fieldWarnDown);
            } else {
                component.setIcon(fieldDown);
            }
        } else {
            component.setIcon(fieldDown);
        }
        listener.onSelect(this, model, field.getKeyboard());
    }

    @Override
    public void onLostFocus() {
        if (fieldWarnUp != null && fieldWarnDown != null) {
            if (component.getIcon() == fieldWarnUp || component.getIcon() == fieldWarnDown) {
                component.setIcon(fieldWarnUp);
            } else {
                component.setIcon(fieldUp);
            }
        } else {
            component.setIcon(fieldUp);
        }
    }

    @Override
    public void setWarning(boolean warning) {
        // Needs both warning icons; with either missing the call does nothing.
        if (fieldWarnUp == null || fieldWarnDown == null) {
            return;
        }
        if (warning) {
            // Only one of the four known icons is swapped; any other icon, or none, is left as it
            // is.
            if (component.getIcon() == fieldUp) {
                component.setIcon(fieldWarnUp);
            } else if (component.getIcon() == fieldDown) {
                component.setIcon(fieldWarnDown);
            }
        } else {
            if (component.getIcon() == fieldWarnUp) {
                component.setIcon(fieldUp);
            } else if (component.getIcon() == fieldWarnDown) {
                component.setIcon(fieldDown);
            }
        }
    }
}
