/*
 * Callback pair a webcam driver uses to report an error and a recovery.
 */
package ru.torteza.hdw.dev.webcam;

public interface WebcamStateListener {

  void onError();

  void onRecover();
}
