/*
 * Holds the setup data the driver reads from the coin acceptor: feature level, currency code,
 * scaling factor, decimal places, routing value and one credit byte per coin type.
 * CoinAcceptor.initDevice divides getCredit for each of 16 channels by getCoinScalingFactor to get
 * each channel's coin value. The credit array is kept as passed in.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.util.Arrays;

public final class MdbStatus
{
  private final int featureLevel;
  private final String currencyCode;
  private final int coinScalingFactor;
  private final int decimalPlaces;
  private final int coinTypesRouting;
  private final byte[] coinTypeCredit;
  
  public MdbStatus(int featureLevel, String currencyCode, int coinScalingFactor, int decimalPlaces, int coinTypesRouting, byte[] coinTypeCredit)
  {
    this.featureLevel = featureLevel;
    this.currencyCode = currencyCode;
    this.coinScalingFactor = coinScalingFactor;
    this.decimalPlaces = decimalPlaces;
    this.coinTypesRouting = coinTypesRouting;
    this.coinTypeCredit = coinTypeCredit;
  }
  
  private int getFeatureLevel()
  {
    return this.featureLevel;
  }
  
  private String getCurrencyCode()
  {
    return this.currencyCode;
  }
  
  public final int getCoinScalingFactor()
  {
    return this.coinScalingFactor;
  }
  
  private int getDecimalPlaces()
  {
    return this.decimalPlaces;
  }
  
  private int getCoinTypesRouting()
  {
    return this.coinTypesRouting;
  }
  
  /**
   * Returns 0 for an out-of-range index or a non-positive byte. Java bytes are signed, so stored
   * values 128 to 255 read as negative and also give 0; results always lie in 0..127.
   */
  public final int getCredit(int coinType)
  {
    if ((coinType < 0) || (coinType >= this.coinTypeCredit.length) || (this.coinTypeCredit[coinType] <= 0)) {
      return 0;
    }
    return this.coinTypeCredit[coinType];
  }
  
  @Override
  public final String toString()
  {
    return "CoinAcceptorMDBStatus{featureLevel=" + this.featureLevel + ", currencyCode=" + this.currencyCode + ", coinScalingFactor=" + this.coinScalingFactor + ", decimalPlaces=" + this.decimalPlaces + ", coinTypesRouting=" + this.coinTypesRouting + ", coinTypeCredit=" + Arrays.toString(this.coinTypeCredit) + '}';
  }
}
