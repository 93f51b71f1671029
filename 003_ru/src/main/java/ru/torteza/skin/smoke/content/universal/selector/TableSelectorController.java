/*
 * Fills a table widget from the single TableField of a screen description and keeps the list of
 * TableItems that rows are mapped back to. initTable reads the columns, builds one row map per
 * table item plus a checkbox column, loads them into the Table and attaches the caller's selection
 * listener. On the event thread it then selects the row whose value matches the earlier input, or
 * scrolls to the top. getSelectedItem maps the JTable's selected row to items4 by position, so
 * rows and list entries must stay in matching order. firstLoad decides whether later loads refresh
 * the scroll bar buttons and repaint.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.KsScrollBarUI;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.Table;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.table.TableColumn;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.input.model.screen.description.ScreenDescription;

public final class TableSelectorController extends SelectorController {

    /**
     * Found by the name "TableSelector" inside the content panel.
     */
    final Table table;

    /**
     * Lookup list for getSelectedItem and the preselect bound check; replaced on every initTable.
     */
    LinkedList<TableItem> items4 = new LinkedList<TableItem>();

    private TableField tableField;

    /**
     * True until the first initTable, which skips the scroll bar button update.
     */
    private boolean firstLoad;

    /**
     * Row to select after loading, or -1 when no row matches the stored value.
     */
    int selectedIndex;

    public TableSelectorController(Panel nContentPanel) throws Exception {
        // No SelectorListener is given; selection is reported through the ListSelectionListener
        // passed to initTable.
        super(null, nContentPanel);
        this.table = (Table) Widget.findWidgetInParent("TableSelector", this.contentPanel);

        this.firstLoad = true;
    }

    @SuppressWarnings("unchecked")
    public final void initTable(ScreenInit si, ScreenDescription sd, ListSelectionListener listener)
            throws InitException {
        // Clears the base items and preselected element, since rows are matched here through
        // selectedIndex instead.
        super.setItems(null, null);

        // Rows become selectable and show the checkbox column.
        this.table.setSelectionEnable(true);
        this.table.setCheckBoxSlectionVisible(true);

        this.selectedIndex = -1;

        List<IdentityField> initFields = sd.getSequence().initFields(ScreenUtil.toModel(si.getData()));
        // Only the first initialised field is used; it must exist and be a TableField, and this is
        // checked before the table is filled.
        if ((initFields.isEmpty()) || (!(initFields.get(0) instanceof TableField))) {
            if (initFields.isEmpty()) {
                throw new InitException("Не заданы поля");
            }
            throw new InitException("Объект " + initFields.get(0) + " не является TableField");
        }
        // Failures from here on are reported through ProblemNotifier and not rethrown.
        try {
            TableField field = (TableField) initFields.get(0);
            this.tableField = field;
            Object obj = si.getData().get(field.getId());
            this.items4 = new LinkedList<TableItem>(field.getTableItems());
            ArrayList<String> keys = new ArrayList<String>(field.getColumns().size());

            // Sized rows by data columns; only its row count and row length are used, as the loop
            // bound and the column index limit below.
            String[][] data = new String[field.getTableItems().size()][field.getColumns().size()];


            LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

            LinkedHashMap<String, Object> columnWidths = new LinkedHashMap<String, Object>();


            for (TableColumn tc : field.getColumns()) {
                columns.put(tc.getKey(), tc.getTitle());
                // Column widths are percentages turned into fractions, so a width of 25 becomes
                // 0.25.
                columnWidths.put(tc.getKey(), Double.valueOf(tc.getWidth() / 100.0D));
                keys.add(tc.getKey());
            }
            // The checkbox column goes after the data columns in both the title map and the key
            // list, with no width entry.
            columns.put(Table.selectedRowCheckBoxKeyColumn, "");
            keys.add(Table.selectedRowCheckBoxKeyColumn);
            this.table.setColumns(columns, columnWidths);

            // Row order is kept, and each row map is compared by identity so equal rows stay separate.
            LinkedHashSet<LinkedHashMap<String, Object>> nSet = new LinkedHashSet<LinkedHashMap<String, Object>>();
            for (int rowIndex = 0; rowIndex < data.length; rowIndex++) {
                TableItem tableItem = field.getTableItems().get(rowIndex);
                InputElement[] elementArray = tableItem.getElements().values().toArray(new InputElement[0]);
                LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean equals(Object o) {
                        return this == o;
                    }

                    @Override
                    public int hashCode() {
                        return System.identityHashCode(this);
                    }
                };
                int length = elementArray.length;
                for (int elementIndex = 0; elementIndex < length; elementIndex++) {
                    InputElement element = elementArray[elementIndex];
                    String ieKey = element.getKey();
                    // A cell gets text only when its key is a data column; with 3 columns, indexes
                    // 0 to 2 pass, the checkbox key at 3 does not, and keys not in the list give
                    // -1. Such keys are still stored, with null.
                    int index = keys.indexOf(ieKey);
                    String cellValue = null;
                    if ((index >= 0) && (index < data[rowIndex].length)) {
                        // The element's display title is preferred, falling back to its raw value.
                        cellValue = element.getValueTitle() == null ? element.getValue() : element.getValueTitle();
                    }
                    valueMap.put(ieKey, cellValue);
                }


                // Remember the first row matching the previously entered value
                if ((obj != null) && (tableItem.getValue() != null)
                        && (tableItem.getValue().equals(((InputElement) obj).getValue())) && (this.selectedIndex < 0)) {
                    this.selectedIndex = rowIndex;
                }
                // Every row starts unchecked, held as the string "false".
                valueMap.put(Table.selectedRowCheckBoxKeyColumn, "false");
                nSet.add(valueMap);

                this.items4.add(tableItem);
            }
            // Track width is 30 units scaled by Scaler.x.
            this.table.setPrefferedTrackWidth(Scaler.x(30));

            this.table.initModelFromData(nSet);

            ((JTable) this.table.getRealWidget()).getSelectionModel().addListSelectionListener(listener);

            // Local reference captured by the Runnable below.
            TableSelectorController controller = this;
            if ((controller.table != null) && (controller.table.getWidget() != null)) {
                // Selection and scrolling are queued on the event thread so they run after the new
                // model is in place.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        // selectedIndex must be a valid position in items4; otherwise the view
                        // scrolls to the top.
                        if ((controller.selectedIndex < controller.items4.size()) && (controller.selectedIndex >= 0)) {
                            ((JTable) controller.table.getRealWidget()).setRowSelectionInterval(controller.selectedIndex, controller.selectedIndex);
                        }
                        else {
                            ((JScrollPane) controller.table.getWidget()).getVerticalScrollBar().setValue(0);
                        }
                        controller.table.layoutScrollBar();
                    }
                });
                // Later loads refresh the scroll bar buttons, which needs a KsScrollBarUI, and
                // repaint; the first load only clears the flag.
                if (!controller.firstLoad) {
                    ((KsScrollBarUI) ((JScrollPane) controller.table.getWidget()).getVerticalScrollBar().getUI()).updateButtons(5, 5);

                    controller.table.getWidget().repaint();
                }
                else {
                    controller.firstLoad = false;
                }
            }

            // Revalidate and repaint so the new columns and rows are laid out and drawn.
            this.contentPanel.getWidget().revalidate();
            this.contentPanel.getWidget().repaint();
            return;
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }


    @Override
    public final int getColumnCount() {
        if ((this.table != null) && (this.table.getWidget() != null)) {
            return ((JTable) this.table.getRealWidget()).getColumnCount();
        }
        // Without a table widget one column is reported, while the row count below gives 0.
        return 1;
    }


    @Override
    public final int getRowCount() {
        if ((this.table != null) && (this.table.getWidget() != null)) {
            return ((JTable) this.table.getRealWidget()).getRowCount();
        }
        return 0;
    }


    @Override
    public final Component getSelectedComponent() {
        // The whole content panel serves as the selected component.
        return this.contentPanel.getWidget();
    }

    @Override
    public final void setContentVisible(boolean value) {
        super.setContentVisible(value);
        // The table widget is shown or hidden along with the panel.
        this.table.getWidget().setVisible(value);
    }

    public final TableItem getSelectedItem() {
        // getSelectedRow gives -1 with no selection, and that or any index past the list end
        // returns null.
        int selectIndex = ((JTable) this.table.getRealWidget()).getSelectedRow();
        if ((selectIndex >= 0) && (this.items4.size() > selectIndex)) {
            return this.items4.get(selectIndex);
        }
        return null;
    }


    public final TableField getTableField() {
        return this.tableField;
    }


    /**
     * Same selection and scroll step as at the end of initTable, using the current selectedIndex
     * and firstLoad.
     */
    @SuppressWarnings("unused")
    private void updateScroll() {
        if ((this.table == null) || (this.table.getWidget() == null)) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                if ((selectedIndex < items4.size()) && (selectedIndex >= 0)) {
                    ((JTable) table.getRealWidget()).setRowSelectionInterval(selectedIndex, selectedIndex);
                }
                else {
                    ((JScrollPane) table.getWidget()).getVerticalScrollBar().setValue(0);
                }
                table.layoutScrollBar();
            }
        });
        if (!this.firstLoad) {
            ((KsScrollBarUI) ((JScrollPane) this.table.getWidget()).getVerticalScrollBar().getUI()).updateButtons(5, 5);


            this.table.getWidget().repaint();
        } else {
            this.firstLoad = false;
        }
    }
}
