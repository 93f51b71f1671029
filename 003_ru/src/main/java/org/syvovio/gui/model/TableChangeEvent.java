/*
 * Describes a TableDataModel change as a TableModelEvent type, an inclusive row range and the
 * column key.
 */
package org.syvovio.gui.model;

/**
 * Изменение TableDataModel; тип совпадает с константами javax.swing.event.TableModelEvent, ключ
 * null означает все столбцы.
 */
public class TableChangeEvent extends ModelChangeEvent {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final int firstIndex;
    private final int lastIndex;
    /**
     * Set only for a single-cell UPDATE by TableDataModel; INSERT events leave it null.
     */
    private final String key;

    public TableChangeEvent(Object source, TableDataModel model, int type, int firstIndex, int lastIndex, String key) {
        // A null source becomes the model, since EventObject does not accept null.
        super(source == null ? model : source, model);
        this.type = type;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public String getKey() {
        return key;
    }
}
