/*
 * Turns the key events of a scanner that sends each character as a run of digit keys into barcode
 * strings. onInputEvent runs on the device's reader thread. A code 56 press starts a scan, every
 * key press is recorded until Enter (code 28), and then decodeBarcode groups the digits after each
 * code 56 into one number per character. It decodes those bytes as cp1251 and notifies listeners
 * on the AWT event thread. scanning and idle carry state between events.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.newland;

import java.awt.EventQueue;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputEvent;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputEventListener;

public final class KeyEventDecoder implements InputEventListener
{
  private final List<InputEvent> events;

  /**
   * Maps the event codes listed in the constructor to the digits 0 to 9; any other code inside a
   * scan stops decoding.
   */
  private final Map<Short, Integer> keyCodes;

  private boolean scanning;

  private boolean idle;

  final Set<ScanDataListener> listeners;

  private ScanListener2 activityListener;

  private final org.apache.log4j.Logger log;


  public KeyEventDecoder() {
    this.idle = true;
    this.events = new ArrayList<InputEvent>();
    this.keyCodes = new HashMap<Short, Integer>();
    listeners = Collections.newSetFromMap(new ConcurrentHashMap<ScanDataListener, Boolean>());
    //Key CODEs для клавы - цифры
    this.keyCodes.put((short) 82, 0);
    this.keyCodes.put((short) 79, 1);
    this.keyCodes.put((short) 80, 2);
    this.keyCodes.put((short) 81, 3);
    this.keyCodes.put((short) 75, 4);
    this.keyCodes.put((short) 76, 5);
    this.keyCodes.put((short) 77, 6);
    this.keyCodes.put((short) 71, 7);
    this.keyCodes.put((short) 72, 8);
    this.keyCodes.put((short) 73, 9);
    log = org.apache.log4j.Logger.getLogger("barcode");
  }


  @Override
  public final void addListener(ScanDataListener listener) {

    listeners.add(listener);
  }


  @Override
  public final void removeListener(ScanDataListener listener) {

    listeners.remove(listener);
  }


  @Override public final void setActivityListener(ScanListener2 scanListener) {

    this.activityListener = scanListener;
  }


  //type = 1 for keyboard
  //code = 56 marks the start of a character code
  //value = 1 for click & 0 for release
  @Override
  public final void onInputEvent(InputEvent event) {

    if (event == null)
      return;

    //Старт считывания
    if (event.getType() == 1 && event.getCode() == 56 && event.getValue() == 1) {
      //Если есть слушатели, то отбратим данные о считывании
      if (!listeners.isEmpty() && idle)
        for (ScanDataListener listener : listeners)
          listener.onStatus(true);
      // idle stays false until a decode succeeds, so start markers between characters of one code
      // do not repeat onStatus(true). That call runs directly on the reader thread, while
      // onStatus(false) and onData go through EventQueue.
      idle = false;
      scanning = true;
    }
    //Enter
    if (scanning
        && event.getType() == 1
        && event.getCode() == 28
        && event.getValue() == 1) {
      // Clearing scanning first keeps the Enter press out of events; a copy is decoded so that the
      // list can be cleared and reused.
      scanning = false;
      //Decode events into barcode
      this.decodeBarcode(new ArrayList<InputEvent>(events));
      events.clear();
    }

    // Runs after the start check, so the start press itself is recorded and opens the first
    // character group; releases (value 0) are never stored.
    if (scanning
        && event.getType() == 1
        && event.getValue() == 1)
      events.add(event);
  }


  /**
   * Each code 56 closes the digits gathered since the previous one into one byte and starts a new
   * value; the last value is added after the loop. For codes 56, 75, 73, 56, 75, 80, the digits 4
   * and 9 and then 4 and 2 give the bytes 49 and 42. Values over 255 keep only their low eight
   * bits through the byte cast, so 300 becomes 44.
   */
  private void decodeBarcode(final List<InputEvent> result) {
    /*строим строку для кода*/
    boolean b = true;
    int v = 0;
    List<Byte> b_data = new ArrayList<Byte>();
    for (InputEvent event : result)
      if (event.getCode() == 56) {
        if (!b)
          b_data.add((byte) v);
        b = false;
        v = 0;
      } else {
        Integer code = this.keyCodes.get(event.getCode());
        // An unmapped code ends decoding with no notification and leaves idle false, so the next
        // scan's start does not send onStatus(true).
        if (code == null)
          return;
        v = v * 10 + code;
      }
    b_data.add((byte) v);

    try {
      final byte[] arr = new byte[b_data.size()];
      for (int i = 0; i < b_data.size(); i++)
        arr[i] = b_data.get(i);
      // Each byte becomes one character of the Windows Cyrillic charset cp1251.
      final String data = new String(arr, "cp1251");
      log.info("Notify data: " + data);

      if (!this.listeners.isEmpty())
        EventQueue.invokeLater(new Runnable() {
          public final void run() {

            // On the AWT thread, each listener gets onStatus(false) and then onData with the
            // string built before the Runnable was queued.
            for (ScanDataListener listener : listeners) {
              //Событие окончания считывания
              listener.onStatus(false);
              listener.onData(data);
            }
          }
        });
      // idle is set even when no listener is registered, so the next start marker can report
      // onStatus(true) again.
      idle = true;
    } catch (UnsupportedEncodingException ex) {
      log.error("Error when read data: " + ex.getMessage());
    }
  }


  /**
   * Notifies for an already built string, the same way the end of decodeBarcode does: it logs the
   * string, queues onStatus(false) and onData for each listener on the AWT thread, and marks the
   * decoder idle.
   */
  private void notifyData(final String data) {
    //Данные!
    log.info("Notify data: " + data);
    if (!listeners.isEmpty())
      EventQueue.invokeLater(new Runnable() {
        public final void run() {

          for (ScanDataListener listener : listeners) {
            //Событие окончания считывания
            listener.onStatus(false);
            listener.onData(data);
          }
        }
      });
    idle = true;
  }
}
