/*
 * Builds one selector field. prefillField first sets the id, which checkItemStore then needs,
 * together with the global scenario parameters, to check the item store built from the items
 * section.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;
import ru.torteza.parser.factory.datastore.StoreFactory;

@FieldComponent(name = "selector-field")
public final class SelectorFieldParser extends FieldParser {
    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        SelectorField sf = new SelectorField();
        prefillField(sf, field);
        sf.setFlags(getFlags(field));
        sf.setExist(isExist(field));

        String index = getAttribute(field, "selected-index");
        // An absent selected-index leaves the field's own default; a non-numeric value throws
        // NumberFormatException.
        if (index != null) {
            sf.setSelectedIndex(Integer.parseInt(index));
        }
        Element itemsSection = getElement(field, "items");
        ItemsStore sds = StoreFactory.create(itemsSection);
        // The store is attached only after this check returns, so if the check throws, the field
        // is never returned.
        checkItemStore(sds,sf.getId(),ScenarioParserW3C.getParams());
        sf.setStore(sds);
        return Collections.singletonList(sf);
    }
}
