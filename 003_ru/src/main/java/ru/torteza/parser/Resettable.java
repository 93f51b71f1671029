/*
 * Declares a single reset() operation for objects whose state can be restored.
 */
package ru.torteza.parser;

public interface Resettable {
  void reset();
}
