/*
 * Source of TableField rows. init receives the exchange data and may fail with InitException, and
 * getTableItems then supplies the rows.
 */
package ru.torteza.input.model.field.table;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.InitException;

/**
 * Интерфейс постоянного хранилища данных для таблицы.
 *
 * @see ru.torteza.input.model.field.table.TableStaticStore
 */
public interface TableStore extends Serializable {

    void init(ExchangeData environment) throws InitException;

    List<TableItem> getTableItems();

}
