/*
 * Builds one autocomplete field from its element and returns it as a one-element list. Identity,
 * text, help, flag and keyboard attributes are copied one by one rather than through prefillField.
 * Numeric limits are then read, and the data-source section is handed to DataStoreParser.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;
import ru.torteza.input.model.field.autocomplete.DataStore;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.KeyboardFactory;
import ru.torteza.parser.factory.datastore2.DataStoreParser;

@FieldComponent(name = "autocomplete-field")
public final class AutoCompleteFieldParser extends FieldParser {
    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        AutoCompleteField acf = new AutoCompleteField();
        acf.setId(getId(field));
        acf.setGroupId(getGroupId(field));
        acf.setTitle(getAttribute(field, "title"));
        acf.setTitleId(getAttribute(field, "title-id"));
        acf.setMessage(getAttribute(field, "message"));
        acf.setMessageId(getAttribute(field, "message-id"));
        acf.setHelpSoftwareTypeMap(getHelp(field));
        acf.setFlags(getFlags(field));
        acf.setExist(isExist(field));
        acf.setKeyboard(KeyboardFactory.createKeyboardStrict(field));
        acf.setExampleValue(getAttribute(field, "example"));
        
        String minchars = getAttribute(field, "min-chars");
        String maxitems = getAttribute(field, "max-items");

        // Both limits go straight to Integer.parseInt, so an absent or non-numeric min-chars or
        // max-items ends parsing with NumberFormatException instead of ParseException.
        acf.setMinChars(Integer.parseInt(minchars));
        acf.setMaxItems(Integer.parseInt(maxitems));
        // The comparison ignores case, so "TRUE" enables these flags; any other value, or none,
        // leaves them off.
        acf.setOptional("true".equalsIgnoreCase(getAttribute(field, "optional")));
        acf.setAllowCustom("true".equalsIgnoreCase(getAttribute(field, "allow-custom")));
        Element dsSection = getElement(field, "data-source");
        DataStore pds = DataStoreParser.createDataStore(dsSection);
        acf.setDataStore(pds);
        return Collections.singletonList(acf);
    }
}
