package org.syvovio.gui.model;

import org.syvovio.gui.GUIException;

/**
 * Получатель изменений модели данных.
 */
public interface ModelChangeListener {

    void modelChanged(ModelChangeEvent e) throws GUIException;
}
