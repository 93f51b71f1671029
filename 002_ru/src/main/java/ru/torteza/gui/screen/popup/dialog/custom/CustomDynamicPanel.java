/*
 * Custom panel set up from a map of named values.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.Map;

public interface CustomDynamicPanel extends CustomPanel{
    
    void init(Map<String, Object> data);
    
}
