/*
 * Turns a table-field element into a screen description of type "table" whose field sequence holds
 * one TableField. loadTableField reads the columns child into TableColumn objects and the items
 * child into rows. Each row is a set of cell values with optional redirect and sum data, and the
 * rows are held in a TableStaticStore. The screen also takes its decor, key map and barcode
 * scanner setup from the same element.
 */
package ru.torteza.parser.uni.v2;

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
import ru.torteza.parser.FormScreenAnnotation;
import ru.torteza.parser.ParseException;

@FormScreenAnnotation(name = "table-field")
class TableScreen extends FormScreenParser {

    public TableScreen() {
    }

    @Override
    public ScreenDescription parse(FormParserContext parserContext,
            Element element) throws ParseException {
        ScreenDescription sd = new ScreenDescription("table");
        initScreen(sd, element);
        List<IdentityField> fields = new LinkedList<IdentityField>();
        fields.add(loadTableField(element));
        sd.setSequence(new FieldSequence(fields));
        String decor = getAttribute(element, "decor");
        sd.setDecor(decor);
        sd.setButtons(createKeyMap());
        setBarcodeScanner(sd, element);
        return sd;
    }

    /**
     * Columns and items are parsed before the field is created, so a bad width, redirect or sum
     * throws before any field state is set. Readonly is true only for the text "true", in any
     * case.
     */
    public TableField loadTableField(Element element) throws ParseException {
        List<TableColumn> cols = parseColumns(getElement(element, "columns"));
        List<TableItem> items = parseItems(getElement(element, "items"));
        TableField tf = new TableField();
        prefillField(tf, element);
        tf.setFlags(getFlags(element));

        tf.setReadonly(Boolean.parseBoolean(getAttribute(element, "readonly")));
        tf.setStore(new TableStaticStore(items));
        tf.setColumns(cols);
        // Width calculation runs last, once every column has had its width attribute read.
        TableColumn.calculateWidths(cols);
        return tf;
    }

    /**
     * Keeps document order and only the child elements named column; other children are skipped.
     * Each width must be numeric text, or Double.parseDouble throws.
     */
    private List<TableColumn> parseColumns(Element element) {

        List<Element> childNodes = getChildElements(element);
        List<TableColumn> cols = new ArrayList<TableColumn>();
        TableColumn tc = null;
        Element item = null;
        for (int i = 0; i < childNodes.size(); i++) {
            item = childNodes.get(i);
            if ("column".equals(item.getTagName())) {
                tc = new TableColumn();
                tc.setKey(getAttribute(item, "key"));
                tc.setTitle(getAttribute(item, "title"));
                tc.setTitleid(getAttribute(item, "title-id"));
                tc.setWidth(Double.parseDouble(getAttribute(item, "width")));
                cols.add(tc);
            }
        }
        return cols;
    }

    /**
     * Each item child becomes one TableItem. Its cell children are stored twice: in the item's
     * element map under the cell key, and in a list that keeps document order and becomes the
     * item's Data.
     */
    private List<TableItem> parseItems(Element element) {
        List<TableItem> items = new ArrayList<TableItem>();
        TableItem ti;
        Map<String, Object> custom;
        List<Element> childNodes = getChildElements(element);
        NodeList itemsNode;
        for (int i = 0; i < childNodes.size(); i++) {
            Element item = childNodes.get(i);
            if ("item".equals(item.getTagName())) {
                custom = new HashMap<String, Object>();
                ti = new TableItem();
                List<InputElement> lie = new LinkedList<InputElement>();
                itemsNode = item.getChildNodes();
                // Walks raw child nodes, so text and comment nodes come through too; the name
                // check lets only cell elements reach the Element cast.
                for (int j = 0; j < itemsNode.getLength(); j++) {
                    if ("cell".equals(itemsNode.item(j).getNodeName())) {
                        Element cell = (Element) itemsNode.item(j);
                        InputElement curcell = new InputElement(
                                getAttribute(cell, "key"),
                                getAttribute(cell, "key-title"),
                                getAttribute(cell, "value"),
                                getAttribute(cell, "value-title"),
                                getFlags(cell));
                        ti.getElements().put(getAttribute(cell, "key"), curcell);
                        lie.add(curcell);
                    }
                }
                String redirect = getAttribute(item, "redirect");
                // A redirect is parsed as a short and kept in the custom data under "#redirect";
                // values outside the short range make parseShort throw.
                if (redirect != null) {
                    custom.put("#redirect",
                            new RedirectCustomData(Short.parseShort(redirect)));
                }
                // The custom map is attached even when empty, so each item has custom data whether
                // or not it has a redirect.
                ti.setCustomData(custom);
                Data d = new Data(lie);
                String sum = getAttribute(item, "sum");
                // When a sum is given, for example sum="150.5", the item's Data gets a
                // TransactionSum of 150.5.
                if (sum != null) {
                    d.setSum(new TransactionSum(Float.parseFloat(sum)));
                }
                ti.setData(d);
                items.add(ti);
            }
        }
        return items;
    }
}
