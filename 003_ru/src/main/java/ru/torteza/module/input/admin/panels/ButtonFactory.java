/*
 * Creates the LabeledClickButtons used by the admin panels. Each button gets a 15-point Tahoma
 * title, a normal/pressed icon pair from ButtonIcons, and a pictogram loaded from the given
 * resource path into its icon label. The small and large variants differ only in the icon pair.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.Font;

import javax.swing.Icon;

import ru.torteza.system.util.IconLoader;

public final class ButtonFactory {
    private static LabeledClickButton createButton(String iconKey, Icon icon, Icon pressedIcon) {
        LabeledClickButton button = new LabeledClickButton(48);
        button.getTitleLabel().setFont(new Font("Tahoma", Font.PLAIN, 15));
        button.setIcon(icon);
        button.setPressedIcon(pressedIcon);
        button.getIconLabel().setIcon(IconLoader.loadIcon(iconKey));
        return button;
    }

    public static LabeledClickButton createSmallButton(String iconKey) {
        return createButton(iconKey, ButtonIcons.smallButtonIcon, ButtonIcons.smallButtonPressedIcon);
    }

    public static LabeledClickButton createLargeButton(String iconKey) {
        return createButton(iconKey, ButtonIcons.largeButtonIcon, ButtonIcons.largeButtonPressedIcon);
    }
}
