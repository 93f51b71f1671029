/*
 * Base event that pairs the changing view, or the model itself, with the changed model; the model
 * field is transient, so serializing drops it.
 */
package org.syvovio.gui.model;

import java.util.EventObject;

/**
 * Событие изменения модели: источник изменения и сама модель.
 */
public class ModelChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Object model;

    public ModelChangeEvent(Object source, Object model) {
        super(source);
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
