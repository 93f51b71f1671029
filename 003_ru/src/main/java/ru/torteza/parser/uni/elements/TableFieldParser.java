/*
 * Parses a table-field element into a screen of kind "table" that holds one TableField. The
 * field's columns come from the column children of the columns element. Its rows come from the
 * item children of the items element, with each row's cells becoming input elements kept both by
 * key and in document order. The rows go into a static store. The screen then receives the decor
 * attribute, the default buttons and the barcode scanner settings.
 */
package ru.torteza.parser.uni.elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.field.table.TableColumn;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.input.model.field.table.TableStaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "table-field")
final class TableFieldParser extends ScreenParser2{

	@Override
	public ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
		ScreenDescription result = new ScreenDescription("table");
		applyCommonAttributes(result, element);
		List<IdentityField> fields = new LinkedList<>();
		
		TableField field = buildTableField(element);
		fields.add(field);
		
		result.setSequence(new FieldSequence(fields));
		
		String decor = getAttribute(element, "decor");
		result.setDecor(decor);
		result.setButtons(defaultButtons());
		super.applyBarcodeScanner(result, element);
		return result;
	}
	
	private TableField buildTableField(Element element) throws ParseException{
		List<TableColumn> cols = this.parseColumns(getElement(element, "columns"));
		List<TableItem> items = this.parseItems(getElement(element, "items"));
		TableField tf = new TableField();
		this.prefillField(tf, element);
		tf.setFlags(getFlags(element));
		// parseBoolean yields false for a missing attribute, so a table is editable unless
		// readonly is "true".
		tf.setReadonly(Boolean.parseBoolean(getAttribute(element, "readonly")));
		tf.setStore(new TableStaticStore(items));
		tf.setColumns(cols);
		TableColumn.calculateWidths(cols);
		return tf;
	}
	
	private static List<TableColumn> parseColumns(Element element){
		List<Element> childNodes = getChildElements(element);
		List<TableColumn> cols = new ArrayList<>() ;
		
		for (int i = 0; i < childNodes.size(); i++) {
			Element item = childNodes.get(i);
			if ("column".equals(item.getTagName())) {
				TableColumn tc = new TableColumn();
				tc.setKey(getAttribute(item, "key"));
				tc.setTitle(getAttribute(item, "title"));
				tc.setTitleid(getAttribute(item, "title-id"));
				// A missing or non-numeric width attribute makes parseDouble throw an unchecked
				// exception, not a ParseException.
				tc.setWidth(Double.parseDouble(getAttribute(item, "width")));
				cols.add(tc);
			}
		}
		return cols;
	}
	
	private List<TableItem> parseItems(Element element){
		List<TableItem> items = new ArrayList<>();
		List<Element> childNodes = getChildElements(element);
		for (int i = 0; i < childNodes.size(); i++) {
			Element item = childNodes.get(i);
			if ("item".equals(item.getTagName())) {
				Map<String, Object> custom = new HashMap<>();
				TableItem ti = new TableItem();
				List<InputElement> lie = new LinkedList<>();
				NodeList itemsNode = item.getChildNodes();
				for (int j = 0; j < itemsNode.getLength(); j++) {
					// getChildNodes also returns text and other non-element nodes. The name test
					// keeps only nodes named cell, and only those are cast to Element.
					if ("cell".equals(itemsNode.item(j).getNodeName())) {
						Element cell = (Element)itemsNode.item(j);
						InputElement curcell = new InputElement(getAttribute(cell, "key"), getAttribute(cell, "key-title"), getAttribute(cell, "value"), getAttribute(cell, "value-title"), getFlags(cell));
						// When two cells share a key, the later one replaces the earlier in the
						// item's map, while the list passed to Data keeps both.
						ti.getElements().put(getAttribute(cell, "key"), curcell);
						lie.add(curcell);
					}
				}
				String redirect;
				if ((redirect = getAttribute(item, "redirect")) != null) {
					// The redirect value must fit in a short; a value outside that range, or a
					// non-numeric one, makes parseShort throw NumberFormatException.
					custom.put("#redirect", new RedirectCustomData(Short.parseShort(redirect)));
				}
				ti.setCustomData(custom);
				Data d = new Data(lie);
				
				String sum;
				if ((sum = getAttribute(item, "sum")) != null) {
					// The optional sum attribute becomes the item's transaction sum, parsed as a
					// float.
					d.setSum(new TransactionSum(Float.parseFloat(sum)));
				}
				ti.setData(d);
				items.add(ti);
			}
		}
		return items;
	}
}
