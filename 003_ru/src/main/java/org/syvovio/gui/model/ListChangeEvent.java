/*
 * Describes one change of a ListDataModel as a type with an inclusive index range; ListDataModel
 * fills both ends with the same index.
 */
package org.syvovio.gui.model;

/**
 * Изменение ListDataModel; тип совпадает с константами javax.swing.event.ListDataEvent.
 */
public class ListChangeEvent extends ModelChangeEvent {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final int firstIndex;
    private final int lastIndex;

    public ListChangeEvent(Object source, ListDataModel model, int type, int firstIndex, int lastIndex) {
        // EventObject rejects a null source, so a change with no view behind it names the model as
        // its source.
        super(source == null ? model : source, model);
        this.type = type;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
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
}
