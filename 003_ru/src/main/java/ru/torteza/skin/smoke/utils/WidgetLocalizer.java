/*
 * Fills widget text from the message bundles using each widget's localization key. Labels get
 * their "text" property, and buttons get their "label" property, upper-cased when AppDefaults asks
 * for it. Panels are walked recursively. Keys that are null, empty or contain braces are skipped.
 * Errors are swallowed, so localization never stops the screen.
 */
package ru.torteza.skin.smoke.utils;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class WidgetLocalizer {

    /**
     * Each recursive call has its own try block. A failing child is skipped inside its own call,
     * and the loop moves on to its siblings.
     */
    public static void localize(Widget widget) {

        try {

            if (widget instanceof Label) {
                final Label label = (Label) widget;
                if (label.getLocalizationKey() != null
                        && !label.getLocalizationKey().isEmpty()
                        && !label.getLocalizationKey().contains("{")
                        && !label.getLocalizationKey().contains("}")) {
                    label.setProperty("text", MessageBundles.getMessage(label.getLocalizationKey()));
                }
            } else if (widget instanceof Button) {
                final Button button = (Button) widget;
                if (button.getLocalizationKey() != null
                        && !button.getLocalizationKey().isEmpty()
                        && !button.getLocalizationKey().contains("{")
                        && !button.getLocalizationKey().contains("}")) {
                    if (!AppDefaults.getInstance().isUpperCaseButton()) {
                        button.setProperty("label", MessageBundles.getMessage(button.getLocalizationKey()));
                    } else {
                        // Upper-casing uses the bundle locale rather than the default locale, so
                        // letter case follows the screen language.
                        button.setProperty("label", MessageBundles.getMessage(button.getLocalizationKey()).toUpperCase(MessageBundles.getLocale()));
                    }
                }
            } else if (widget instanceof Panel) {
                for (int i = 0; i < widget.getChildCount(); i++) {
                    final Widget child = widget.getChild(i);
                    localize(child);
                }
            }
        } catch (Exception ex) {
            return; // localization errors are ignored
        }
    }

    /**
     * Only Labels with a usable key give text. Any other widget, a skipped key, or an error gives
     * "".
     */
    public static String getLocalizedText(final Widget widget) {
        try {
            if (widget instanceof Label) {
                final Label label = (Label) widget;
                if (label.getLocalizationKey() != null
                        && !label.getLocalizationKey().isEmpty()
                        && !label.getLocalizationKey().contains("{")
                        && !label.getLocalizationKey().contains("}")) {
                    return MessageBundles.getMessage(label.getLocalizationKey());
                }
            }

            return "";
        } catch (Exception ex) {
            return ""; // localization errors are ignored
        }
    }

}
