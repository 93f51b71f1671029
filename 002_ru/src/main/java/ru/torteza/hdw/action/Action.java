/*
 * Single operation contract that periodic and other actions implement.
 */
package ru.torteza.hdw.action;

public interface Action {
  void perform();
}
