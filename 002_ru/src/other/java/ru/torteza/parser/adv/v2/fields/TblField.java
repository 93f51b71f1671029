/*
 * Parses a table-field element into a TableField in three steps: common attributes through
 * prefillField, then the required columns section, then the required items section, which
 * parseTableStore turns into a store. Column widths go through TableColumn.calculateWidths before
 * the columns are attached. The store is either static, built from item and cell elements, or a
 * data store that refers to a key. Any other store type is rejected.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.table.TableColumn;
import ru.torteza.input.model.field.table.TableDataStore;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.input.model.field.table.TableStaticStore;
import ru.torteza.input.model.field.table.TableStore;
import ru.torteza.parser.FieldAnnotation;
import ru.torteza.parser.ParseException;

@FieldAnnotation(name = "table-field")
public class TblField extends FieldParser {

    @Override
    public List<? extends IdentityField> parse(Element element) throws ParseException {
        TableField tf = new TableField();
        this.prefillField(tf, element);

        Element columns = this.getElement(element,"columns");

        if (columns==null)
            throw new ParseException("Table does not contains section 'columns'");

        // Only the exact string "true" makes the table read-only; "TRUE" or a missing attribute
        // leaves it editable.
        tf.setReadonly("true".equals(getAttribute(element, "read-only")));
        tf.setEmptyText(getAttribute(element, "empty-text"));

        List<TableColumn> cols = new LinkedList<TableColumn>();

        for (Element column : getElements(columns, "column")) {
            TableColumn tc = new TableColumn();
            String key = getNotNullAttribute(column, "key", "Table.column does not contains attribute 'key'");
            String title = getAttribute(column, "title");
            String titleId = getAttribute(column, "title-id");
            // The width is parsed as a double, for example "2.5". This happens outside the try
            // below, so a NumberFormatException from here is not wrapped in ParseException.
            double width = Double.parseDouble(getAttribute(column, "width"));

            tc.setKey(key);
            tc.setTitle(title);
            tc.setTitleid(titleId);
            tc.setWidth(width);

            cols.add(tc);
        }

        // Any exception from the width calculation or from setColumns is rethrown as a
        // ParseException, so callers see one exception type for column errors.
        try {
            TableColumn.calculateWidths(cols);
            tf.setColumns(cols);
        } catch (Exception e) {
            throw new ParseException(e);
        }

        // The items section is fetched here without a null check; parseTableStore raises the error
        // when it is absent.
        Element itemsSection = this.getElement(element, "items");

        tf.setStore(this.parseTableStore(itemsSection));

        return Collections.singletonList(tf);
    }

    private TableStore parseTableStore(Element element) throws ParseException {
        if (element == null)
            throw new ParseException("Table does not contains section 'items'");

        String type = getAttribute(element, "type");
        
        // A missing type defaults to a static store.
        if (type == null || "static".equals(type)) {
            List<TableItem> items = new LinkedList<TableItem>();
            
            for (Element item : getElements(element, "item")) {
                TableItem ti = new TableItem();
                List<InputElement> lie = new LinkedList<InputElement>();
                
                for (Element cell : getElements(item, "cell")) {
                    InputElement curcell = new InputElement(
                            getAttribute(cell, "key"),
                            getAttribute(cell, "key-title"),
                            getAttribute(cell, "value"),
                            getAttribute(cell, "value-title"),
                            getFlags(cell)
                    );
                    // Each cell is indexed by its key and also appended to the list that backs the
                    // item's Data, which keeps the cells in document order.
                    ti.getElements().put(getAttribute(cell, "key"), curcell);
                    lie.add(curcell);
                }
                
                ti.setData(new Data(lie));
                
                String sum = getAttribute(item, "sum");
                
                if (sum != null) {
                    try {
                        // For example, sum="12.5" becomes TransactionSum(12.5f), while a
                        // non-numeric value such as "abc" becomes a ParseException that names it.
                        ti.getData().setSum(new TransactionSum(Float.parseFloat(sum)));
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Table.Incorrect value of the sum: " + sum, ex);
                    }
                }
                
                items.add(ti);
            }
            return new TableStaticStore(items);
        } else if ("data".equals(type)) {
            return new TableDataStore(this.getAttribute(element,"key"));
        } else {
            throw new ParseException("Unknown type of storage: " + type);
        }

    }
}
