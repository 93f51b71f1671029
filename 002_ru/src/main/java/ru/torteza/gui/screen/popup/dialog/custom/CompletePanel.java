/*
 * Custom panel set up from a CompleteInit, with two key-string constants.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

public interface CompletePanel extends CustomPanel {
    
    public static final String REDIRECT_SERVICE_ID = "sid";
    public static final String REDIRECT_GROUP_ID = "gid";    
    
    void init(CompleteInit completeInit);
}
