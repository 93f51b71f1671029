/*
 * Immutable dispenser settings: main and reject box capacities, a reject timeout and two barcode
 * flags. DEFAULT holds 100, 20 and 30 with both flags off, and CardDispenserRegistry returns it
 * when no factory matches a type.
 */
package ru.torteza.hdw.dev.cvd;

public class CvdOptions {

  public static final CvdOptions DEFAULT = new CvdOptions(100, 20, 30, false, false);

  private final int mainBoxCapacity;
  private final int rejectBoxCapacity;
  private final int rejectTimeout;
  private final boolean hasBarcodeScanner;
  private final boolean checkBarcode;

  /**
   * Values are stored as given, with no range checks; the scanner flag comes before the check
   * flag, so callers must keep that order.
   */
  public CvdOptions(
      int mainBoxCapacity,
      int rejectBoxCapacity,
      int rejectTimeout,
      boolean hasBarcodeScanner,
      boolean checkBarcode) {
    this.mainBoxCapacity = mainBoxCapacity;
    this.rejectBoxCapacity = rejectBoxCapacity;
    this.rejectTimeout = rejectTimeout;
    this.hasBarcodeScanner = hasBarcodeScanner;
    this.checkBarcode = checkBarcode;
  }

  public int getMainBoxCapacity() {
    return mainBoxCapacity;
  }

  public int getRejectBoxCapacity() {
    return rejectBoxCapacity;
  }

  public int getRejectTimeout() {
    return rejectTimeout;
  }

  public boolean isCheckBarcode() {
    return checkBarcode;
  }

  public boolean hasBarcodeScanner() {
    return hasBarcodeScanner;
  }

  @Override
  public String toString() {
    return "CvdOptions{" +
        "mainBoxCapacity=" + mainBoxCapacity +
        ", rejectBoxCapacity=" + rejectBoxCapacity +
        ", rejectTimeout=" + rejectTimeout +
        ", hasBarcodeScanner=" + hasBarcodeScanner +
        ", checkBarcode=" + checkBarcode +
        '}';
  }
}
