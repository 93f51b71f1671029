/*
 * Contract a webcam driver offers its users: start and stop, running and open checks, grabbing a
 * frame, and state and motion listeners.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.image.BufferedImage;

import ru.torteza.hdw.base.Device;

public interface WebcamDevice extends Device {

  boolean isRunning();

  BufferedImage grabFrame();

  boolean isOpen();

  void start();

  void stop();

  void setStateListener(WebcamStateListener listener);

  void addMotionListener(WebcamMotionListener listener);

  void removeMotionListener(WebcamMotionListener listener);
}
