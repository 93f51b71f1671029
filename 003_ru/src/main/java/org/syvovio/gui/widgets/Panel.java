package org.syvovio.gui.widgets;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.LayoutManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.CustomClassStorage;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.utils.Scaler;

/**
 * Класс графического виджета, описывающего панель интерфейса.
 */
public class Panel extends Widget {

    /**
     * Swing-компонент панели.
     */
    protected Component panel;

    /**
     * Список свойств компоновки компонентов на панели.
     */
    protected Map<Object, Object> addedConstrainsts;

    /**
     * Список шаблонов (в виде имени виджета с указанием количества), по которым
     * формируются компоненты по ячейкам.
     */
    protected Map<String, Integer> cellTemplatesMap;

    /**
     * Количество строк ячеистой компоновки.
     */
    protected int cellRowCount;

    /**
     * Количество столбцов ячеистой компоновки.
     */
    protected int cellColumnCount;

    /**
     * Задает горизонтальное расстояние между кнопками.
     */
    public int HGap = 0;

    /**
     * Задает вертикальное расстояние между кнопками.
     */
    public int VGap = 0;
    /**
     * Тип класса, с помощью которого можно кастомизировать панель.
     */
    protected String className = "JPanel";

    /**
     * Иконка подложки для панели.
     */
    private ImageIcon bgImageIcon = null;

    /**
     * Рамка, отображаемая при активации панели.
     */
    private Border selectedBorder;
    /**
     * Рамка, отображаемая при деактивации панели.
     */
    private Border unselectedBorder;

    /**
     * Созданные копии панелей-шаблонов по имени ячейки.
     */
    private Map<String, Panel> panelCache = new HashMap<String, Panel>();

    /**
     * Возвращает копию панели вместе с копиями её дочерних виджетов.
     *
     * @return Копия панели.
     */
    @Override
    public Panel getCopy(boolean copyProperties) throws GUIException {
        Panel nCopyItem;
        nCopyItem = new Panel(getParentWidget(), getName(), className);
        ((JPanel) nCopyItem.getWidget()).setLayout(((JPanel) getWidget()).getLayout());
        for (String key : getProperties().keySet()) {
            nCopyItem.setProperty(key, getProperties().get(key));
        }
        // The "layout" property hands the copy the same manager again; a BorderLayout keeps its
        // children's slots, so the copy gets its own one with the same gaps.
        LayoutManager layout = ((JPanel) nCopyItem.getWidget()).getLayout();
        if (layout instanceof BorderLayout) {
            ((JPanel) nCopyItem.getWidget()).setLayout(new BorderLayout(((BorderLayout) layout).getHgap(), ((BorderLayout) layout).getVgap()));
        }

        for (Object key : getAddedConstrainsts().keySet()) {
            // Constraints are cast to String, so every child of a panel being copied must have a
            // String constraint or none. Child types other than those below are not copied.
            String contrainst = (String) getAddedConstrainsts().get(key);
            if (key instanceof Panel) {
                Panel buttonTemplateWidget = (Panel) key;
                // Nested panels are copied recursively. Other children get new widgets with the
                // template's properties, and their parent is this panel's parent.
                nCopyItem.addChild(buttonTemplateWidget.getCopy(copyProperties), contrainst);
            } else if (key instanceof Button) {
                Button buttonTemplateWidget = (Button) key;
                Button bCopyItem = new Button(getParentWidget(), buttonTemplateWidget.getName(), "", buttonTemplateWidget.getClassName());
                for (String wkey : buttonTemplateWidget.getProperties().keySet()) {
                    bCopyItem.setProperty(wkey, buttonTemplateWidget.getProperties().get(wkey));
                }
                nCopyItem.addChild(bCopyItem, contrainst);
            } else if (key instanceof Label) {
                Label buttonTemplateWidget = (Label) key;
                Label bCopyItem = new Label(getParentWidget(), buttonTemplateWidget.getName());
                for (String wkey : buttonTemplateWidget.getProperties().keySet()) {
                    bCopyItem.setProperty(wkey, buttonTemplateWidget.getProperties().get(wkey));
                }
                nCopyItem.addChild(bCopyItem, contrainst);
            } else if (key instanceof CheckBox) {
                CheckBox buttonTemplateWidget = (CheckBox) key;
                CheckBox bCopyItem = new CheckBox(getParentWidget(), buttonTemplateWidget.getName());
                for (String wkey : buttonTemplateWidget.getProperties().keySet()) {
                    bCopyItem.setProperty(wkey, buttonTemplateWidget.getProperties().get(wkey));
                }
                nCopyItem.addChild(bCopyItem, contrainst);
            } else if (key instanceof ComboBox) {
                ComboBox buttonTemplateWidget = (ComboBox) key;
                ComboBox bCopyItem = new ComboBox(getParentWidget(), buttonTemplateWidget.getName());
                for (String wkey : buttonTemplateWidget.getProperties().keySet()) {
                    bCopyItem.setProperty(wkey, buttonTemplateWidget.getProperties().get(wkey));
                }
                nCopyItem.addChild(bCopyItem, contrainst);
            }
        }
        return nCopyItem;
    }

    /**
     * Конструктор виджета.
     *
     * @param parent ссылка на виджет-родитель.
     * @param name имя для создаваемого виджета.
     */
    public Panel(Widget parent, String name) throws GUIException {
        super(parent, name);
        panel = new JPanel(new BorderLayout());
        addedConstrainsts = new HashMap<>();
    }

    public Panel(Widget parent, String name, String nameOfClass) throws GUIException {
        this(parent, name);
        try {
            this.className = nameOfClass;
            if (CustomClassStorage.getInstance().classMap.get(this.className) != null) {
                Class wClass = CustomClassStorage.getInstance().classMap.get(this.className);
                // The no-argument constructor is preferred, otherwise the first public one is
                // used. Calling newInstance() without arguments on a constructor that takes
                // parameters throws IllegalArgumentException, which is logged, and the default
                // JPanel stays.
                Constructor<?> currentConstr = wClass.getConstructors()[0];

                for (Constructor<?> ctor : wClass.getConstructors()) {
                    if (ctor.getParameterTypes().length == 0) {
                        currentConstr = ctor;
                        break;
                    }
                }

                // The registered class must be a Component, or this cast throws
                // ClassCastException, which is not caught here.
                panel = (Component) currentConstr.newInstance();
            }
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger("gui").error(ex, ex);
        }
    }

    /**
     * Возвращает список свойств добавленных компонентов.
     *
     * @return Список свойств добавленных компонентов.
     */
    public Map<Object, Object> getAddedConstrainsts() {
        return addedConstrainsts;
    }

    /**
     * Возвращает список шаблонов, по которым формируются компоненты по
     * ячейкам.
     *
     * @return Список шаблонов, по которым формируются компоненты по ячейкам.
     */
    public Map<String, Integer> getCellTemplatesMap() {
        return cellTemplatesMap;
    }

    /**
     * Проверяет имя виджета по списку шаблонов, по которым формируются
     * компоненты по ячейкам.
     *
     * @param keyName Имя виджета для проверки.
     * @return true - список шаблонов не пуст и имени в нём нет, иначе - false.
     */
    public boolean isCellTemplatesMapContainsKey(String keyName) {
        return cellTemplatesMap != null && !cellTemplatesMap.isEmpty() && !cellTemplatesMap.containsKey(keyName);
    }

    /**
     * Возвращает количество строк ячеистой компоновки.
     *
     * @return Количество строк ячеистой компоновки.
     */
    public int getCellRowCount() {
        return cellRowCount;
    }

    /**
     * Возвращает количество столбцов ячеистой компоновки.
     *
     * @return Количество столбцов ячеистой компоновки.
     */
    public int getCellColumnCount() {
        return cellColumnCount;
    }

    /**
     * Возвращает Swing-компонент виджета (панели).
     *
     * @return панель, т.е. JPanel или ImagePanel.
     */
    @Override
    public Component getWidget() {
        return this.getPanel();
    }

    /**
     * Возвращает Swing-компонентJPanel виджета в соответсвии с переданным
     * классом, по умолчанию JPanel.
     *
     * @return JPanel.
     */
    public JPanel getPanel() {
        if (className.equals("ImagePanel") || panel instanceof ImagePanel) {
            return (ImagePanel) panel;
        } else if (className.equals("JPanel") || panel instanceof JPanel) {
            return (JPanel) panel;
        } else {
            return new JPanel();
        }
    }

    /**
     * Добавляет к панели свой дочерний виджет.
     *
     * @param widget дочерний виджет.
     * @param constraint условие компоновки виджета на панели.
     */
    @Override
    public void addChild(Widget widget, Object constraint) throws GUIException {
        addChild(widget);
        // The constraint is keyed by the widget itself; getCopy and rebaseComponents read it back
        // from this map.
        addedConstrainsts.put(widget, constraint);

        Component component = widget.getWidget();
        // With cell templates set and no constraint, the child is recorded but not put on the
        // Swing panel. Templates only serve as sources for copies.
        if (constraint == null && (cellTemplatesMap != null && cellTemplatesMap.size() > 0)) {
            return;
        }

        if (constraint == null) {
            // A TableLayout needs a cell constraint, so a child without one is recorded but not
            // shown.
            if (this.getPanel().getLayout() instanceof TableLayout) {
                return;
            }
            constraint = BorderLayout.CENTER;
            // The default is recorded too, so rebaseComponents and getCopy see the same constraint
            // that was used here.
            addedConstrainsts.put(widget, constraint);
        }
        getPanel().add(component, constraint);
    }

    /**
     * Устанавливает свойство панели.
     *
     * @param name имя свойства.
     * @param value значение свойства.
     */
    @Override
    public void setProperty(String name, Object value) throws GUIException {
        this.properties.put(name, value);
        if (name != null) {
            switch (name) {
                case "celltemplate":
                    //Шаблон, по которому формируются компоненты по ячейкам.
                    //Строка содержит имя одного виджета-шаблона.
                    String tempsStr = (String) value;
                    // This replaces any earlier template map with a single template whose count is
                    // 0, meaning it fills all cells.
                    cellTemplatesMap = new HashMap<>();
                    cellTemplatesMap.put(tempsStr, 0);
                    break;
                case "celltemplates":
                    //Шаблоны, по которым формируются компоненты по ячейкам.
                    //Строка должна быть вида templateName:count;templateName:count
                    tempsStr = (String) value;
                    if (tempsStr != null && !tempsStr.isEmpty()) {
                        String[] temps = tempsStr.split(";");
                        if (temps.length > 0) {
                            cellTemplatesMap = new HashMap<>();
                            for (String temp : temps) {
                                int index = temp.indexOf(":");
                                // Each entry must contain a colon: without one, indexOf gives -1
                                // and substring throws. "a:2;b:" yields {a=2, b=0}. An empty name,
                                // as in ":3", is skipped, and a repeated name keeps its last
                                // count.
                                String key = temp.substring(0, index);
                                String v = temp.substring(index + 1);
                                if (!key.isEmpty()) {
                                    if (v.isEmpty()) {
                                        cellTemplatesMap.put(key, 0);
                                    } else {
                                        cellTemplatesMap.put(key, Integer.parseInt(v));
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "cellRowCount":
                    cellRowCount = (Integer) value;
                    break;
                case "cellColumnCount":
                    cellColumnCount = (Integer) value;
                    break;
                case "border":
                    getPanel().setBorder((Border) value);
                    // Kept so that setFocused(false) can restore this border.
                    unselectedBorder = (Border) value;
                    break;
                case "clickborder":
                    selectedBorder = (Border) value;
                    break;
                case "opaque":
                    // true - панель закрашивает свой фон, false - панель прозрачна.
                    ((JPanel) panel).setOpaque((boolean) value);
                    break;
                case "size":
                    getPanel().setSize((Dimension) value);

                    if (getPanel() instanceof ImagePanel) {
                        ImagePanel ip = (ImagePanel) getPanel();
                        // Shrinking uses the actual size when both sides are positive, otherwise
                        // the preferred size.
                        if (getPanel().getSize() != null & getPanel().getSize().height > 0 && getPanel().getSize().width > 0) {
                            resizeImagePanel(ip, getPanel().getSize());
                        } else if (getPanel().getPreferredSize() != null & getPanel().getPreferredSize().height > 0 && getPanel().getPreferredSize().width > 0) {
                            resizeImagePanel(ip, getPanel().getPreferredSize());
                        }
                    }
                    break;
                case "prefsize":
                    getPanel().setPreferredSize((Dimension) value);

                    if (getPanel() instanceof ImagePanel) {
                        ImagePanel ip = (ImagePanel) getPanel();
                        resizeImagePanel(ip, getPanel().getPreferredSize());
                    }
                    break;
                case "icon":
                    this.bgImageIcon = ImageIconFactory.getIcon((String) value);
                    if (bgImageIcon != null) {
                        updateBGImageSize();
                    }
                    break;
                case "background":
                    // A color known to XMLGuiConfig takes precedence; otherwise the value must be
                    // a String for ColorFactory.
                    if (XMLGuiConfig.getColor(value) != null) {
                        panel.setBackground(XMLGuiConfig.getColor(value));
                    } else {
                        panel.setBackground(ColorFactory.getColor((String) value));
                    }
                    break;
                case "HGap":
                    this.HGap = Scaler.x((int) value);
                    break;
                case "VGap":
                    this.VGap = Scaler.y((int) value);
                    break;
                case "spacing":
                    int border = (int) value;
                    // Replaces any border set through "border". unselectedBorder keeps that
                    // earlier value, so setFocused restores it.
                    getPanel().setBorder(BorderFactory.createEmptyBorder(Scaler.y(border), Scaler.x(border), Scaler.y(border), Scaler.x(border)));
                    break;
                default:
                    super.setProperty(name, value);
                    break;
            }

            if (name.equals("layout")) {
                getPanel().repaint();
            }
        }
    }

    /**
     * Изменяет размеры графической подложки, т.е. иконки на панели.
     *
     * @param panel панель для изменения размеров c подложкой.
     * @param nSize размеры панели.
     */
    public static void resizeImagePanel(ImagePanel panel, Dimension nSize) {
        if (nSize != null) {
            // The image is only scaled when it exceeds the target height or width and the target
            // height is positive. The width step compares the original image's width, not the
            // height-scaled one.
            if (panel.getImage() != null && (panel.getImage().getHeight(null) > nSize.getHeight() || panel.getImage().getWidth(null) > nSize.width)) {
                if (nSize.height > 0) {
                    // The panel is hidden while the image is swapped.
                    panel.setVisible(false);
                    Image newimg = panel.getImage().getScaledInstance(-1, nSize.height, Image.SCALE_DEFAULT);
                    if (panel.getImage().getWidth(null) > nSize.width && nSize.width > 0) {
                        newimg = newimg.getScaledInstance(nSize.width, -1, Image.SCALE_DEFAULT);
                    }
                    panel.setImage(newimg, false);
                    panel.setVisible(true);
                }
            }
        }
    }

    /**
     * Переразмещает дочерние компоненты на панели в соответсвии с их
     * параметрами; виджет, привязанный к скрытому компоненту, занимает его
     * место.
     */
    public void rebaseComponents() {
        if (getPanel().getComponents().length > 0) {
            Map<Widget, Object> wConstrMap = new HashMap<>();
            for (Object o : this.children) {
                Widget wItem = (Widget) o;
                wConstrMap.put(wItem, addedConstrainsts.get(wItem));
                // A child bound to a hidden sibling takes over that sibling's constraint and so
                // its place.
                if (wItem.getConstraintByComponent() != null && !wItem.getConstraintByComponent().isEmpty()) {
                    Widget widget = this.getChildWidgetByName(wItem.getConstraintByComponent());
                    if (widget != null && widget.getWidget() != null && !widget.getWidget().isVisible()) {
                        Object obj = addedConstrainsts.get(widget);
                        if (obj != null) {
                            wConstrMap.put(wItem, obj);
                        }
                    }
                }
            }

            getPanel().removeAll();
            for (Object o : wConstrMap.keySet()) {
                Widget wItem = (Widget) o;
                // Children without a constraint, such as cell templates, are not re-added. The
                // order of re-adding follows the HashMap.
                if (wConstrMap.get(wItem) != null) {
                    getPanel().add(wItem.getWidget(), wConstrMap.get(wItem));
                }
            }
        }
        updateBGImageSize();
    }

    /**
     * Обновляет размеры подложки и заново проверяет компоновку виджета.
     */
    public void recreateLayout() throws GUIException {
        updateBGImageSize();
        revalidate();
    }

    /**
     * Удаляет дочерний виджет и его компонент с панели.
     *
     * @param widget дочерний виджет для удаления.
     */
    @Override
    public void removeChildWidget(Widget widget) throws GUIException {
        // The constraint and the Swing component are removed before the widget is detached.
        addedConstrainsts.remove(widget);
        getPanel().remove(widget.getWidget());
        super.removeChildWidget(widget);
    }

    /**
     * Устанавливает новые размеры заданной графической подложки.
     */
    public void updateBGImageSize() {
        Dimension currentSize = getPanel().getSize();
        // When the panel has not been laid out yet, its preferred size is used instead.
        if (getPanel().getSize() == null || getPanel().getSize().height < 1 || getPanel().getSize().width < 1) {
            currentSize = getPanel().getPreferredSize();
        }

        Dimension pSize = getPanel().getSize();
        Dimension prefSize = getPanel().getPreferredSize();

        Dimension maxSize = getPanel().getMaximumSize();

        if (bgImageIcon != null) {
            Image bg = bgImageIcon.getImage();

            if (currentSize.height > 0 && currentSize.width > 0) {
                if (currentSize.height < bgImageIcon.getIconHeight()) {
                    // A background taller than the panel is scaled to the panel height, with its
                    // width run through Scaler.x.
                    bg = bgImageIcon.getImage().getScaledInstance(Scaler.x(bgImageIcon.getImage().getWidth(null)), currentSize.height, Image.SCALE_AREA_AVERAGING);
                }
            }

            if (bg.getWidth(null) > currentSize.width && currentSize.width > 0) {
                bg = bg.getScaledInstance(currentSize.width, -1, Image.SCALE_DEFAULT);
            }
            if (bg != null) {
                ((ImagePanel) getPanel()).setImage(bg, false);

                // The sizes captured before setImage are put back, so setting the image leaves the
                // panel's size, preferred size and maximum size as they were.
                getPanel().setSize(pSize);
                getPanel().setPreferredSize(prefSize);
                getPanel().setMaximumSize(maxSize);
            }
        }
    }

    /**
     * Обновляет компоновку панели по ячейкам.
     */
    public void updateLayout(Integer componentCount, boolean isVerticalFilling) throws GUIException {
        updateBGImageSize();
        ArrayList childrens = new ArrayList(this.children);
        // The panel is hidden while cells are rebuilt and shown again on both the early return and
        // the normal exit.
        getPanel().setVisible(false);
        //Все вставленные раньше компоненты по шаблонам удаляются со страницы.
        for (Object o : childrens) {
            Object child = o;
            if (child instanceof Widget) {
                Widget widgetChild = (Widget) child;
                // Every child whose name is not a template key is removed, including the copies
                // from the previous pass. The template widgets themselves stay.
                if (this.isCellTemplatesMapContainsKey(widgetChild.getName())) {
                    removeChildWidget(widgetChild);
                }
            }
        }

        int rowCount = cellRowCount, columnCount = cellColumnCount;
        if (componentCount != null) {
            if (isVerticalFilling) {
                // Vertical filling spreads the count over the configured column count. With
                // cellColumnCount 3 and componentCount 7, rowCount = ceil(7/3) = 3 and columnCount
                // = min(7, 3) = 3. cellColumnCount must be non-zero here.
                rowCount = (int) Math.ceil(componentCount / (double) cellColumnCount);
                columnCount = Math.min(componentCount, cellColumnCount);
            } else {
                // Horizontal filling does the same across cellRowCount. With cellRowCount 4 and
                // componentCount 6, columnCount = ceil(6/4) = 2 and rowCount = min(6, 4) = 4.
                // cellRowCount must be non-zero.
                columnCount = (int) Math.ceil(componentCount / (double) cellRowCount);
                rowCount = Math.min(componentCount, cellRowCount);
            }

            // A zero count becomes one row or column. The result is also never allowed above
            // the configured grid size.
            if (rowCount == 0) {
                rowCount = 1;
            } else if (rowCount > cellRowCount) {
                rowCount = cellRowCount;
            }

            if (columnCount == 0) {
                columnCount = 1;
            } else if (columnCount > cellColumnCount) {
                columnCount = cellColumnCount;
            }
        }

        if (cellTemplatesMap != null && !cellTemplatesMap.isEmpty()) {
            if (rowCount > 0 && columnCount > 0) {
                // The grid alternates cells and gaps, so n columns need 2n-1 entries. For 3
                // columns: PREFERRED, HGap, PREFERRED, HGap, PREFERRED. Heights follow the same
                // pattern with VGap.
                double[] widths = new double[(columnCount << 1) - 1];
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = i % 2 == 1 ? HGap : TableLayout.PREFERRED;
                }

                double[] heights = new double[(rowCount << 1) - 1];
                for (int i = 0; i < heights.length; i++) {
                    heights[i] = i % 2 == 1 ? VGap : TableLayout.PREFERRED;
                }
                TableLayout tl = new TableLayout(widths, heights);
                ((JPanel) getWidget()).setLayout(tl);

                int i = 0, j = 0;
                Widget templateWidget;
                int count;

                // The row and column counters carry over from one template to the next, so a later
                // template continues in the cells after an earlier one. HashMap order decides
                // which template goes first.
                for (String cellTemplate : cellTemplatesMap.keySet()) {
                    count = cellTemplatesMap.get(cellTemplate);
                    // A count of 0 means the template may fill every cell of the grid.
                    if (count == 0) {
                        count = rowCount * columnCount;
                    }
                    templateWidget = this.getChildWidgetByName(cellTemplate);
                    for (int index = 0; index < count; index++) {
                        // The column index is checked before each placement. A failed placement
                        // still advances j, so the cell stays empty.
                        if (j >= columnCount) {
                            i++;
                            j = 0;
                            if (i >= rowCount) {
                                // Все ячейки заполнены.
                                getPanel().setVisible(true);
                                return;
                            }
                        }
                        try {
                            if (templateWidget instanceof Panel) {
                                Panel panelTemplateWidget = (Panel) templateWidget;
                                // Copies are cached by this name, so a repeated updateLayout
                                // re-adds the same panel copies instead of copying the template
                                // again. Button copies are always created anew.
                                String panelName = cellTemplate + j + i;
                                Panel nCopyItem = panelCache.get(panelName);
                                if (nCopyItem == null) {
                                    nCopyItem = panelTemplateWidget.getCopy(true);
                                    nCopyItem.setName(panelName);
                                    panelCache.put(panelName, nCopyItem);
                                }

                                // Cells sit at even indices, between the gap columns and rows. For
                                // j=1, i=2 the constraint is "2,4".
                                this.addChild(nCopyItem, (j << 1) + "," + (i << 1));

                            } else if (templateWidget instanceof Button) {
                                Button buttonTemplateWidget = (Button) templateWidget;
                                Button nCopyItem = new Button(this, cellTemplate + j + i, "", buttonTemplateWidget.getClassName());
                                for (String key : buttonTemplateWidget.getProperties().keySet()) {
                                    nCopyItem.setProperty(key, buttonTemplateWidget.getProperties().get(key));
                                }
                                this.addChild(nCopyItem, (j << 1) + "," + (i << 1));
                            }
                        } catch (Exception ex) {
                            Logger.getLogger("gui").warn(ex, ex);
                        }
                        j++;
                    }
                }
            }
        }
        getPanel().setVisible(true);
    }

    /**
     * Обновляет компоновку панели по ячейкам.
     */
    public void updateLayout() throws GUIException {
        // With no count, the grid is exactly cellRowCount by cellColumnCount. If either is 0, no
        // table is built.
        updateLayout(null, true);
    }

    /**
     * Устанавливает иконку для подложки панели.
     *
     * @param bgImageIcon Новая иконка подложки.
     */
    public void setBgImageIcon(ImageIcon bgImageIcon) {
        this.bgImageIcon = bgImageIcon;
        if (bgImageIcon != null) {
            updateBGImageSize();
        }
    }

    public void setFocused(boolean flag) {
        if (flag && (selectedBorder != null)) {
            getPanel().setBorder(selectedBorder);
        } else {
            // Without a click border, or when unfocused, the plain border returns. That border is
            // null if "border" was never set.
            getPanel().setBorder(unselectedBorder);
        }
        getPanel().revalidate();
    }

    /**
     * Возвращает список "нешаблонных" дочерних виджетов панели.
     *
     * @return Список дочерних виджетов.
     */
    public ArrayList<Widget> getRealChildWidgets() {
        ArrayList<Widget> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            Widget w = getChild(i);
            // With no template map set, the result is empty. Otherwise copies made from templates
            // are included, since their names are not template keys.
            if (cellTemplatesMap != null && !cellTemplatesMap.keySet().contains(w.getName())) {
                result.add(w);
            }
        }
        return result;
    }

    /**
     * Ищет дочерний виджет панели по имени.
     *
     * @param widgetName Имя виджета для поиска.
     * @param parent Виджет, из которого виджет-панель вызывается для
     * редактирования.
     * @return Виджет-панель, найденный по имейни.
     */
    public static Panel findOptionWidgetInParent(String widgetName, Widget parent) {
        Widget widget = Widget.findOptionWidgetInParent(widgetName, parent);
        if (widget != null) {
            // Throws ClassCastException when the widget found under this name is not a Panel.
            return (Panel) widget;
        }
        return null;
    }

    /**
     * Ищет дочерний Swing-компонент JPanel по имени.
     *
     * @param widgetName Имя панели для поиска.
     * @param parent Виджет, из которого виджет-панель вызывается для
     * редактирования.
     * @return Swing-компонент JPanel, найденная по имейни.
     */
    public static JPanel findOptionComponentInParent(String widgetName, Widget parent) {
        Panel widget = Panel.findOptionWidgetInParent(widgetName, parent);
        if (widget != null) {
            return (JPanel) widget.getWidget();
        }
        return null;
    }
}
