/*
 * Static helpers that set up screen buttons from the description's button map, keyed by action
 * type names. Each lookup retries in lower case when the exact key is absent. Both initNext and
 * initButton come in a ClickButton variant and an IconifiedClickButton variant, which differ only
 * in where the text is set. processBack changes the Prev entry in place and returns the same
 * description.
 */
package ru.torteza.gui2.screen;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.IconifiedClickButton;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

public class ScreenHelper {
    private static final Logger log = Logger.getLogger("pay");
    
    public static void initNext(ClickButton next, Map<String, ButtonInit> map, String defaultText) {
        if (map != null) {
            // The lookup tries "Next" first, then "next". Other spellings such as "NEXT" are not
            // found.
            ButtonInit bi = map.get(ActionType.NEXT);
            if (bi == null) bi = map.get(ActionType.NEXT.toLowerCase());

            // With a configured name, only the text changes; visibility is left as it was. The
            // default path also makes the button visible. Either way, the button starts disabled.
            if (bi != null && bi.getName() != null) {
                next.setText(bi.getName());
                next.setEnabled(false);
                return;
            }
        }

        next.setText(defaultText);
        next.setVisible(true);
        next.setEnabled(false);
    }

    public static void initNext(IconifiedClickButton next, Map<String, ButtonInit> map, String defaultText) {
        if (map != null) {
            ButtonInit bi = map.get(ActionType.NEXT);
            if (bi == null) bi = map.get(ActionType.NEXT.toLowerCase());

            if (bi != null && bi.getName() != null) {
                next.getTitleLabel().setText(bi.getName());
                next.setEnabled(false);
                return;
            }
        }

        next.getTitleLabel().setText(defaultText);
        next.setVisible(true);
        next.setEnabled(false);
    }

    public static void initButton(ClickButton button, ScreenDescription sd, String buttonType, String defaultText) {
        Map<String, ButtonInit> map = sd.getButtons();
        // With no button map at all, the button is enabled with the default text. A map without
        // this button type disables it. An entry with a null name keeps the default text but uses
        // its own enable flag.
        if (map == null) {
            button.setText(defaultText);
            button.setEnabled(true);
        } else {
            ButtonInit bi = map.get(buttonType);
            if (bi == null) bi = map.get(buttonType.toLowerCase()); // На случай нарушения регистра предпринимаем еще одну попытку

            if (bi != null) {
                button.setText(bi.getName() == null ? defaultText : bi.getName());
                button.setEnabled(bi.isEnable());
            } else {
                button.setText(defaultText);
                button.setEnabled(false);
            }
        }
    }

    public static void initButton(IconifiedClickButton button, ScreenDescription sd, String buttonType, String defaultText) {
        Map<String, ButtonInit> map = sd.getButtons();
        if (map == null) {
            button.getTitleLabel().setText(defaultText);
            button.setEnabled(true);
        } else {
            ButtonInit bi = map.get(buttonType);
            if (bi == null) bi = map.get(buttonType.toLowerCase()); // На случай нарушения регистра предпринимаем еще одну попытку

            if (bi != null) {
                button.getTitleLabel().setText(bi.getName() == null ? defaultText : bi.getName());
                button.setEnabled(bi.isEnable());
            } else {
                button.getTitleLabel().setText(defaultText);
                button.setEnabled(false);
            }
        }
    }
    
    public static ScreenDescription processBack(ScreenDescription sd, boolean firstScreen, boolean hasParent) {
        Map<String, ButtonInit> buttons = sd.getButtons();
        if (buttons != null) { // Кнопки в описании экрана могут быть не заданы
            ButtonInit bi = buttons.get(ActionType.PREV);
            if(bi == null) bi = buttons.get(ActionType.PREV.toLowerCase());

            if (bi != null) {
                // Back is disabled only when firstScreen is true and hasParent is false; every
                // other combination enables it. The entry is changed in place, so the caller's
                // description is altered.
                bi.setEnable(!firstScreen || hasParent);
            }
        }

        return sd;
    }
}
