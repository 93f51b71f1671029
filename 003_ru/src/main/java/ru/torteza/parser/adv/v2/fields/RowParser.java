/*
 * Parses a row's child fields and lays them out across the row. Fixed widths may not exceed 100
 * percent, and the remainder is shared among the fields without a width. Every field gets a row id
 * made by joining the child ids, and the row orientation is stored under that id in the static map
 * of ScenarioParserW3C. An empty row is returned as is and is not registered.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.RowParams;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.ElementParsers;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;

@FieldComponent(name = "row")
public final class RowParser extends FieldParser {
    
    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        List<IdentityField> fieldList = ElementParsers.parseFields(field);
        if (!fieldList.isEmpty()) {
            StringBuilder sbRowName = new StringBuilder();
            int totalWidth = 0, widthSetCount = 0;
            for (IdentityField fld : fieldList) {
                sbRowName.append(fld.getId());
                if (fld.getWidth()!=0) {
                    totalWidth += fld.getWidth();
                    widthSetCount++;
                }
            }
            if (totalWidth>100) {
                throw new ParseException("Width exceeds 100 percent");
            }
            // A total of exactly 100 leaves no room for fields without a width, so that case is
            // rejected.
            if (totalWidth==100 && widthSetCount<fieldList.size()) {
                throw new ParseException("Some items can not be placed. The entire width of the occupied");
            }

            int cnt=(fieldList.size()-widthSetCount);
            // Integer division: with 40 set and three fields unset, each gets 20; with 70 left
            // over three fields, each gets 23 and 1 stays unused; when every width is set, the
            // guard avoids dividing by zero.
            int avgWidth= cnt==0?cnt:(100-totalWidth)/cnt;
                
            String rowName = sbRowName.toString();
            for (IdentityField fld : fieldList) {
                fld.setRowId(rowName);
                if (fld.getWidth()==0 && avgWidth!=0) {
                    fld.setWidth(avgWidth);
                }
            }
            
            ScenarioParserW3C.getRowParamsMap().put(rowName, new RowParams(getOrientation(field)));
        }
        return fieldList;
    }
    
}
