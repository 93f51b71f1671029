package ru.torteza.action;

/**
 * An executable action that reports a type code.
 */
public interface Action2 {

    /**
     * Default action type.
     */
    int TYPE_DEFAULT = 0;

    /**
     * Type of actions opening a menu item.
     */
    int TYPE_MENU = 1;

    /**
     * Codes 0 to 3 differ; ContextAction can carry any int, not only these constants.
     */
    int TYPE_OTHER = 2;

    /**
     * Type of actions restoring a module.
     */
    int TYPE_RESTORE = 3;

    /**
     * Executes the action.
     */
    void execute();

    /**
     * Gets the action type.
     * @return the action type.
     */
    int getType();

}
