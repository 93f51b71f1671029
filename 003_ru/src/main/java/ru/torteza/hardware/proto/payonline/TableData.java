package ru.torteza.hardware.proto.payonline;

/**
 * Данные конкретной ячейки таблицы настроек ККМ.
 */
public final class TableData {
    /**
     * The accessors are private, so the values are set only through the five-argument constructor
     * and shown only through toString.
     */
    private int idTable;
    private int idRow;
    private int idField;
    private String name;
    private int value;


    /**
     * Leaves the ids and value at 0 and name null. toString then prints name=null.
     */
    public TableData() {
    }

    public TableData(int idTable, int idRow, int idField, String name, int value) {
        this.idTable = idTable;
        this.idRow = idRow;
        this.idField = idField;
        this.name = name;
        this.value = value;
    }

    /**
     * Идентификатор поля (столбец таблицы).
     *
     * @return идентификатор поля
     */
    private int getIdField() {
        return idField;
    }

    private void setIdField(int idField) {
        this.idField = idField;
    }

    /**
     * Идентификатор строки таблицы настроек.
     *
     * @return Идентификатор строки таблицы настроек.
     */
    private int getIdRow() {
        return idRow;
    }

    private void setIdRow(int idRow) {
        this.idRow = idRow;
    }

    /**
     * Идентификатор таблицы настроек.
     *
     * @return Идентификатор таблицы настроек.
     */
    private int getIdTable() {
        return idTable;
    }

    private void setIdTable(int idTable) {
        this.idTable = idTable;
    }

    /**
     * Значение ячейки таблицы (поля строки).
     *
     * @return Значение ячейки таблицы.
     */
    private int getValue() {
        return value;
    }

    private void setValue(int value) {
        this.value = value;
    }

    /**
     * Название
     *
     * @return Название.
     */
    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return "TableData[idTable=" + idTable + "," +
               "idRow=" + idRow +  "," +
               "idField=" + idField +  "," +
               "name=" + name +  "," +
               "value=" + value +
               ']';
    }
}
