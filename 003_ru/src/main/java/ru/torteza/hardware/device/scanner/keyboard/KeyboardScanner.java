/*
 * Reads barcodes from a scanner that types like a keyboard. A global AWT KeyEventDispatcher sees
 * every key press in the application and collects printable characters in a fixed buffer. On Enter
 * it turns the buffer into a string for the registered ScanDataListeners, which are called later
 * on the AWT event thread. The buffer and length are shared by the dispatcher's calls to
 * appendChar and notifyListeners and by addListener, all synchronized on the scanner. The
 * constructor installs the dispatcher and reports a KeyboardScanner DeviceInfo to the given
 * consumer.
 */
package ru.torteza.hardware.device.scanner.keyboard;

import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hardware.device.scanner.ScannerOptions;

public final class KeyboardScanner extends ScannerBase
{
  /**
   * Объекты, подключивишиеся на сканер
   */
  private Set<ScanDataListener> listeners;

  private ScanListener2 activityListener;

  private char[] buffer;

  private int length;

  private Logger log;


  public KeyboardScanner(ScannerOptions options, DeviceInfoConsumer listener) {

    if (options == null)
      throw new NullPointerException("Options not specify");

    if (listener == null)
      throw new NullPointerException("Listener not specify");

    // A concurrent set lets the AWT-thread loop over listeners run while another thread adds or
    // removes one.
    listeners = Collections.newSetFromMap(new ConcurrentHashMap<ScanDataListener, Boolean>());
    // Installed before any listener exists, so keys pressed before the first addListener still
    // fill the buffer; addListener then clears it.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventFilter());
    // The size 2000 matches the modulus used in appendChar.
    buffer = new char[2000];

    //Информация об устройстве
    listener.accept(new DeviceInfo(DeviceType.KeyboardScanner));

    log = Logger.getLogger("barcode");
    // With additivity off, these messages stay out of the parent loggers' appenders.
    log.setAdditivity(false);

    log.info("Device type: " + DeviceType.KeyboardScanner);
  }


  /**
   * Подключает приемник чтения событий от сканера кодов
   *
   * @param listener Приемник данных
   */
  @Override
  public final synchronized void addListener(ScanDataListener listener) {

    listeners.add(listener);
    // Resetting length drops any characters typed before the listener was attached.
    length = 0;
  }


  private synchronized void notifyListeners() {

    // With no listeners, the buffer is neither read nor reset, so characters keep piling up until
    // the next Enter that has a listener or the next addListener.
    if (!listeners.isEmpty()) {
      // The string is copied while the lock is held, so later key presses cannot change what the
      // Runnable delivers.
      final String data = new String(buffer, 0, length);
      length = 0;
      EventQueue.invokeLater(new Runnable() {
        // Runs later on the AWT event thread with the code taken when Enter was pressed.
        public final void run() {

          log.debug("Notify: " + data);

          for (ScanDataListener listener : listeners)
            listener.onData(data);
        }
      });
    }
  }


  private synchronized void appendChar(char c) {

    //Пишем в буфер
    buffer[length] = c;
    // Wraps at 2000: after 2000 characters without Enter, length goes back to 0 and the next
    // character overwrites index 0. For example, 2003 characters leave only the last 3 in the
    // string.
    length = (length + 1) % 2000;
  }


  @Override public final void setScanListener(ScanListener2 scanListener) {

    this.activityListener = scanListener;
  }


  /**
   * Отключает приемник чтения событий от сканера кодов
   *
   * @param listener Приемник данных
   */
  @Override
  public final void removeListener(ScanDataListener listener) {

    listeners.remove(listener);
  }


  /**
   * Runs on the AWT event thread for every key event the focus manager dispatches. It returns
   * false on every path, so each event still reaches its normal target.
   */
  final class KeyEventFilter implements KeyEventDispatcher
  {
    private KeyboardScanner owner;


    private KeyEventFilter() {

      this.owner = KeyboardScanner.this;
    }


    @Override public final boolean dispatchKeyEvent(KeyEvent ke) {

      // KEY_TYPED events carry KEY_LOCATION_UNKNOWN, so this skips them and only key presses are
      // used.
      if (ke.getKeyLocation() == KeyEvent.KEY_LOCATION_UNKNOWN)
        return false;

      if (ke.getID() != KeyEvent.KEY_PRESSED)
        return false;

      if (owner.activityListener != null) {
        // the activity listener is read but not notified
        ScanListener2 activity = owner.activityListener;
      }

      // Enter ends a code and is not stored; other keys add their character, while keys without
      // one, such as Shift, are skipped.
      if (ke.getKeyCode() == KeyEvent.VK_ENTER)
        owner.notifyListeners();
      else {
        if (ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
          owner.appendChar(ke.getKeyChar());
      }
      return false;
    }
  }
}
