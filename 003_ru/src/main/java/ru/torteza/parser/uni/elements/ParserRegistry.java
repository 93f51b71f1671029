/*
 * Builds three fixed lookup tables, once per instance, that map a tag name to the parser object
 * handling it: screen parsers, field parsers and action parsers. It hands them out through the
 * ParserSource accessors. Each map is filled in the constructor and then wrapped read-only, so
 * callers can look entries up but cannot add or replace them. One parser instance per name is
 * shared by every lookup made through this registry.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ParserRegistry  implements ParserSource {
	private final Map<String, ScreenParser2> screenParsers;
	private final Map<String, FieldParser> fieldParsers;
	private final Map<String, ScreenParser> actionParsers;
	
	public ParserRegistry(){
		// The names text-selector, text-field, numeric-field and row also appear in the field map
		// below. The maps are separate, so the same name resolves to a different parser depending
		// on which map the caller asks.
		Map<String, ScreenParser2> map = new HashMap<String, ScreenParser2>();
		map.put("info-field", new InfoScreenParser());
		map.put("text-selector", new TextSelectorScreenParser());
		map.put("commission-confirm", new CommissionConfirmScreenParser());
		map.put("text-field", new TextFieldScreenParser());
		map.put("numeric-field", new DigitalScreenParser());
		map.put("popup-field", new PopupScreenParser());
		map.put("row", new RowScreenParser());
		map.put("group-field", new GroupScreenParser());
		map.put("image-selector", new ImageSelectorScreenParser());
		map.put("table-field", new TableFieldParser());
		this.screenParsers = Collections.unmodifiableMap(map);
		
		Map<String, ScreenParser> amap = new HashMap<String, ScreenParser>();
		amap.put("set-field", new SetFieldParser());
		this.actionParsers = Collections.unmodifiableMap(amap);
		
		Map<String, FieldParser> fmap = new HashMap<String, FieldParser>();
		fmap.put("checkbox-field", new CheckBoxFieldParser());
		fmap.put("text-selector", new TextSelectorParser());
		fmap.put("text-field", new TextFieldParser());
		fmap.put("numeric-field", new NumericFieldParser());
		fmap.put("autocomplete-field", new AutoCompleteFieldParser());
		fmap.put("placeholder", new PlaceholderFieldParser());
		fmap.put("row", new RowParser());
		fmap.put("date-field", new DateFieldParser());
		this.fieldParsers = Collections.unmodifiableMap(fmap);
	}
	
	@Override
	public Map<String, ScreenParser2> screenParsers() {
		return this.screenParsers;
	}

	@Override
	public Map<String, FieldParser> fieldParsers() {
		return this.fieldParsers;
	}

	@Override
	public Map<String, ScreenParser> elementParsers() {
		return this.actionParsers;
	}

}
