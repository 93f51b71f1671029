/*
 * Dispense operation that acts as its own barcode checker: accept tests a barcode against a
 * regular expression and keeps the last match.
 */
package ru.torteza.hdw.dev.cvd;

public final class BarcodeOperation extends BaseDispenseOperation implements BarcodeChecker {

  private final String barcodeRegex;
  private String barcode;

  private BarcodeOperation(String barcodeRegex, DispenseOperation.TimeoutAction timeoutAction) {
    super(timeoutAction);

    "".matches(barcodeRegex); // assert correct regex
    // The empty-string match above compiles the pattern, so an invalid regex fails with
    // PatternSyntaxException at construction rather than in accept.
    this.barcodeRegex = barcodeRegex;
  }

  /**
   * Uses the base default timeout action, Capture.
   */
  private BarcodeOperation(String barcodeRegex) {
    "".matches(barcodeRegex); // assert correct regex
    this.barcodeRegex = barcodeRegex;
  }

  @Override
  public BarcodeChecker getBarcodeChecker() {
    return this;
  }

  @Override
  public boolean accept(String barcode) {
    // String.matches needs the whole barcode to match, not a substring; a rejected barcode leaves
    // the last accepted one in place.
    if(barcode.matches(barcodeRegex)) {
      this.barcode = barcode;
      return true;
    }
    return false;
  }

  private String currentState() {
    return barcode;
  }

  @Override
  public String toString() {
    return "BarcodeOperation{" +
        "regex=" + barcodeRegex +
        ", barcode=" + barcode+
        ", state=" + state +
        ", timeoutAction=" + timeoutAction +
        '}';
  }
}
