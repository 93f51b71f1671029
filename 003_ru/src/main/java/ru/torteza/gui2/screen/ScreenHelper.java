/*
 * Sets up screen buttons from the description's ButtonInit map, looking each key up first as given
 * and then lowercased. The Next button always ends disabled. Other buttons take their text and
 * enabled state from their entry. processBack decides whether Prev is enabled.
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

    /**
     * A named entry sets only the text and leaves visibility unchanged. Otherwise the default text
     * is used and the button is forced visible.
     */
    public static void initNext(ClickButton next, Map<String, ButtonInit> map, String defaultText) {
        if (map != null) {
            ButtonInit bi = map.get("Next");
            if (bi == null)
                bi = map.get("Next".toLowerCase());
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

    /**
     * Same rules as the ClickButton variant, applied to the title label.
     */
    public static void initNext(IconifiedClickButton next, Map<String, ButtonInit> map, String defaultText) {
        if (map != null) {
            ButtonInit bi = map.get("Next");
            if (bi == null)
                bi = map.get("Next".toLowerCase());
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

    /**
     * No map gives the default text and an enabled button. A map without an entry gives the
     * default text and a disabled button. sd must be non-null.
     */
    public static void initButton(ClickButton button, ScreenDescription sd, String buttonType, String defaultText) {
        Map<String, ButtonInit> map = sd.getButtons();
        if (map != null) {
            ButtonInit bi = map.get(buttonType);
            if (bi == null)
                bi = map.get(buttonType.toLowerCase());
            if (bi == null) {
                button.setText(defaultText);
                button.setEnabled(false);
                return; //todo подумать, может просто добавить кнопку с enabled=false??
            }
            // For example, an entry with a null name and enable true gives defaultText on an
            // enabled button.
            button.setText(bi.getName() == null ? defaultText : bi.getName());
            button.setEnabled(bi.isEnable());
        } else {
            button.setText(defaultText);
            button.setEnabled(true);
        }
    }

    /**
     * Same three cases as the ClickButton variant, applied through the title label.
     */
    public static void initButton(IconifiedClickButton button, ScreenDescription sd, String buttonType, String defaultText) {
        Map<String, ButtonInit> map = sd.getButtons();
        if (map != null) {
            ButtonInit bi = map.get(buttonType);
            if (bi == null)
                bi = map.get(buttonType.toLowerCase());
            if (bi != null) {
                button.getTitleLabel().setText(bi.getName() == null ? defaultText : bi.getName());
                button.setEnabled(bi.isEnable());
            } else {
                button.getTitleLabel().setText(defaultText);
                button.setEnabled(false);
            }
        } else {
            button.getTitleLabel().setText(defaultText);
            button.setEnabled(true);
        }
    }

    /**
     * Changes sd in place and returns the same object. A missing Prev entry is left untouched.
     */
    public static ScreenDescription processBack(ScreenDescription sd, boolean firstScreen, boolean hasParent) {
        Map<String, ButtonInit> buttons = sd.getButtons();
        if (buttons != null) {
            ButtonInit bi = buttons.get("Prev");
            if (bi == null)
                bi = buttons.get("prev");
            if (bi != null) {
                // For example, firstScreen true with hasParent false disables Prev. Any non-first
                // screen, or a first screen with a parent, enables it.
                bi.setEnable(!firstScreen || hasParent);
            }
        }
        return sd;
    }
}
