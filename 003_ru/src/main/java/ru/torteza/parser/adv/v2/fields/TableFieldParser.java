/*
 * Builds one table field. prefillField sets the shared attributes, and a required columns section
 * gives the column definitions, whose widths TableColumn.calculateWidths settles. A required items
 * section becomes either a static store of rows and cells or a data store named by a key. Any
 * failure in the width calculation is rewrapped as ParseException.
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
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;

@FieldComponent(name = "table-field")
public final class TableFieldParser extends FieldParser {

    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        TableField tf = new TableField();
        prefillField(tf, field);

        Element columns = getElement(field, "columns");
        if (columns == null) {
            throw new ParseException("Table does not contains section 'columns'");
        }
        // Only the exact lowercase "true" makes the table read-only.
        tf.setReadonly("true".equals(getAttribute(field, "read-only")));
        tf.setEmptyText(getAttribute(field, "empty-text"));
        List<TableColumn> cols = new LinkedList<TableColumn>();
        List<Element> items = getElements(columns, "column");
        // Columns keep document order; each needs a key, while title and title-id may be null.
        for (Element column : items) {
            String key, title, titleId;
            double width;
            TableColumn tc = new TableColumn();
            key = getNotNullAttribute(column, "key", "Table.column does not contains attribute 'key'");
            title = getAttribute(column, "title");
            titleId = getAttribute(column, "title-id");
            // Every column needs a numeric width; Double.parseDouble rejects an absent or
            // non-numeric value with a runtime exception.
            width = Double.parseDouble(getAttribute(column, "width"));
            tc.setKey(key);
            tc.setTitle(title);
            tc.setTitleid(titleId);
            tc.setWidth(width);
            cols.add(tc);
        }
        try {
            TableColumn.calculateWidths(cols);
            // The columns are attached only when calculateWidths succeeds.
            tf.setColumns(cols);
        } catch (Exception e) {
            throw new ParseException(e);
        }
        Element itemsSection = getElement(field,"items");
        tf.setStore(parseStore(itemsSection));

        return Collections.singletonList(tf);
    }

    /**
     * Chooses the store by the type attribute: absent or "static" builds the rows inline, "data"
     * refers to data by key, and anything else throws with the type in the message. A missing
     * section throws before any of that.
     */
    private TableStore parseStore(Element element) throws ParseException {
        if (element==null) {
            throw new ParseException("Table does not contains section 'items'");
        }
        String type;
        if ((type=getAttribute(element, "type"))==null || "static".equals(type)) {
            List<TableItem> items = new LinkedList<TableItem>();
            for (Element item : getElements(element, "item")) {
                TableItem ti = new TableItem();
                List<InputElement> lie = new LinkedList<InputElement>();
                // Each cell is stored twice: in the item's elements under its key, and in an
                // ordered list that becomes the item's Data.
                for (Element cell : getElements(item, "cell")) {
                    InputElement curcell = new InputElement(
                            getAttribute(cell, "key"),
                            getAttribute(cell, "key-title"),
                            getAttribute(cell, "value"),
                            getAttribute(cell, "value-title"),
                            getFlags(cell));
                    ti.getElements().put(getAttribute(cell, "key"), curcell);
                    lie.add(curcell);
                }
                ti.setData(new Data(lie));
                String sum;
                // sum is optional; when present it must parse as a float, so "12.5" is accepted
                // while "12,5" is rejected with the bad text in the message.
                if ((sum=getAttribute(item, "sum"))!=null) {
                    try {
                        ti.getData().setSum(new TransactionSum(Float.parseFloat(sum)));
                    } catch (NumberFormatException ex) {
                        throw new ParseException(new StringBuilder("Table.Incorrect value of the sum: ").append(sum).toString(),ex);
                    }
                }
                items.add(ti);
            }
            return new TableStaticStore(items);
        } else if("data".equals(type)) {
            // The store records only the key; an absent key is passed on as null.
            return new TableDataStore(getAttribute(element, "key"));
        } else {
            throw new ParseException(new StringBuilder("Unknown type of storage: ").append(type).toString());
        }
    }
}
