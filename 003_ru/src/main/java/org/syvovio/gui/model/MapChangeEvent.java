/*
 * Carries a key with the value before and after its change; MapDataModel gives null as the new
 * value of a removed key.
 */
package org.syvovio.gui.model;

/**
 * Изменение значения по ключу в MapDataModel; ключ null означает изменение всей карты.
 */
public class MapChangeEvent extends ModelChangeEvent {

    private static final long serialVersionUID = 1L;

    private final String key;
    /**
     * Both values are transient, so a serialized event arrives without them while the key
     * survives.
     */
    private final transient Object oldValue;
    private final transient Object newValue;

    public MapChangeEvent(Object source, MapDataModel model, String key, Object oldValue, Object newValue) {
        super(source == null ? model : source, model);
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getKey() {
        return key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
