package ru.torteza.input.model.field.table;

import java.io.Serializable;
import java.util.List;

/**
 * A column of a table field: the data key shown, its title and its width. After
 * calculateWidths the widths are percents of the table width.
 */
public class TableColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String titleid;
    private double width;

    public TableColumn() {
    }

    /**
     * Turns the declared widths into percents of their total, so a table of columns 1, 1 and 2
     * gets 25, 25 and 50.
     *
     * @throws IllegalArgumentException when a width is negative or all are zero
     */
    public static void calculateWidths(List<TableColumn> columns) {
        double total = 0;
        for (TableColumn column : columns) {
            if (column.width < 0) {
                throw new IllegalArgumentException("Negative width of column " + column.key);
            }
            total += column.width;
        }
        if (total <= 0) {
            throw new IllegalArgumentException("Column widths are not set");
        }
        for (TableColumn column : columns) {
            column.width = column.width * 100.0 / total;
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleid() {
        return titleid;
    }

    public void setTitleid(String titleid) {
        this.titleid = titleid;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "TableColumn{key=" + key + ", title=" + title + ", width=" + width + '}';
    }
}
