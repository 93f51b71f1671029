/*
 * Table row. It holds the source Data, an ordered map of named input elements, and an optional
 * custom-data map. getValue joins the elements into one display string, preferring their titles
 * over their raw keys and values.
 */
package ru.torteza.input.model.field.table;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;

/**
 * Класс, который описывает табличную строку. Данные представлены в формате "ключ":"значение"
 *
 * @see ru.torteza.input.model.field.table.TableField
 * @see ru.torteza.input.model.field.table.TableStore
 */
public class TableItem implements Serializable {

    static final long serialVersionUID = 0L;

    private Data data;
    /**
     * LinkedHashMap keeps insertion order, and getValue lists the elements in that order.
     */
    private Map<String, InputElement> elements = new LinkedHashMap<>();

    /**
     * Null until set; nothing in this class fills it.
     */
    private Map<String, Object> customData;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Map<String, InputElement> getElements() {
        return elements;
    }

    public void setElements(Map<String, InputElement> elements) {
        this.elements = elements;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * Builds " key: value" for each element, using the titles when they are non-null. For example,
     * Name/x followed by sum/10 gives " Name: x,  sum: 10", with a double space after the comma.
     * An empty map gives "".
     */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        // The count is used only to skip the separator after the last entry.
        int count = elements.entrySet().size();
        int curent = 0;
        for (Map.Entry<String, InputElement> e : elements.entrySet()) {
            String key = e.getValue().getKey();
            if (e.getValue().getKeyTitle() != null) {
                key = e.getValue().getKeyTitle();
            }
            String value = e.getValue().getValue();
            if (e.getValue().getValueTitle() != null) {
                value = e.getValue().getValueTitle();
            }
            sb.append(" ").append(key).append(": ").append(value);
            curent ++;
            if (curent<count) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TableItem{" +
                "data=" + data +
                ", elements=" + elements +
                '}';
    }

}
