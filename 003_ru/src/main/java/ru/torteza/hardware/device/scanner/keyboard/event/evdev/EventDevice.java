/*
 * Reads raw input events from a Linux evdev device file through a native library and passes each
 * one to the registered InputEventListeners. The constructor first queries the device's IDs, evdev
 * version, name and supported event codes through native ioctl calls. It then opens the file and
 * starts a daemon thread that repeats readEvent then dispatchEvent until close sets stopped. The
 * listeners list is guarded by its own monitor in add, remove and dispatch.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.io.util.NativeLoader;
import ru.torteza.system.util.ThreadUtil;

public class EventDevice implements InputDevice
{
  static {
    // Loaded in the static initializer so the native ioctl methods are bound before any
    // constructor calls them.
    NativeLoader.load("/ru/torteza/hardware/libs", "evdev-java");
  }

  final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("barcode");
  final List<InputEventListener> listeners = new ArrayList<InputEventListener>();
  String devicePath;
  FileChannel channel;
  /**
   * Holds exactly one event record; the constructor sets little-endian order, which the
   * ShortBuffer used for parsing inherits.
   */
  final ByteBuffer buffer = ByteBuffer.allocate(InputEvent.STRUCT_SIZE);
  volatile boolean stopped = false;

  private Thread readerThread;

  /**
   * Index 0 is the bus type, 1 the vendor, 2 the product and 3 the version, as read by the
   * getters; all are zero if the ID query fails.
   */
  private final short[] ids = new short[4];
  private int evdevVersion;
  private String deviceName;
  private final HashMap<Integer, List<Integer>> capabilities = new HashMap<Integer, List<Integer>>();


  public EventDevice(String devicePath) throws IOException {

    this.devicePath = devicePath;

    buffer.order(ByteOrder.LITTLE_ENDIAN);

    if (!ioctlGetID(devicePath, ids)) {
      log.warn("Couldn't get device ID: " + devicePath);
      Arrays.fill(ids, (short) 0);
    }
    evdevVersion = ioctlGetEvdevVersion(devicePath);
    byte[] devName = new byte[255];
    // The whole 255-byte array is converted with the platform default charset.
    if (ioctlGetDeviceName(devicePath, devName))
      deviceName = new String(devName);
    else {
      log.warn("Couldn't get device name: " + devicePath);
      deviceName = "Unknown Device";
    }
    loadCapabilities();
    FileInputStream fis = new FileInputStream(devicePath);
    channel = fis.getChannel();

    readerThread = new Thread()
    {
      @Override
      public void run() {
        // lastExc makes a repeating failure log only once: a new error is logged only when its
        // stack trace differs from the previous one, and each failure pauses the loop for a
        // second.
        IOException lastExc = null;
        for (;;) {
          // stopped is volatile, so the flag set by close on another thread is seen here.
          if (stopped)
            break;
          try {
            InputEvent inputEvent = readEvent();
            dispatchEvent(inputEvent);
          } catch (IOException e) {
            if (lastExc == null || !Arrays.equals(e.getStackTrace(), lastExc.getStackTrace()))
              log.error(e, e);
            lastExc = e;
            ThreadUtil.sleep(1000);
          }
        }
      }
    };
    readerThread.setDaemon(true);
    readerThread.start();
  }


  private void initialize() throws IOException {

    if (!ioctlGetID(devicePath, ids)) {
      log.warn("Couldn't get device ID: " + devicePath);
      Arrays.fill(ids, (short) 0);
    }
    evdevVersion = ioctlGetEvdevVersion(devicePath);
    byte[] devName = new byte[255];
    if (ioctlGetDeviceName(devicePath, devName))
      deviceName = new String(devName);
    else {
      log.warn("Couldn't get device name: " + devicePath);
      deviceName = "Unknown Device";
    }
    loadCapabilities();
    FileInputStream fis = new FileInputStream(devicePath);
    channel = fis.getChannel();

    readerThread = new Thread()
    {
      @Override
      public void run() {
        IOException lastExc = null;
        for (;;) {
          if (stopped)
            break;
          try {
            InputEvent inputEvent = readEvent();
            dispatchEvent(inputEvent);
          } catch (IOException e) {
            if (lastExc == null || !Arrays.equals(e.getStackTrace(), lastExc.getStackTrace()))
              log.error(e, e);
            lastExc = e;
            ThreadUtil.sleep(1000);
          }
        }
      }
    };
    readerThread.setDaemon(true);
    readerThread.start();
  }


  /**
   * Fills capabilities with, for each event type the device reports except type 0, the list of
   * codes it supports. bits[0] first receives the type bitmap. Each set type then gets its own
   * code bitmap in bits[type], which is scanned for codes 0 to 766; twelve longs give 768 bits per
   * row.
   */
  private void loadCapabilities() {

    final int maxCode = 767;
    long[][] bits = new long[31][12];
    ioctlEVIOCGBIT(devicePath, bits[0], 0, bits[0].length);
    for (int type = 0; type < 31; type++) {
      if (testBit(bits[0], type)) {
        if (type == 0)
          continue;
        List<Integer> supportedTypes = new ArrayList<Integer>();
        ioctlEVIOCGBIT(devicePath, bits[type], type, maxCode);
        for (int i = 0; i < maxCode; i++)
          if (testBit(bits[type], i))
            supportedTypes.add(i);
        capabilities.put(type, supportedTypes);
        continue;
      }
    }
  }


  /**
   * Bit i lives in long i / 64 at shift i % 64; for i = 65 that is bit 1 of array[1].
   */
  private boolean testBit(long[] array, int i) {

    return ((array[longIndex(i)] >>> bitOffset(i)) & 1) != 0;
  }


  private static int longIndex(int bit) {

    return bit / 64;
  }


  private static int bitOffset(int bit) {

    return bit % 64;
  }


  private static int bitmapLength(int size) {

    return 12;
  }


  private void dispatchEvent(InputEvent ev) {

    // Listeners run on the reader thread while this lock is held, so addListener or removeListener
    // from another thread waits until the current event has been delivered.
    synchronized (listeners) {
      for (InputEventListener list : listeners) {
        list.onInputEvent(ev);
      }
    }
  }


  private InputEvent readEvent() throws IOException {

    buffer.clear();
    // A read may return fewer bytes than one event, so it loops until the buffer holds a full
    // record before parsing.
    while (buffer.hasRemaining()) {
      channel.read(buffer);
    }

    // flip limits the buffer to the bytes read and rewinds it, so parsing starts at the record's
    // first byte.
    buffer.flip();

    InputEvent event = InputEvent.parse(buffer.asShortBuffer(), devicePath);

    return event;
  }


  /**
   * Stops the reader thread, closes the channel so a read in progress ends, then waits for the
   * thread to end. Errors on close are ignored, and the interrupt status is restored if the wait
   * is interrupted.
   */
  @Override
  public final void close() {

    stopped = true;
    try {
      // A read blocked when the channel closes fails with an IOException, so the loop may sleep up
      // to a second before it sees stopped and join returns.
      channel.close();
    } catch (IOException e) {
    }

    try {
      readerThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }


  native boolean ioctlGetID(String s, short[] ids);

  native int ioctlGetEvdevVersion(String devicePath);

  native boolean ioctlGetDeviceName(String devicePath, byte[] name);

  native boolean ioctlEVIOCGBIT(String devicePath, long[] bits, int type, int size);

  native boolean ioctlEVIOCGABS(String devicePath, int[] absInfo, int axe);


  @Override
  public final short getBusType() {
    return ids[0];
  }


  @Override
  public final String getDeviceName() {
    return deviceName;
  }


  @Override
  public final short getProduct() {
    return ids[2];
  }


  @Override
  public final Map<Integer, List<Integer>> getCapabilities() {
    // Returns the internal map itself, so changes made by the caller affect this device.
    return capabilities;
  }


  @Override
  public final short getVendor() {
    return ids[1];
  }


  @Override
  public final int getEvdevVersion() {
    return evdevVersion;
  }


  @Override
  public final short getVersion() {
    return ids[3];
  }


  @Override
  public final void addListener(InputEventListener list) {

    synchronized (listeners) {
      listeners.add(list);
    }
  }


  @Override
  public final void removeListener(InputEventListener list) {

    synchronized (listeners) {
      listeners.remove(list);
    }
  }


  private String getDevicePath() {
    return devicePath;
  }
}
