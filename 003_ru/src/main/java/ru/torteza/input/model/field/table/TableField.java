/*
 * Table input field. Its rows come from a pluggable TableStore, and its own state holds only
 * display settings: columns, selection, read-only flag and empty text. The store must be set, then
 * init called with the exchange data, before getTableItems can return rows from a data-backed
 * store.
 */
package ru.torteza.input.model.field.table;

import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;

/**
 * Класс поля ввода с типом <code>Table</code>. Отображается в виде таблицы
 *
 * @see ru.torteza.input.model.field.table.TableColumn
 * @see ru.torteza.input.model.field.table.TableItem
 * @see ru.torteza.input.model.field.table.TableStore
 */
public class TableField extends IdentityField {

    public static final long serialVersionUID = 0L;

    private TableStore store;
    private Integer selectedIndex;
    private Boolean readonly;
    private String emptyText;
    /**
     * Column descriptions are kept separately from the rows the store supplies.
     */
    private List<TableColumn> columns;

    public TableField() {
        setType(FieldType.Table);
    }

    /**
     * Delegates to the store. Throws NullPointerException if setStore was never called.
     */
    public List<TableItem> getTableItems() {
        return store.getTableItems();
    }

    public void setStore(TableStore store) {
        this.store = store;
    }

    public void setSelectedIndex(Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Boxed, so it returns null when the flag was never set.
     */
    public Boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean readonly) {
        this.readonly = readonly;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TableColumn> columns) {
        this.columns = columns;
    }

    @Override
    public void init(ExchangeData data) throws InitException {
        // Passes the environment to the store. An InitException from the store propagates
        // unchanged to the caller.
        store.init(data);
    }

    public String getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    @Override
    public String toString() {
        return "TableField{" +
                "store=" + store +
                ", selectedIndex=" + selectedIndex +
                ", readonly=" + readonly +
                ", emptyText=" + emptyText +
                ", columns=" + columns +
                '}';
    }
}
