package org.syvovio.gui;

import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeListener;

/**
 * Представление, привязанное к модели данных и получающее её изменения.
 */
public interface View extends ModelChangeListener {

    void setDataModel(MapDataModel model) throws GUIException;

    MapDataModel getDataModel();
}
