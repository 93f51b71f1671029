package ru.torteza.input.model.field.table;

import java.util.List;

import ru.torteza.input.model.ExchangeData;

/**
 * Табличное хранилище данных, который получает данные из объекта, устанавливаемого при конструировании.
 */
public class TableStaticStore implements TableStore {

    static final long serialVersionUID = 0;

    private final List<TableItem> items;

    /**
     * The list is kept by reference, and getTableItems returns that same list.
     */
    public TableStaticStore(List<TableItem> items) {
        this.items = items;
    }

    /**
     * Items are fixed at construction, so the environment is ignored.
     */
    @Override
    public void init(ExchangeData environment) {
        // nothing to do here
    }

    @Override
    public List<TableItem> getTableItems() {
        return items;
    }

    @Override
    public String toString() {
        return "TableStaticStore{" +
                "items=" + items +
                '}';
    }
}
