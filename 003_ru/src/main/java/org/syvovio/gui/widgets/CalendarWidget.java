/*
 * Shows one month as a Swing calendar grid. reLoadCalendarData lays out the month's days as weeks
 * of DayItem cells keyed by weekday, and initModelFromData turns those weeks into a
 * TableDataModel. setTableDataModel then wires that model through an adapter and a TableSorter
 * into a JTable, which sits inside the scroll pane returned by getWidget. Each day cell is drawn
 * by a freshly built Panel and Label, styled from property maps that setProperty fills, chosen by
 * the day's type and whether it is selected. getSelectedValue maps the selected cell back to its
 * date through the same week list. The processEvents flag stops change events raised by the
 * widget's own writes from starting another reload.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.model.ModelChangeListener;
import org.syvovio.gui.model.TableChangeEvent;
import org.syvovio.gui.model.TableDataModel;
import org.syvovio.gui.model.TableRow;
import org.syvovio.gui.table.TableSorter;
import org.syvovio.gui.util.ColorFactory;

import ru.torteza.gui.utils.Scaler;

/**
 * The JTable is what getRealWidget returns, while containers receive the scroll pane; the month
 * must be built with reLoadCalendarData before getSelectedValue can read daysSet.
 */
public class CalendarWidget extends Widget {

    private JTable table = null;
    private JScrollPane scrollPane = null;
    /**
     * Sits between the adapter and the table, so table row indices go through getRowForSortedRow
     * before they reach tableDataModel.
     */
    private TableSorter sorter = null;
    private TableDataModel tableDataModel = null;
    /**
     * While false, modelChanged ignores every event; reload and the adapter's dispatch set it
     * false around their own writes and restore it in a finally block.
     */
    private boolean processEvents = true;
    /**
     * The six day types that a "row-label-all-" or "row-selected-label-all-" property is copied
     * into.
     */
    private ArrayList<String> dayTypeKeys = null;
    /**
     * Columns run Monday to Sunday, but the keys are Calendar.DAY_OF_WEEK numbers as strings, so
     * "2" is Monday and "1" is Sunday; the same keys index week maps, header properties and model
     * values.
     */
    private ArrayList<String> columnKeys = null;
    /**
     * Parallel to columnKeys by index; holds the header text and, in initModelFromData, the key or
     * "#...#" template used to pick each cell's value.
     */
    private ArrayList<String> columnLabels = null;
    /**
     * Entries up to 1 are fractions of the table width, larger ones absolute widths; see
     * relaodWidths.
     */
    private ArrayList<Double> columnSizes = null;
    private Class[] columnClasses = null;
    /**
     * Keyed by column key or "all"; HeaderRenderer falls back to "all" when a column's map is
     * missing or empty.
     */
    private Map<String, Map<String, Object>> headerProperties = new HashMap<String, Map<String, Object>>();
    /**
     * Keyed by a DayItem type such as "dayoff", or by "all", mapping Label property names to
     * values for day cells drawn unselected.
     */
    private Map<String, Map<String, Object>> cellProperties = new HashMap<String, Map<String, Object>>();
    /**
     * Same layout as cellProperties, used when a day cell is drawn as selected.
     */
    private Map<String, Map<String, Object>> cellSelectedProperties = new HashMap<String, Map<String, Object>>();
    /**
     * Passed through createBorderForRowColumn for each header cell, so only the outer columns keep
     * the side edges.
     */
    private Border headerBorder = null;
    /**
     * Calendar cursor shared by setSelectedDate and reLoadCalendarData; the constructor sets weeks
     * to start on Monday.
     */
    private Calendar c;
    /**
     * Pattern "d" prints the day of month without a leading zero, e.g. 5 rather than 05.
     */
    private SimpleDateFormat dayFormat;
    /**
     * One LinkedHashMap per displayed week, from weekday key to DayItem, with entries inserted in
     * Monday-to-Sunday order so a value's position in the map equals its table column.
     */
    private LinkedHashSet<LinkedHashMap<String, Object>> daysSet;
    private Color gridColor = null;
    /**
     * maxDate and minDate are inclusive bounds compared with the full time of day; null leaves
     * that side open.
     */
    private Date maxDate;
    private Date minDate;
    /**
     * Drawn with the selected style only while firstLoad is true and no enabled day cell is
     * selected.
     */
    private Date selectedDate;
    private Locale currentLocale;
    /**
     * Gaps in pixels, split in half between neighbouring cells by getRenderer; the outer edges of
     * the grid get none.
     */
    private int cellGapY = 0;
    private int cellGapX = 0;
    private boolean firstLoad = true;
    
    /**
     * Passing false ends the selectedDate highlight in getCellRenderer; it does not change the
     * table selection.
     */
    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }
    /**
     * Day Item inner class
     */
    private class DayItem {

        /**
         * createEmptyDay gives padding cells the day-off or common type and marks them with
         * isEmpty instead, so in this file this key serves only as a styling slot in dayTypeKeys.
         */
        static final String DAY_EMPTY = "empty";
        /**
         * Выходной день
         * */
        static final String DAY_OFF = "dayoff";
        /**
         * Обычный день
         * */
        static final String DAY_COMMON = "daycommon";
        /**
         * Не активный день
         * */
        static final String DAY_UN_ACTIVE = "dayunactive";
        /**
         * Текущий день
         * */
        static final String DAY_CURRENT = "daycurrent";
        /**
         * Выбранный день
         * */
        static final String DAY_SELECTED = "dayselected";
        /**
         * True for padding cells before the first and after the last day of the month; such cells
         * have a null date and show no number.
         */
        public boolean isEmpty;
        public Date date;
        /**
         * False when the date lies outside minDate..maxDate; getSelectedValue returns null for
         * disabled and empty cells, and a click on them never gives them the selected style.
         */
        boolean isEnabled;
        /**
         * Decides which map in cellProperties or cellSelectedProperties styles the cell when it is
         * rendered.
         */
        String dateType = DAY_COMMON;

        /**
         * Defaults are an enabled common day dated now; reLoadCalendarData and createEmptyDay
         * overwrite these fields.
         */
        DayItem() {
            isEnabled = true;
            date = new Date();
        }

        /**
         * Returns the day number through the shared dayFormat, or an empty string for a padding
         * cell whose date is null; the result also names the renderer's Panel and Label.
         */
        String getDay() {
            if (dayFormat != null && date != null) {
                return dayFormat.format(date);
            }
            return "";
        }
    }

    /**
     * Builds a padding cell for the given weekday key; keys "1" (Sunday) and "7" (Saturday) get
     * the day-off type so empty weekend cells can be styled like weekend days, and isEnabled stays
     * true from the constructor, so only isEmpty excludes the cell.
     */
    private DayItem createEmptyDay(String weekDayName) {
        DayItem day = new DayItem();
        day.isEmpty = true;
        day.date = null;
        if (weekDayName.equals("1") || weekDayName.equals("7")) {
            day.dateType = DayItem.DAY_OFF;
        } else {
            day.dateType = DayItem.DAY_COMMON;
        }
        return day;
    }

    /**
     * The initial labels equal the keys, so initModelFromData can find each cell in a week map by
     * its label; reLoadCalendarData replaces the labels with weekday names only when a locale is
     * set.
     */
    private void loadBaseCalendarData() {
        columnLabels = new ArrayList<String>();
        columnLabels.add("2");
        columnLabels.add("3");
        columnLabels.add("4");
        columnLabels.add("5");
        columnLabels.add("6");
        columnLabels.add("7");
        columnLabels.add("1");
        columnKeys = new ArrayList<String>();
        columnKeys.add("2");
        columnKeys.add("3");
        columnKeys.add("4");
        columnKeys.add("5");
        columnKeys.add("6");
        columnKeys.add("7");
        columnKeys.add("1");
    }

    /**
     * Rebuilds daysSet for the month that contains date and hands it to initModelFromData, logging
     * rather than throwing any exception. Each week is a map of seven cells, days outside the
     * month are padding, and a month spans four to six weeks, e.g. 28 days starting on Monday fill
     * exactly four.
     */
    public void reLoadCalendarData(Date date) {
        try {
            // c is set to a Monday and stepped one day at a time, so the seven long names run
            // Monday to Sunday in column order; initModelFromData then no longer finds cells by
            // label and falls back to the raw week maps.
            if (currentLocale != null) {
                columnLabels.clear();
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                for (int i = 0; i < 7; i++) {
                    columnLabels.add(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale));
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }

            }
            // Every generated day keeps the time of day of date, which matters because isInInerval
            // compares full Date values.
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, 1);
            // Определяем день недели, с которого месяц начинается. 
            // 1 - воскресенье, 7 - суббота. Приведем к виду пн - 0, вс - 6
            int firstDayNumber = c.get(Calendar.DAY_OF_WEEK) - 2;
            // Converts Calendar's Sunday-first numbering to a Monday-first offset: Monday gives 0,
            // Saturday 5, and Sunday's -1 wraps to 6.
            if (firstDayNumber < 0) {
                firstDayNumber = 6;
            }
            // Counts the days of the month already placed.
            int cnt = 0;
            int countDaysMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            c.set(Calendar.DAY_OF_MONTH, 1);
            daysSet = new LinkedHashSet<LinkedHashMap<String, Object>>();
            /*выравниваем недели*/
            LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>();
            // 42 slots are six weeks, enough for the worst case, in which a 31-day month starting
            // on Sunday uses slots 6 to 36; slots before firstDayNumber are skipped, and their
            // padding cells are created when the first day is placed.
            for (int i = 0; i < 42; i++) {
                if (i >= firstDayNumber && cnt < countDaysMonth) {
                    DayItem dayItem = new DayItem();
                    dayItem.isEnabled = isInInerval(c.getTime());
                    dayItem.date = c.getTime();
                    // Enabled days take the weekend type for Sunday (1) and Saturday (7); days
                    // outside the bounds become "dayunactive".
                    if (dayItem.isEnabled) {
                        // Определяем день недели. 
                        // 1 - воскресенье, 7 - суббота. 
                        if (c.get(Calendar.DAY_OF_WEEK) == 1 || c.get(Calendar.DAY_OF_WEEK) == 7) {
                            dayItem.dateType = DayItem.DAY_OFF;
                        } else {
                            dayItem.dateType = DayItem.DAY_COMMON;
                        }
                    } else {
                        dayItem.dateType = DayItem.DAY_UN_ACTIVE;
                    }
                    // текущий день помечаем
                    c = Calendar.getInstance();
                    c.setTime(dayItem.date);
                    int yearDayItem = c.get(Calendar.YEAR);
                    int monthDayItem = c.get(Calendar.MONTH);
                    int dayDayItem = c.get(Calendar.DAY_OF_MONTH);
                    // Получаем текущий день
                    Date now = new Date();
                    c.setTime(now);
                    int yearDay = c.get(Calendar.YEAR);
                    int monthDay = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // Если день текущий, помечаем его
                    if (dayDayItem == day && monthDayItem == monthDay && yearDayItem == yearDay) {
                        // The current-day type overrides both the weekend type and the inactive
                        // type, so today is styled as current even outside minDate..maxDate.
                        dayItem.dateType = DayItem.DAY_CURRENT;
                    }
                    // вычисляем день недели
                    c = Calendar.getInstance();
                    c.setTime(dayItem.date);
                    String day_week = (c.get(Calendar.DAY_OF_WEEK)) + "";
                    // For the month's first day, padding fills every column before its weekday;
                    // e.g. a Wednesday ("4") start adds empty cells under "2" and "3".
                    if (daysSet.isEmpty() && valueMap.isEmpty()) {
                        for(int ci = 0; ci < 7 && !day_week.equals(columnKeys.get(ci)); ci++) {
                            valueMap.put(columnKeys.get(ci), createEmptyDay(columnKeys.get(ci)));
                        }
                    } else {
                        // On the last day, empty cells are added from the week's current position
                        // through Sunday, including the last day's own key, which the put below
                        // then overwrites; a LinkedHashMap keeps the original position on
                        // overwrite, so a Wednesday last day with Monday and Tuesday present fills
                        // "4" to "1" and then replaces "4".
                        if(cnt + 1 >= countDaysMonth && valueMap.size()<7) {
                            for(int ci = valueMap.size(); ci < 7; ci++) {
                                valueMap.put(columnKeys.get(ci), createEmptyDay(columnKeys.get(ci)));
                            }                            
                        }
                    }
                    valueMap.put(day_week, dayItem);
                    // Seven entries close a week; every Sunday and the padded last day reach this
                    // size.
                    if (valueMap.size() > 6) {
                        daysSet.add(valueMap);
                        valueMap = new LinkedHashMap<String, Object>();
                    }
                    cnt++;
                    // c is advanced only while days remain, so it ends on the last day of the
                    // month.
                    if (cnt < countDaysMonth) {
                        c.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }

            // daysSet is kept after the model is built, because getSelectedValue reads cells from
            // it, not from the table model.
            initModelFromData(daysSet);
        } catch (Exception ex) {
            Logger.getLogger("gui").error("loadFont: ex: " + ex.getMessage());
        }
    }

    /**
     * Returns false before minDate and, when a maxDate is set, true only up to and including it.
     * The comparison includes the time of day, so a date passed at 09:00 disables that day when
     * minDate is 12:00 of the same day.
     */
    private boolean isInInerval(Date d) {
        if (minDate != null && d.compareTo(minDate) < 0) {
            return false;
        }
        if (maxDate != null && d.compareTo(maxDate) <= 0) {
            return true;
        } else if (maxDate != null) {
            return false;
        }
        return true;
    }

    /**
     * Builds the cell widget for one day: a non-opaque Panel holding a Label with the day number,
     * bound to a MapDataModel whose "value" entry is the DayItem. The properties are applied to
     * the Label after its text, so a "text" entry overrides the day number. Errors are logged and
     * the partly built panel, or null, is returned.
     */
    public Widget getRenderer(DayItem value,
            boolean is_selected,
            TableRow row,
            int rowIndex, int column_index, Map<String, Object> properties) throws GUIException {
        Panel panel = null;
        try {
            MapDataModel mDataModel = null;
            mDataModel = new MapDataModel();
            mDataModel.setValue("value", value);

            panel = new Panel(this, value.getDay());
            Label textField = new Label(panel, value.getDay() + "label");
            textField.setProperty("text", value.getDay());

            // Puts a one-pixel line under every row except the last, and only when grid-color was
            // set.
            if (getRealWidget() != null && gridColor != null) {
                JTable jtable = (JTable) getRealWidget();
                if (jtable.getRowCount() - 1 != rowIndex) {
                    ((JPanel) panel.getWidget()).setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, gridColor));
                } else {
                    ((JPanel) panel.getWidget()).setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, gridColor));
                }
            }

            int top = 0;
            int left = 0;
            int bottom = 0;
            int right = 0;

            // With cellGapX 10 the first column gets left 0 and right 5, inner columns 5 and 5,
            // and the last column 5 and 0, so each gap between two cells totals 10; an odd gap
            // loses one pixel to integer division.
            if (column_index != 0) {
                left = cellGapX / 2;
            }
            if (column_index != table.getColumnCount() - 1) {
                right = cellGapX / 2;
            }
            if (rowIndex != 0) {
                top = cellGapY / 2;
            }
            if (rowIndex != table.getRowCount() - 1) {
                bottom = cellGapY / 2;
            }

            panel.setProperty("border", BorderFactory.createEmptyBorder(top, left, bottom, right));
            textField.finalizeConstruction();

            if (properties != null) {
                for (String key : properties.keySet()) {
                    textField.setProperty(key, properties.get(key));
                }
            }

            panel.setProperty("opaque", Boolean.FALSE);
            panel.addChild(textField, null);

            panel.recursiveSetDataModel(mDataModel);
        } catch (Exception ex) {
            Logger.getLogger("gui").warn(ex, ex);
        }
        return panel;
    }

    /**
     * Lets a prebuilt Widget act as a Swing cell renderer; getCellRenderer makes a new one for
     * each call, so cells never share a component.
     */
    private class CustomCellRenderer implements TableCellRenderer
    {
        private Widget widget;

        public CustomCellRenderer(Widget pWidget)
        {
            widget = pWidget;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column)
        {
            // A JLabel component is centred, gets a bottom grid line only on the last row, and
            // takes value as its text, so value must then be a String; any exception here is
            // rethrown as RuntimeException.
            try {
                Component component = widget.getRealWidget();
                if(component instanceof JLabel) {
                    JLabel label = (JLabel)component;
                    label.setHorizontalAlignment(JLabel.CENTER);
                    if (gridColor != null) {
                        if (table.getRowCount() - 1 == row) {
                            label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, gridColor));
                        } else {
                            label.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, gridColor));
                        }
                    }
                    label.setText((String)value);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return widget.getRealWidget();
        }
    }    
    
    /**
     * Presents a TableDataModel as a Swing TableModel by translating column indices through
     * columnKeys, and forwards the model's change events to Swing listeners; it registers itself
     * with the model on construction.
     */
    private class CalendarDataModelAdapter implements TableModel, ModelChangeListener {

        private TableDataModel model;
        private ArrayList<TableModelListener> listeners;

        public CalendarDataModelAdapter(TableDataModel pModel) {
            model = pModel;
            model.addModelChangeListener(this);
            listeners = new ArrayList<TableModelListener>();
        }

        @Override
        public int getColumnCount() {
            return columnKeys.size();
        }

        @Override
        public int getRowCount() {
            return model.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return model.getValue(row, columnKeys.get(column));
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            try {
                model.setValue(row, columnKeys.get(column), value);
            } catch (GUIException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return model.isEditable(row, columnKeys.get(column));
        }

        /**
         * columnClasses is indexed by column when set; otherwise every column reports Object.
         */
        @Override
        public Class getColumnClass(int column) {
            if(columnClasses!=null) 
                return columnClasses[column];
            else
                return Object.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnLabels.get(column);
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

        /**
         * The model must send TableChangeEvents, since the cast fails otherwise, and a key that is
         * not a column gives index -1, which TableModelEvent treats as all columns. processEvents
         * is false while listeners run, so the widget's own modelChanged ignores what they
         * trigger, and it is restored even if a listener throws.
         */
        @Override
        public void modelChanged(ModelChangeEvent e) 
        {
            TableChangeEvent tce = (TableChangeEvent)e;
            TableModelEvent event = new TableModelEvent(this, tce.getFirstIndex(), tce.getLastIndex(), columnKeys.indexOf(tce.getKey()), tce.getType());

            try {
                processEvents = false;
                for(TableModelListener listener : listeners ) {
                    TableModelListener target = listener;
                    target.tableChanged(event);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                processEvents = true;
            }
            table.repaint();
        }
    }
         
    /**
     * Keeps the left edge only on the first column and the right edge only on the last, while
     * inner columns keep top and bottom only, so no side edges appear between header cells. E.g.
     * matte insets 1,2,1,2 give 1,2,1,0 for column 0, 1,0,1,0 for inner columns and 1,0,1,2 for
     * the last; with a single column only the left edge survives. Borders other than matte or
     * empty are returned unchanged.
     */
    private Border createBorderForRowColumn(int column, Border oldBorder) {
        if(oldBorder instanceof MatteBorder) {
            MatteBorder mBorder = (MatteBorder)oldBorder;
            if(column == 0) {                  
                return BorderFactory.createMatteBorder(mBorder.getBorderInsets().top, 
                                                        mBorder.getBorderInsets().left, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        0, 
                                                        mBorder.getMatteColor());
            } else if (column != table.getColumnCount() - 1) {                    
                return BorderFactory.createMatteBorder(mBorder.getBorderInsets().top, 
                                                        0, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        0, 
                                                        mBorder.getMatteColor());
            } else {
                return BorderFactory.createMatteBorder(mBorder.getBorderInsets().top, 
                                                        0, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        mBorder.getBorderInsets().right, 
                                                        mBorder.getMatteColor());
            }
        }
        else if(oldBorder instanceof EmptyBorder) {
            EmptyBorder mBorder = (EmptyBorder)oldBorder;
            if(column == 0) {                  
                return BorderFactory.createEmptyBorder(mBorder.getBorderInsets().top, 
                                                        mBorder.getBorderInsets().left, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        0);
            } else if (column != table.getColumnCount() - 1) {                    
                return BorderFactory.createEmptyBorder(mBorder.getBorderInsets().top, 
                                                        0, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        0);
            } else {
                return BorderFactory.createEmptyBorder(mBorder.getBorderInsets().top, 
                                                        0, 
                                                        mBorder.getBorderInsets().bottom, 
                                                        mBorder.getBorderInsets().right);
            }
        } else {
            return oldBorder;
        }
    }
    
    /**
     * Builds a new transparent Panel and Label on each call, styled from headerProperties for the
     * column key with "all" as the fallback. The view column is used directly with columnKeys,
     * which holds because header reordering is disabled.
     */
    private class HeaderRenderer extends JComponent implements TableCellRenderer 
    {
        CalendarWidget cTable;
        
        public HeaderRenderer(CalendarWidget cTable) {
            this.cTable = cTable;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            try {
                String key = columnKeys.get(col);
                Map<String, Object> rowProperties = headerProperties.get(key);
                if (rowProperties == null || rowProperties.isEmpty()) {
                    rowProperties = headerProperties.get("all");
                }
                Panel panel = new Panel(cTable, key);
                Label label = new Label(panel, key);
                if (rowProperties != null) {
                    for (String rkey : rowProperties.keySet()) {
                        label.setProperty(rkey, rowProperties.get(rkey));
                    }
                }
                // The text is set after the styling properties, so the column label wins over any
                // "text" property.
                label.setProperty("text", value);
                if (headerBorder != null) {
                    Border nBorder = createBorderForRowColumn(col, headerBorder);
                    panel.setProperty("border", nBorder);
                }
                panel.setProperty("opaque", Boolean.FALSE);
                panel.addChild(label, null);

                label.finalizeConstruction();
                panel.finalizeConstruction();
               
                ((JPanel)panel.getWidget()).setOpaque(false); 
                // The scroll pane's column header is made non-opaque on every render as well, so
                // the header area shows what lies behind it.
                scrollPane.getColumnHeader().setOpaque(false);
                return panel.getWidget();
            } catch (Exception ex) {
                Logger.getLogger("gui").warn(ex, ex);
            }
            // Returned only when building the header cell failed.
            return new javax.swing.JPanel();
        }
    }
    
    public void setCurrentLocale(Locale currentLocale) {
        this.currentLocale = currentLocale;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * A null date puts c on the current time instead; the grid itself changes only when
     * reLoadCalendarData runs.
     */
    public void setSelectedDate(Date selectDate) {
        selectedDate = selectDate;
        c.setTime(selectedDate != null ? selectedDate : new Date());
    }

    /**
     * Builds the table, sorter and scroll pane; the table model is set later by setTableDataModel.
     * Exceptions are logged, so a failed construction leaves fields null.
     */
    public CalendarWidget(Widget parentWidget, String pName) throws GUIException {
        super(parentWidget, pName);
        try {
            c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            dayFormat = new SimpleDateFormat("d");
            loadBaseCalendarData();
            dayTypeKeys = new ArrayList<String>();
            dayTypeKeys.add(DayItem.DAY_EMPTY);
            dayTypeKeys.add(DayItem.DAY_COMMON);
            dayTypeKeys.add(DayItem.DAY_CURRENT);
            dayTypeKeys.add(DayItem.DAY_OFF);
            dayTypeKeys.add(DayItem.DAY_SELECTED);
            dayTypeKeys.add(DayItem.DAY_UN_ACTIVE);

            // Overrides renderer lookup so each DayItem cell gets a newly built widget. It uses
            // the map for the day type, or else "all", and switches to the selected maps when the
            // cell is selected and is a non-empty enabled day, or when nothing is selected yet,
            // firstLoad is true and the day matches selectedDate. Other values fall back to the
            // default renderer for their class.
            table = new javax.swing.JTable() {
                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    // The view row is mapped through the sorter to find the TableRow in
                    // tableDataModel, while getValueAt works with the view row.
                    int sortedRow = sorter.getRowForSortedRow(row);
                    try {
                        Object value = getValueAt(row, column);
                        if (value instanceof DayItem) {
                            DayItem di = (DayItem) value;
                            boolean isSelectedRow = isCellSelected(row, column);
                            String diKey = di.dateType;
                            Map<String, Object> rowProperties = cellProperties.get(diKey);
                            if (rowProperties == null) {
                                rowProperties = cellProperties.get("all");
                            }
                            // "yyyyMMdd" compares calendar days only, so the time of day is
                            // ignored in the selectedDate match.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            if ((isSelectedRow && !di.isEmpty && di.isEnabled) || 
                                (getSelectedValue() == null && di.date != null && selectedDate != null && sdf.format(di.date).equals(sdf.format(selectedDate)) && firstLoad)) {
                                rowProperties = cellSelectedProperties.get(diKey);
                                if (rowProperties == null) {
                                    rowProperties = cellSelectedProperties.get("all");
                                }
                            }
                            Widget widget = getRenderer(di , isSelectedRow, tableDataModel.getTableRow(sortedRow), row, column, rowProperties);
                            if (widget != null) {
                                return new CustomCellRenderer(widget);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.getLogger("gui").warn(ex, ex);
                    }
                    if(tableDataModel!=null) {
                        Object object = tableDataModel.getValue(sortedRow, columnKeys.get(column));
                        if(object!=null)
                            return getDefaultRenderer(object.getClass());
                    }
                    return super.getCellRenderer(row, column);
                }
            };

            // Reordering is disabled so view column indices keep matching columnKeys, which
            // HeaderRenderer and getSelectedValue rely on.
            JTableHeader header = table.getTableHeader();
            header.setReorderingAllowed(false);
            header.setResizingAllowed(false);
            header.setOpaque(false);
            header.setEnabled(false);
            table.setOpaque(false);
            // Black at 60 percent opacity.
            table.getTableHeader().setBackground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
            table.getTableHeader().setForeground(Color.WHITE);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            sorter = new TableSorter();
            scrollPane = new javax.swing.JScrollPane(table);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            // Built-in grid lines and spacing are off; any grid line comes from grid-color borders
            // set by the renderers.
            table.setShowVerticalLines(false);
            table.setShowHorizontalLines(false);
            table.setIntercellSpacing(new Dimension(0, 0));
            table.setBorder(BorderFactory.createEmptyBorder());
            table.setRowMargin(0);
            table.getColumnModel().setColumnMargin(0);
            // With both row and column selection allowed and single selection mode, the table
            // selects one cell, which getSelectedValue reads as one day.
            table.setColumnSelectionAllowed(true);
            table.setRowSelectionAllowed(true);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

        } catch (Exception ex) {
            Logger.getLogger("gui").warn(ex, ex);
        }
    }

    /**
     * Ends any edit in progress through JTable.editingStopped, which stores the editor's value in
     * the current model.
     */
    public void stopEditors() {
        table.editingStopped(null);
    }

    /**
     * Editing stops before the model is swapped, so a pending edit lands in the old model; then
     * the adapter and sorter are installed, and an event whose source is this widget triggers
     * reload, followed by the column widths.
     */
    public void setTableDataModel(TableDataModel tableDataModel) throws GUIException {
        ModelChangeEvent event = new ModelChangeEvent(this, tableDataModel);
        this.tableDataModel = tableDataModel;
        stopEditors();
        CalendarDataModelAdapter adapter = new CalendarDataModelAdapter(tableDataModel);
        sorter.setModel(adapter);
        table.setModel(sorter);
        modelChanged(event);
        relaodWidths();
    }

    /**
     * Converts week maps into table rows keyed by column key and installs them as the new model; a
     * null or empty set leaves the current model untouched, and exceptions are logged.
     */
    public void initModelFromData(LinkedHashSet<LinkedHashMap<String, Object>> modelSet) {
        try {
            if ((modelSet == null || modelSet.isEmpty())) {
                return;
            }

            TableDataModel model = new TableDataModel();
            LinkedHashSet<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();

            for (Object entry : modelSet) {
                if (entry instanceof Map) {
                    Map<String, Object> valueKeys = (Map<String, Object>) entry;
                    Map<String, Object> nMap = new HashMap<String, Object>();
                    for (Object columnKeyItem : columnKeys) {
                        if (columnKeyItem instanceof String) {
                            String key = (String) columnKeyItem;
                            // Each column's label decides its value: a label containing "#" is a
                            // template whose "#key#" parts are replaced from the week map, e.g.
                            // "x#2#" takes the string form of the "2" entry, while any other label
                            // is used as a key into the week map, which with the default labels
                            // "2".."1" finds the day directly.
                            String valueFormate = columnLabels.get(columnKeys.indexOf(key));
                            if (valueFormate.contains("#")) {
                                String resStrValue = valueFormate;
                                for (String vKey : valueKeys.keySet()) {
                                    Object value = valueKeys.get(vKey);
                                    if (value != null) {
                                        String replacedKey = "#" + vKey + "#";
                                        if (value instanceof String) {
                                            resStrValue = resStrValue.replace(replacedKey, (String) value);
                                        } else {
                                            resStrValue = resStrValue.replace(replacedKey, value.toString()); // Это приобразование лучше сделать через конвертеры, а не через toString
                                        }
                                    }
                                }
                                nMap.put(key, resStrValue);
                            } else if (valueKeys.get(valueFormate) != null) {
                                nMap.put(key, valueKeys.get(valueFormate));
                            }
                        }
                    }
                    if (!nMap.isEmpty()) {
                        nSet.add(nMap);
                    }
                }
            }
            // If no label matched anything, as after reLoadCalendarData sets locale weekday names,
            // the original week maps become the rows, since they are already keyed by column key.
            if (nSet.isEmpty() && !modelSet.isEmpty()) {
                // A "key" column is added only when there are no columns at all.
                if (columnKeys != null && columnKeys.isEmpty()) {
                    columnKeys.add("key");
                    columnLabels.add("key");
                }
                model.addValueObjects(modelSet);
                setTableDataModel(model);
                reload();

            } else {
                model.addValueObjects(nSet);
                setTableDataModel(model);
                reload();
            }
            // Header renderers are installed again after the model is set, because JTable.setModel
            // rebuilds the columns by default.
            for (int i = 0; i < columnKeys.size(); i++) {
                table.getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer(this));
            }
            if (scrollPane != null && scrollPane.getColumnHeader() != null) {
                scrollPane.getColumnHeader().setOpaque(false);
            }
            table.getTableHeader().setOpaque(false);
        } catch (Exception ex) {
            Logger.getLogger("gui").warn(ex, ex);
        }
    }
       
    /**
     * Stores every property in properties, then applies the widget-specific ones and passes
     * unknown names to Widget.setProperty; exceptions, including wrong value types, are logged,
     * not thrown.
     */
    @Override
    public void setProperty(String name, Object value) throws GUIException {
        try {
            properties.put(name, value);
            // True means always shown, false means shown as needed.
            if ("verticalScrollBar".equals(name)) {
                scrollPane.setVerticalScrollBarPolicy((Boolean) value ? javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            } else if ("horizontalScrollBar".equals(name)) {
                scrollPane.setHorizontalScrollBarPolicy((Boolean) value ? javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            } else if ("opaque".equals(name)) {
                table.setOpaque((Boolean) value);
                scrollPane.setOpaque((Boolean) value);
                scrollPane.getViewport().setOpaque((Boolean) value);
            } else if ("header-visible".equals(name)) {
                // False removes the header; true only makes the existing header visible.
                if (!((Boolean) value)) {
                    table.setTableHeader(null);
                } else {
                    table.getTableHeader().setVisible(true);
                }
            } else if ("background".equals(name)) {
                // The value goes to XMLGuiConfig.getColor first, then to ColorFactory as a String
                // name, and the colour is applied to the table, scroll pane, viewport and view.
                Color color = XMLGuiConfig.getColor(value);
                if(color==null)
                    color = ColorFactory.getColor((String)value);
                table.setBackground(color);
                scrollPane.setBackground(color);
                scrollPane.getViewport().setBackground(color);
                if (scrollPane.getViewport().getView() != null) {
                    scrollPane.getViewport().getView().setBackground(color);
                }
            } else if ("grid-color".equals(name)) {
                gridColor = ColorFactory.getColor((String) value);
            } else if ("header-border".equals(name)) {
                headerBorder = (Border) value;
            } else if ("row-height".equals(name)) {
                // Row height is scaled through Scaler.y, unlike cellGapX and cellGapY, which are
                // stored as given.
                table.setRowHeight(Scaler.y((Integer) value));
            } else if (name != null && name.startsWith("row-label-")) {
                String key = name.replace("row-label-", "");
                // "all-" copies the value into each of the six day types only where that type
                // lacks the key, so a per-type setting wins in either order. The "all" map always
                // takes the value, and the selected "all" map takes it only if that map already
                // exists and lacks the key.
                if (key.startsWith("all-")) {
                    key = key.replace("all-", "");
                    for(Object dayTypeItem : dayTypeKeys) {
                        String dayType = (String)dayTypeItem;
                        Map<String, Object> map = cellProperties.get(dayType);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            cellProperties.put(dayType, map);
                        }
                        if(!cellProperties.get(dayType).containsKey(key))
                            cellProperties.get(dayType).put(key, value);
                    }
                    // Установка настройки для остальных однотипных дней, для которых не была определена индивидуальная настройка
                    Map<String, Object> map = cellProperties.get("all");
                    if (map == null) {
                        map = new HashMap<String, Object>();
                        cellProperties.put("all", map);
                    }
                    map.put(key, value);
                    if(cellSelectedProperties.get("all")!=null&&!cellSelectedProperties.get("all").containsKey(key))
                        cellSelectedProperties.get("all").put(key, value);
                } else {
                    String[] strs = key.split("-");
                    if (strs.length > 1) {
                        String cellKey = strs[0];
                        String keyName = key.replace(cellKey + "-", "");
                        Map<String, Object> map = cellProperties.get(cellKey);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            cellProperties.put(cellKey, map);
                        }
                        cellProperties.get(cellKey).put(keyName, value);
                    }
                }
            } else if (name != null && name.startsWith("row-selected-label-")) {
                String key = name.replace("row-selected-label-", "");
                if (key.startsWith("all-")) {
                    key = key.replace("all-", "");
                    for(Object dayTypeItem : dayTypeKeys) {
                        String dayType = (String)dayTypeItem;
                        Map<String, Object> map = cellSelectedProperties.get(dayType);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            cellSelectedProperties.put(dayType, map);
                        }
                        if(!cellSelectedProperties.get(dayType).containsKey(key))
                            cellSelectedProperties.get(dayType).put(key, value);
                    }
                    // Установка настройки для остальных однотипных дней, для которых не была определена индивидуальная настройка
                    Map<String, Object> map = cellSelectedProperties.get("all");
                    if (map == null) {
                        map = new HashMap<String, Object>();
                        cellSelectedProperties.put("all", map);
                    }
                    map.put(key, value);
                } else {
                    String[] strs = key.split("-");
                    if (strs.length > 1) {
                        String cellKey = strs[0];
                        String keyName = key.replace(cellKey + "-", "");
                        Map<String, Object> map = cellSelectedProperties.get(cellKey);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            cellSelectedProperties.put(cellKey, map);
                        }
                        cellSelectedProperties.get(cellKey).put(keyName, value);
                    }
                }
            } else if (name != null && name.startsWith("header-")) {
                String key = name.replace("header-", "");
                if (key.startsWith("all-")) {
                    key = key.replace("all-", "");
                    for(Object columnKeyItem : columnKeys) {
                        String columnKey = (String)columnKeyItem;
                        Map<String, Object> map = headerProperties.get(columnKey);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            headerProperties.put(columnKey, map);
                        }
                        headerProperties.get(columnKey).put(key, value);
                    }
                    // Установка настройки для остальных колонок, для которых не была определена индивидуальная настройка
                    Map<String, Object> map = headerProperties.get("all");
                    if (map == null) {
                        map = new HashMap<String, Object>();
                        headerProperties.put("all", map);
                    }
                    map.put(key, value);
                } else {
                    String[] strs = key.split("-");
                    if (strs.length > 1) {
                        String cellKey = strs[0];
                        String keyName = key.replace(cellKey + "-", "");
                        Map<String, Object> map = headerProperties.get(cellKey);
                        if (map == null) {
                            map = new HashMap<String, Object>();
                            headerProperties.put(cellKey, map);
                        }
                        headerProperties.get(cellKey).put(keyName, value);
                    }
                }
            } else if ("border".equals(name)) {
                // The border goes on the viewport, not on the table.
                scrollPane.setViewportBorder((Border) value);
            } else if ("cellGapY".equals(name)) {
                cellGapY = (Integer) value;
            } else if ("cellGapX".equals(name)) {
                cellGapX = (Integer) value;
            } else {
                super.setProperty(name, value);
            }
        } catch (Exception ex) {
            Logger.getLogger("gui").warn(ex, ex);
        }
    }
        
    /**
     * Sizes the viewport to show every row, then publishes the selected rows. E.g. 5 weeks at row
     * height 30 give a preferred viewport height of 150. The selected TableRows are written under
     * key "" into the widget's MapDataModel with processEvents off, so the resulting change event
     * does not come back into reload; without a data model only the sizing is done.
     */
    public void reload() throws GUIException {
        if (columnKeys != null && columnKeys.isEmpty()) {
            columnLabels.add("key");
            columnKeys.add("key");
        }
        MapDataModel model = getDataModel();

        if (table.getRowCount() > 0) {
            Dimension currentSize = table.getSize() != null ? table.getSize() : table.getPreferredSize();
            table.setPreferredScrollableViewportSize(new Dimension(currentSize.width, table.getRowHeight() * table.getRowCount()));
        }
        if (model == null) {
            return;
        }
        try {
            processEvents = false;
            int[] rowIndices = table.getSelectedRows();

            TableRow[] rows = new TableRow[rowIndices.length];
            for (int i = 0; i < rowIndices.length; i++) {
                // View rows go through the sorter before rows are looked up in tableDataModel.
                rows[i] = tableDataModel.getTableRow(sorter.getRowForSortedRow(rowIndices[i]));
            }

            model.setValue(this, "", rows);
        } finally {
            processEvents = true;
        }
    }

    /**
     * Events whose source is this widget reload and drop IllegalArgumentException and
     * ArrayIndexOutOfBoundsException from that reload; events from other sources reload only when
     * they are a MapChangeEvent with a null key.
     */
    @Override
    public void modelChanged(ModelChangeEvent e) throws GUIException {
        if (processEvents) {
            if (e.getSource() == this) {
                try {
                    reload();
                } catch (IllegalArgumentException ex1) {
                } catch (ArrayIndexOutOfBoundsException ex1) {
                }
            } else {
                if(e instanceof MapChangeEvent) {
                    MapChangeEvent event = (MapChangeEvent)e;
                    if(event.getKey()==null) {
                            reload();
                    }
                }
            }
        }
    }

    /**
     * Containers receive the scroll pane, while getRealWidget returns the table inside it.
     */
    @Override
    public Component getWidget() {
        return scrollPane;
    }

    @Override
    public Component getRealWidget() {
        return table;
    }

    /**
     * Entries up to 1 are fractions of the current table width, larger ones are absolute, and both
     * go through Scaler.x; e.g. with a width of 700, 0.1 gives 70 before scaling and 80 stays 80.
     * Null entries are skipped, and a width of 0 before layout turns every fraction into 0.
     */
    public void relaodWidths() {
        if (columnSizes != null) {
            for (int i = 0; i < columnSizes.size(); i++) {
                if (columnSizes.get(i) != null) {
                    Double size = columnSizes.get(i) * table.getWidth();
                    if (columnSizes.get(i) > 1) {
                        size = columnSizes.get(i);
                    }
                    table.getColumnModel().getColumn(i).setPreferredWidth(Scaler.x(size.intValue()));
                }
            }
            table.repaint();
        }
    }
        
    /**
     * Reads the selected cell straight from daysSet: the view row picks the week and the view
     * column the position in that week's Monday-to-Sunday map, so the result depends on rows
     * staying in week order and columns staying in place. Returns null when no cell is selected or
     * the cell is padding or disabled.
     */
    public Date getSelectedValue() {
        int column = table.getSelectedColumn();
        int row = table.getSelectedRow();
        if(column >= 0 && row >= 0 && row <= table.getRowCount() && column <= table.getColumnCount()) {
            if(daysSet.size() < row) {
                return null;
            }
            LinkedHashMap<String, Object> valueMap = (LinkedHashMap<String, Object>)daysSet.toArray()[row];
            DayItem di = (DayItem)valueMap.values().toArray()[column];
            if(di != null && !di.isEmpty && di.isEnabled) {
                return di.date;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }    
}
