/*
 * Holds the company, serial, model and software strings that the coin acceptor reports about
 * itself. CoinAcceptor.initDevice reads one through the driver and copies each value into its
 * DeviceInfo. All fields are final and are set once in the constructor.
 */
package ru.torteza.hardware.device.cashin.coin;

public final class AcceptorInfo
{
  private final String companyName;
  private final String serialNumber;
  private final String modelName;
  private final String softwareVersion;
  
  /**
   * Arguments are stored as given, and null is not rejected.
   */
  public AcceptorInfo(String company, String serial, String model, String software)
  {
    this.companyName = company;
    this.serialNumber = serial;
    this.modelName = model;
    this.softwareVersion = software;
  }
  
  public final String getCompany()
  {
    return this.companyName;
  }
  
  public final String getSerial()
  {
    return this.serialNumber;
  }
  
  public final String getModel()
  {
    return this.modelName;
  }
  
  public final String getSoftware()
  {
    return this.softwareVersion;
  }
  
  @Override
  public final String toString()
  {
    return "Info{company=" + this.companyName + ", serial=" + this.serialNumber + ", model=" + this.modelName + ", software=" + this.softwareVersion + '}';
  }
}
