/*
 * Table store that takes its rows from the exchange data under a fixed key at init. It converts
 * them into TableItem rows on the first read. The converted list is cached until the next init.
 */
package ru.torteza.input.model.field.table;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;

/**
 * Табличное хранилище данных, которое получает данные из окружения. Данные представлены списком кортежей типа "Data".
 */
public class TableDataStore implements TableStore {

    static final long serialVersionUID = 0;

    private final String key;
    private List<Data> dataSource;
    private List<TableItem> result;

    public TableDataStore(String key) {
        this.key = key;
    }


    @Override
    public void init(ExchangeData environment) throws InitException {
        // Clears the cache first, so rows built from an earlier environment are never returned
        // after a new init.
        result = null;

        Object obj;
        // Missing or null data for the key fails init with InitException.
        if ((obj = environment.getData().get(key)) == null) {
            throw new InitException("TableDataStore " + key + " is not initialized. No data.");
        }

        // Any List passes this check. Its elements are only cast to Data while iterating in
        // getTableItems, so a wrong element type raises ClassCastException there.
        if (!(obj instanceof List)) {
            throw new InitException("TableDataStore " + key + " is not initialized. Wrong type.");
        }

        dataSource = (List<Data>) obj;
    }

    @Override
    public List<TableItem> getTableItems() {
        // Builds the rows once and returns the same list on later calls. It returns null if no
        // successful init has happened yet.
        if (result == null && dataSource != null) {
            result = new LinkedList<>();
            for (Data d : dataSource) {
                TableItem ti = new TableItem();
                ti.setData(d);
                // Each row keeps its source Data object together with the elements converted from
                // it.
                ti.setElements(StoreHelper.convert(d.getElements()));
                result.add(ti);
            }
        }
        return result;
    }

}
