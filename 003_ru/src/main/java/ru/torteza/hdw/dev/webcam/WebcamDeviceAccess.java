/*
 * Handle a webcam factory returns: the device plus the threads that run it.
 */
package ru.torteza.hdw.dev.webcam;

import java.util.List;

public interface WebcamDeviceAccess {

  WebcamDevice getDevice();

  List<Thread> getThreads();

}
