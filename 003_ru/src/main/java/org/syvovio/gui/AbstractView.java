/*
 * Base view that keeps its model registration in step. setDataModel leaves the old model, joins
 * the new one and then fires modelChanged with an event carrying the new model, while passing null
 * only detaches.
 */
package org.syvovio.gui;

import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;

/**
 * Класс для представления
 * 
 */
public abstract class AbstractView implements View {

    private MapDataModel model = null;



    @Override
    public void setDataModel(final MapDataModel newModel) throws GUIException {
        final ModelChangeEvent event = new ModelChangeEvent(this, newModel);
        if (model != null) {
            model.removeView(this);
        }
        model = newModel;
        if (model != null) {
            model.addView(this);
            modelChanged(event);
        }
    }

    @Override
    public MapDataModel getDataModel() {
        return model;
    }
}
