/*
 * Callback that receives each reply's two header values and its decoded data.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public abstract interface ResponseListener {
  public abstract void onResponse(int header0, int header1, byte[] data);
}
