/*
 * Callback that is handed one Box on each visit call.
 */
package ru.torteza.storage.cash;

public interface BoxVisitor {
    void visit(Box box);
}
