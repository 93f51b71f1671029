package org.syvovio.gui.model;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.CheckBox;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

/**
 * Строка таблицы. Значения столбцов берутся из объекта строки: из Map по ключу, иначе из
 * свойства объекта (getKey() для столбца "key"). Ячейки рисуются панелью с подписью или с
 * флажком, созданной один раз на ячейку и затем взятой из кэша таблицы.
 */
public class TableRow {

    private final Object object;

    public TableRow(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @SuppressWarnings("unchecked")
    public Object getValue(String key) {
        if (object instanceof Map) {
            return ((Map<String, Object>) object).get(key);
        }
        final PropertyDescriptor pd = findProperty(key);
        if (pd == null || pd.getReadMethod() == null) {
            return null;
        }
        try {
            return pd.getReadMethod().invoke(object);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void setValue(String key, Object value) throws GUIException {
        if (object instanceof Map) {
            ((Map<String, Object>) object).put(key, value);
            return;
        }
        final PropertyDescriptor pd = findProperty(key);
        final Method writer = pd == null ? null : pd.getWriteMethod();
        if (writer == null) {
            throw new GUIException("Column [" + key + "] is read-only");
        }
        try {
            writer.invoke(object, value);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new GUIException("Could not set column [" + key + "]", e);
        }
    }

    /**
     * Cells are shown, not edited.
     */
    public boolean isEditable(String key) {
        return false;
    }

    /**
     * Every column is drawn by the renderer of this row, which applies the table's cell
     * properties.
     */
    public boolean hasCustomRenderer(String key) {
        return true;
    }

    /**
     * A panel holding one label named key + "label", which shows the value's text with the given
     * properties applied.
     */
    public Widget getRenderer(Widget table, Object value, int row, int column, Map<String, Object> properties,
            String key, boolean maxColumnIndex, boolean preferedColumn, Map<String, Panel> cache) throws GUIException {
        final String cacheKey = row + "_" + column;
        Panel panel = cache.get(cacheKey);
        Label label;
        if (panel == null) {
            panel = new Panel(table, key);
            label = new Label(panel, key + "label");
            label.finalizeConstruction();
            panel.addChild(label, null);
            cache.put(cacheKey, panel);
        } else {
            label = (Label) panel.getChildWidgetByName(key + "label");
        }
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                label.setProperty(entry.getKey(), entry.getValue());
            }
        }
        label.setProperty("text", value == null ? "" : value.toString());
        return panel;
    }

    /**
     * A panel holding one check box named key + "checkbox". A Boolean cell value is shown as it
     * is; the row-selection column shows whether the row is selected.
     */
    public Widget getCheckBoxRenderer(Widget table, boolean selected, boolean selectedRow, boolean hasFocus, int row,
            int column, Map<String, Object> properties, String key, Map<String, Panel> cache) throws GUIException {
        final String cacheKey = row + "_" + column;
        Panel panel = cache.get(cacheKey);
        CheckBox checkBox;
        if (panel == null) {
            panel = new Panel(table, key);
            checkBox = new CheckBox(panel, key + "checkbox");
            checkBox.finalizeConstruction();
            panel.addChild(checkBox, null);
            cache.put(cacheKey, panel);
        } else {
            checkBox = (CheckBox) panel.getChildWidgetByName(key + "checkbox");
        }
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                checkBox.setProperty(entry.getKey(), entry.getValue());
            }
        }
        final Object value = getValue(key);
        checkBox.setSelected(value instanceof Boolean ? (Boolean) value : selected);
        return panel;
    }

    private PropertyDescriptor findProperty(String key) {
        if (object == null || key == null) {
            return null;
        }
        try {
            final BeanInfo info = Introspector.getBeanInfo(object.getClass());
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getName().equals(key)) {
                    return pd;
                }
            }
        } catch (IntrospectionException e) {
            return null;
        }
        return null;
    }
}
