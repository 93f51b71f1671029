/*
 * Lays out a row of fields. Each child element is parsed into a field, and the row gets an id made
 * by joining those field ids. Widths, read as percentages, are checked and shared out. Finally the
 * row's orientation is recorded in FormParser's row parameters under that id.
 */
package ru.torteza.parser.uni.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.RowParams;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;

@ValueTag(name = "row")
final class RowParser extends FieldParser {
	@Override
	public List<IdentityField> parse(ParserContext context, Element node) throws ParseException {
		List<IdentityField> result = new ArrayList<IdentityField>();
		
		StringBuilder rowId = new StringBuilder();
		int width = 0;
		int fillCount = 0;
		List<Element> childNodes = getChildElements(node);
		for (Element e : childNodes){
			List<? extends IdentityField> fields = ElementParsers.parseFields(context, e);
			// Only the first field each child yields joins the row.
			IdentityField f = fields.get(0);
			rowId.append(f.getId());
			result.add(f);
			if (f.getWidth() != 0) {
				width += f.getWidth();
				fillCount ++;
			}
		}
		
		if (width > 100) {
			throw new ParseException("Width exceeds 100 percent");
		}
		
		if (width == 100 && fillCount < childNodes.size()) {
			throw new ParseException("Some items can not be placed. The entire width of the occupied");
		}
		
		int avgWidth = 0;
		
		// Fields without an explicit width share the remaining width equally
		if (childNodes.size() != fillCount) {
			// This is integer division. Explicit widths totalling 30 with two unsized fields give
			// (100 - 30) / 2 = 35 each. Explicit widths totalling 99 with two unsized fields give
			// 0, so those fields keep width 0.
			avgWidth = (100 - width) / (childNodes.size() - fillCount);
		}
		
		String id = rowId.toString();
		for (IdentityField f : result) {
			f.setRowId(id);
			if (f.getWidth() == 0 && avgWidth != 0) {
				f.setWidth(avgWidth);
			}
		}
		FormParser.getRowParams().put(id, new RowParams(getOrientation(node)));
		return result;
	}

}
