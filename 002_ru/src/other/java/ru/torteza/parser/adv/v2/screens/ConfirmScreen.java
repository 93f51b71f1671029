/*
 * Parses confirm and confirm-big screens into a ConfirmScreenDescription whose field keys and
 * message come from the fields child. Without that child, the description is returned empty.
 */
package ru.torteza.parser.adv.v2.screens;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenAnnotation;

@ScreenAnnotation(name="confirm", alias = "confirm-big")
public class ConfirmScreen extends ScreenParser {
    @Override
    protected ScreenDescription _parse(Element element) {
        ConfirmScreenDescription us=new ConfirmScreenDescription();
        Element fields = getElement(element, "fields");

        if (fields!=null) {
            String list = getAttribute(fields, "list");
            if (list!=null) {
                // Keys are split on commas without trimming, so "a, b" gives "a" and " b". A list
                // made only of "," splits to zero keys and leaves the fields unset.
                String[] keys = list.split(",");
                if (keys.length>0) {
                    us.setFields(Arrays.asList(keys));
                }
            }
            Element message = this.getElement(element, "message");
            if (message!=null&&message.getTextContent()!=null)
                us.setMessage(message.getTextContent().trim());
            else
             us.setMessage(getMessage(element));
        }

        return us;
    }
}
