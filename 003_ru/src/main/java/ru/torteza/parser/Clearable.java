/*
 * Declares a single clear() operation for objects that can discard contents they hold.
 */
package ru.torteza.parser;

public interface Clearable {
  void clear();
}
