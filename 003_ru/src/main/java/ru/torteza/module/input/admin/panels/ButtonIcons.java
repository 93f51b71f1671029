/*
 * Shared normal and pressed button icons, loaded once when the class initializes; the 230x54 and
 * 230x126 file names match the 230-px columns and 54-px rows of the panel layouts.
 */
package ru.torteza.module.input.admin.panels;

import javax.swing.Icon;

import ru.torteza.system.util.IconLoader;

public final class ButtonIcons {
    public static final Icon smallButtonIcon = IconLoader.loadIcon("/icon/custom/230x54.png");
    public static final Icon smallButtonPressedIcon = IconLoader.loadIcon("/icon/custom/230x54_press.png");

    public static final Icon largeButtonIcon = IconLoader.loadIcon("/icon/custom/230x126.png");
    public static final Icon largeButtonPressedIcon = IconLoader.loadIcon("/icon/custom/230x126_press.png");
}
