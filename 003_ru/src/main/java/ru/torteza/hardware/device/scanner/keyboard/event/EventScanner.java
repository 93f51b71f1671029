/*
 * Scanner backed by a Linux input event device. The constructor opens an EventDevice at the port's
 * name and attaches the given InputEventListener, whose reader thread then feeds it raw events.
 * Registration of ScanDataListeners and of the activity listener is forwarded to that same
 * InputEventListener, which does the decoding and notification.
 */
package ru.torteza.hardware.device.scanner.keyboard.event;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.EventDevice;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputEventListener;
import ru.torteza.io.serial.SerialPort;

public class EventScanner extends ScannerBase
{
  private Logger log;
  private InputEventListener inputListener;

  public EventScanner(SerialPort port, InputEventListener inputlistener) throws IOException {

    // The port is checked before its name is used as the device path.
    if (port == null)
      throw new NullPointerException("Port not specify");

    this.inputListener = inputlistener;

    log = Logger.getLogger("barcode");
    log.setAdditivity(false);
    log.info("Device type: " + DeviceType.NewlandScanner);

    // Opening the device starts its reader thread at once, so events can reach inputlistener
    // before any ScanDataListener is added.
    EventDevice eventDevice = new EventDevice(port.getName());
    eventDevice.addListener(inputlistener);
  }


  @Override public final void addListener(ScanDataListener listener) {
    inputListener.addListener(listener);
  }


  @Override public final void removeListener(ScanDataListener listener) {
    inputListener.removeListener(listener);
  }


  @Override public final void setScanListener(ScanListener2 listener) {
    inputListener.setActivityListener(listener);
  }
}
