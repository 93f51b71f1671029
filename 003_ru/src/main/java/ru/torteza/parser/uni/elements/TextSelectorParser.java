package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;
import ru.torteza.parser.factory.datastore.StoreFactory;

/**
 * Selector field whose items come from a store built from the element. The markup it expects is
 * shown below.
 */
@ValueTag(name = "text-selector")
final class TextSelectorParser extends FieldParser {
	/*
	 * <field type="text-selector" id="e376" selected-index="0" multicolumn="false"> 
	 * 		<title-id>id-124</title-id> 
	 * 		<static-items>
	 *		 	<item>
	 * 				<active-icon></active-icon> 
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>Диагностика</title> 
	 * 				<action>diagnostic</action> 
	 * 				<title-id>id-125</title-id> 
	 * 				<redirect>4</redirect>
	 * 			</item> 
	 * 			<item>
	 * 				<active-icon></active-icon> 
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>О программе</title> 
	 * 				<action>about</action> 
	 * 				<title-id>id-126</title-id> 
	 * 				<redirect>6</redirect>
	 * 			</item> 
	 * 			<item>
	 * 				<active-icon></active-icon> 
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>Язык</title>
	 * 				<action></action> 
	 * 				<title-id>id-127</title-id> 
	 * 				<redirect>7</redirect>
	 * 			</item>
	 * 			<item>
	 * 				<active-icon></active-icon>
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>Пароль мастера</title> 
	 * 				<action>ms</action>
	 * 				<title-id>id-128</title-id> 
	 * 				<redirect>9</redirect> 
	 * 			</item> 
	 * 			<item>
	 * 				<active-icon></active-icon>
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>Кассета</title> 
	 * 				<action>cassete</action>
	 * 				<title-id>id-131</title-id> 
	 * 				<redirect>9</redirect>
	 * 			</item> 
	 * 			<item> 
	 * 				<active-icon></active-icon>
	 * 				<selected-icon></selected-icon> 
	 * 				<inactive-icon></inactive-icon> 
	 * 				<title>Завершить работу</title>
	 * 				<action>close</action> 
	 * 				<title-id>id-132</title-id> 
	 * 				<redirect>10</redirect>
	 * 			</item> 
	 * 		</static-items>
	 * </field>
    */
	
	@Override
	public List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException {
		SelectorField result = new SelectorField();
		prefillField(result, element);
		String selectedIndexStr;
		// The selected-index attribute is optional. When present it must be an integer, or
		// Integer.parseInt throws NumberFormatException instead of ParseException.
		if ((selectedIndexStr = getAttribute(element, "selected-index")) != null) {
			result.setSelectedIndex(Integer.parseInt(selectedIndexStr));
		}
		ItemsStore store = StoreFactory.create(context, element);
		// The store is checked against this field's id under the global parse flags before it is
		// attached.
		checkItemStore(store, result.getId(), FormParser.getParams());
		result.setStore(store);
		result.setFlags(getFlags(element));
		result.setIcon(getAttribute(element, "icon"));
		// The parser always returns one field, in an immutable single-element list.
		return Collections.singletonList(result);
	}

}
