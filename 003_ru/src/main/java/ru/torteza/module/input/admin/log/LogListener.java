/*
 * Callback that receives each piece of written text as one string argument.
 */
package ru.torteza.module.input.admin.log;

public interface LogListener {
    void onLine(String string);
}
