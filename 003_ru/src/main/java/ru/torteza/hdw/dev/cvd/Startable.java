/*
 * Single start method for objects that are started explicitly.
 */
package ru.torteza.hdw.dev.cvd;

public interface Startable {
  void start();
}
