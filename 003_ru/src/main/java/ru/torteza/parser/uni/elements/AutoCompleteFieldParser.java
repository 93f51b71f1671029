/*
 * Builds one AutoCompleteField from an autocomplete-field element, taking its lookup data from the
 * nested data-source element; the ValueTag name is the key under which ElementSearcher registers
 * it.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;
import ru.torteza.input.model.field.autocomplete.DataStore;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;
import ru.torteza.parser.factory.KeyboardFactory;
import ru.torteza.parser.factory.datastore2.DataStoreParser;

@ValueTag(name = "autocomplete-field")
final class AutoCompleteFieldParser extends FieldParser {

	@Override
	public final List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException {
		AutoCompleteField acf = new AutoCompleteField();
		prefillField(acf, element);
		acf.setKeyboard(KeyboardFactory.createKeyboard(element));
		// Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
		// value means false.
		acf.setOptional(Boolean.parseBoolean(getAttribute(element, "optional")));
		acf.setAllowCustom(Boolean.parseBoolean(getAttribute(element, "allow-custom")));
		acf.setExampleValue(getAttribute(element, "example"));
		String minchars = getAttribute(element, "min-chars");
		String maxitems = getAttribute(element, "max-items");
		// Integer.parseInt rejects null and non-numeric text with NumberFormatException, which
		// leaves this method as it is rather than as a ParseException.
		acf.setMinChars(Integer.parseInt(minchars));
		acf.setMaxItems(Integer.parseInt(maxitems));
		Element dataSourceSection = getElement(element, "data-source");
		final DataStore ds = DataStoreParser.createDataStore(dataSourceSection);
		acf.setDataStore(ds);
		acf.setFlags(getFlags(element));
		return Collections.singletonList(acf);
	}

}
