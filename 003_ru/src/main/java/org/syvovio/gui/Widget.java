package org.syvovio.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;

/**
 * Элемент интерфейса, построенный по XML-описанию: имя, родитель, дочерние элементы, свойства и
 * Swing-компонент, который он показывает.
 */
public abstract class Widget extends AbstractView {

    /**
     * Свойства в том виде, в каком они были заданы.
     */
    protected Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Дочерние элементы в порядке добавления.
     */
    protected ArrayList<Widget> children = new ArrayList<Widget>();

    private Widget parent;
    private String name;
    private String constraintByComponent;

    public Widget(Widget parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * Swing-компонент, который кладётся на родительскую панель.
     */
    public abstract Component getWidget();

    /**
     * Компонент с данными; у прокручиваемых виджетов это компонент внутри прокрутки.
     */
    public Component getRealWidget() {
        return getWidget();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Widget getParentWidget() {
        return parent;
    }

    /**
     * The nearest ancestor that is, or shows a component that is, of the given class.
     */
    public Widget getParentWidgetByClass(Class<?> type) {
        for (Widget w = parent; w != null; w = w.getParentWidget()) {
            if (type.isInstance(w) || type.isInstance(w.getWidget())) {
                return w;
            }
        }
        return null;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * The name of a sibling whose place this widget takes while that sibling is hidden (see
     * Panel.rebaseComponents).
     */
    public String getConstraintByComponent() {
        return constraintByComponent;
    }

    /**
     * "layout" sets the layout manager of the component and "constraintByComponent" names the
     * sibling to stand in for. Any other name is set through the component's bean setter
     * (set + Name), on the inner component first; a name that no setter takes is an error.
     */
    public void setProperty(String name, Object value) throws GUIException {
        properties.put(name, value);
        if ("layout".equals(name)) {
            if (!(getWidget() instanceof Container)) {
                throw new GUIException("Widget [" + this.name + "] takes no layout");
            }
            ((Container) getWidget()).setLayout((LayoutManager) value);
            return;
        }
        if ("constraintByComponent".equals(name)) {
            constraintByComponent = (String) value;
            return;
        }
        if (!setBeanProperty(getRealWidget(), name, value)
                && (getRealWidget() == getWidget() || !setBeanProperty(getWidget(), name, value))) {
            throw new GUIException("Unknown property [" + name + "] of widget [" + this.name + "]");
        }
    }

    private static boolean setBeanProperty(Object target, String name, Object value) throws GUIException {
        if (target == null || name == null || name.isEmpty()) {
            return false;
        }
        final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1 && accepts(m.getParameterTypes()[0], value)) {
                try {
                    m.invoke(target, value);
                    return true;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new GUIException("Could not set property [" + name + "]", e);
                }
            }
        }
        return false;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            return (type == boolean.class && value instanceof Boolean)
                    || (type == int.class && value instanceof Integer)
                    || (type == long.class && value instanceof Long)
                    || (type == float.class && value instanceof Float)
                    || (type == double.class && value instanceof Double)
                    || (type == char.class && value instanceof Character);
        }
        return type.isInstance(value);
    }

    /**
     * Adds the child to this widget's children and makes this widget its parent.
     */
    public void addChild(Widget widget) {
        children.add(widget);
        widget.parent = this;
    }

    /**
     * Widgets that hold children (Panel, List, ComboBox) override this.
     */
    public void addChild(Widget widget, Object constraint) throws GUIException {
        throw new GUIException("Widget [" + getClass().getSimpleName() + "] does not take child widgets");
    }

    public void removeChildWidget(Widget widget) throws GUIException {
        if (!children.remove(widget)) {
            throw new GUIException("Widget [" + widget.getName() + "] is not a child of [" + name + "]");
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Widget getChild(int index) {
        return children.get(index);
    }

    /**
     * A direct child with the given name, or null.
     */
    public Widget getChildWidgetByName(String name) {
        for (Widget child : children) {
            if (name != null && name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * A widget with the given name in this widget's subtree (this widget included), searched
     * depth first; null when there is none.
     */
    public Widget getWidget(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals(this.name)) {
            return this;
        }
        for (Widget child : children) {
            final Widget found = child.getWidget(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Называет виджет, который должен быть в описании экрана.
     */
    public static Widget findWidgetInParent(String widgetName, Widget parent) throws GUIException {
        final Widget widget = findOptionWidgetInParent(widgetName, parent);
        if (widget == null) {
            throw new GUIException("Widget [" + widgetName + "] not found");
        }
        return widget;
    }

    /**
     * Виджет, которого в описании экрана может не быть: null, если его нет.
     */
    public static Widget findOptionWidgetInParent(String widgetName, Widget parent) {
        return parent == null ? null : parent.getWidget(widgetName);
    }

    public static Component findComponentInParent(String widgetName, Widget parent) throws GUIException {
        return findWidgetInParent(widgetName, parent).getWidget();
    }

    public static Component findOptionComponentInParent(String widgetName, Widget parent) {
        final Widget widget = findOptionWidgetInParent(widgetName, parent);
        return widget == null ? null : widget.getWidget();
    }

    /**
     * True when the widget is there and shows a component.
     */
    public static boolean isNotEmpty(Widget widget) {
        return widget != null && widget.getWidget() != null;
    }

    /**
     * Reads a position or alignment name ("left", "center", "right", "top", "bottom",
     * "leading", "trailing") or a number as a SwingConstants value.
     */
    public static int parsePosition(Object value) throws GUIException {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        final String text = value == null ? "" : value.toString().trim().toLowerCase();
        switch (text) {
            case "left":
                return SwingConstants.LEFT;
            case "center":
                return SwingConstants.CENTER;
            case "right":
                return SwingConstants.RIGHT;
            case "top":
                return SwingConstants.TOP;
            case "bottom":
                return SwingConstants.BOTTOM;
            case "leading":
                return SwingConstants.LEADING;
            case "trailing":
                return SwingConstants.TRAILING;
            default:
                try {
                    return Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    throw new GUIException("Unknown position [" + value + "]", e);
                }
        }
    }

    /**
     * Sets the model on this widget and on every widget below it.
     */
    public void recursiveSetDataModel(MapDataModel model) throws GUIException {
        setDataModel(model);
        for (Widget child : new ArrayList<Widget>(children)) {
            child.recursiveSetDataModel(model);
        }
    }

    /**
     * Widgets bound to keys of the model override this; others ignore model changes.
     */
    @Override
    public void modelChanged(ModelChangeEvent e) throws GUIException {
    }

    /**
     * Runs once, after the properties and children from the description are set.
     */
    public void finalizeConstruction() throws GUIException {
    }

    public void setEnabled(boolean enabled) throws GUIException {
        if (getWidget() != null) {
            getWidget().setEnabled(enabled);
        }
    }

    public void revalidate() throws GUIException {
        if (getWidget() instanceof JComponent) {
            ((JComponent) getWidget()).revalidate();
        }
        if (getWidget() != null) {
            getWidget().repaint();
        }
    }

    /**
     * Drops the listeners set on the component; widgets that take listeners override this.
     */
    public void cleanListeners() {
    }

    /**
     * Widgets that can serve as cell templates (Panel) override this.
     */
    public Widget getCopy(boolean copyProperties) throws GUIException {
        throw new GUIException("Widget [" + getClass().getSimpleName() + "] cannot be copied");
    }
}
