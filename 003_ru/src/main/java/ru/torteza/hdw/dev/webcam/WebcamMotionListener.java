/*
 * Callback a webcam motion listener implements; no event data is passed.
 */
package ru.torteza.hdw.dev.webcam;

public interface WebcamMotionListener {

  void onMotion();
}
