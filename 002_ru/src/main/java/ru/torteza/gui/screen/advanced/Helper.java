/*
 * Sets up an action button from a screen description. The button is shown, and titled with the
 * action's title, only when the screen's action map holds an action of the requested type.
 * Otherwise it is hidden and its text is left empty.
 */
package ru.torteza.gui.screen.advanced;

import javax.swing.JButton;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;

public class Helper {

    public static void processActionButton(JButton button, AdvancedScreenDescription screen, String actionType) {
        if (button == null) {
            throw new NullPointerException("button");
        }
        if (screen == null) {
            throw new NullPointerException("screen");
        }
        if (actionType == null) {
            throw new NullPointerException("type");
        }

        Action action = screen.getActionMap().getActionByType(actionType);

        button.setVisible(action != null);
        button.setText(action == null ? "" : action.getTitle());
    }
}
