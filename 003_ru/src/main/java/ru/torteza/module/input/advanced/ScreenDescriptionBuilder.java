/*
 * Static helpers that adjust a ScreenDescription for advanced input screens. Two of them rebuild
 * the button map from an ActionMap, keyed by action type and labelled with each action's title.
 * The third substitutes a title taken from the data context. The button helpers modify and return
 * the description they are given, while the title helper leaves it untouched and returns a copy
 * only when it finds a title.
 */
package ru.torteza.module.input.advanced;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

final class ScreenDescriptionBuilder {

    public static ScreenDescription withButtons(ScreenDescription sd, ActionMap am) {
        Map<String, ButtonInit> buttons =  new HashMap<String, ButtonInit>();
        // If two actions share a type, the later one replaces the earlier one in the map.
        for (Action a : am.getActions())
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        sd.setButtons(buttons);
        return sd;
    }

    public static ScreenDescription withNextDisabled(ScreenDescription sd, ActionMap am) {
        Map<String, ButtonInit> buttons =  new HashMap<String, ButtonInit>();
        ButtonInit bi;
        for (Action a : am.getActions()) {
            bi = new ButtonInit(a.getTitle());
            // Only the action whose type is "next", in any letter case, gets a disabled button.
            if ("next".equalsIgnoreCase(a.getType()))
                bi.setEnable(false);
            buttons.put(a.getType(), bi);
        }
        sd.setButtons(buttons);
        return sd;
    }

    public static ScreenDescription withTitleFromData(ScreenDescription sd, Map<String, Object> data) {
        ScreenDescription res = sd;
        String name;
        // The title attribute names an entry in data. Only InputElement values count, and the
        // value title is preferred, then the value, then the original value.
        if (((name = sd.getTitleAttr()) != null) && !name.trim().isEmpty()) {
            Object obj = data.get(name);
            String title = null;
            if (obj != null && obj instanceof  InputElement) {
                InputElement ie;
                if ((ie = ((InputElement)obj)).getValueTitle() != null)
                    title = ie.getValueTitle();
                else if (ie.getValue() != null)
                    title = ie.getValue();
                else if (ie.getOriginalValue() != null)
                    title = ie.getOriginalValue();
            }
            if ((title != null) && (!title.trim().isEmpty())) {
                // The copy keeps every other property listed here, and only the title changes.
                // With a blank or missing title, the original description is returned.
                res = new ScreenDescription(sd.getType());
                res.setBarcodeScanner(sd.getBarcodeScanner());
                res.setButtons(sd.getButtons());
                res.setDecor(sd.getDecor());
                res.setEventRules(sd.getEventRules());
                res.setExtraButton(sd.getExtraButton());
                res.setIcon(sd.getIcon());
                res.setId(sd.getId());
                res.setNavigations(sd.getNavigations());
                res.setSequence(sd.getSequence());
                res.setSound(sd.getSound());
                res.setStyleClass(sd.getStyleClass());
                res.setSubtitle(sd.getSubtitle());
                res.setTitle(title);
                res.setTitleAttr(sd.getTitleAttr());
                res.setTitleId(sd.getTitleId());
            }
        }
        return res;
    }


}
