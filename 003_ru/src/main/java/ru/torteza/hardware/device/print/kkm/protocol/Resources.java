/*
 * Holds four int counters with plain accessors and no validation; each stays 0 until set.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public final class Resources {
  /**
   * Package-private, unlike the other fields, so code in this package can assign it without
   * setError.
   */
  int error;
  private int registrationRest;
  private int zReportRest;
  private int zReportLastNumber;

  public Resources() {
  }

  public final int getRegistrationRest() {
    return registrationRest;
  }

  public final void setRegistrationRest(int registrationRest) {
    this.registrationRest = registrationRest;
  }

  public final int getZReportLastNumber() {
    return zReportLastNumber;
  }

  public final void setZReportLastNumber(int zReportLastNumber) {
    this.zReportLastNumber = zReportLastNumber;
  }

  public final int getZReportRest() {
    return zReportRest;
  }

  public final void setZReportRest(int zReportRest) {
    this.zReportRest = zReportRest;
  }

  public final int getError() {
    return error;
  }

  public final void setError(int error) {
    this.error = error;
  }

  @Override
  public final String toString() {
    // The three counters appear under the short keys reg-rest, z-rest and z-last.
    return "Resources[error=" + error + ",reg-rest=" + registrationRest + ",z-rest=" + zReportRest + ",z-last=" + zReportLastNumber + "]";
  }
}
