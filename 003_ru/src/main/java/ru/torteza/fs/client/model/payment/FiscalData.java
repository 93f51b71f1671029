/*
 * Immutable record of one fiscal document: device identifiers, tax number, site, document time,
 * numbers and shift, hash and barcode. It is the payload type of FiscalResponse, and Gson maps
 * each field to the JSON key of the same name. Having no no-argument constructor, it is filled by
 * Gson through reflection, without running the constructor. Serializable also allows Java
 * serialization, with Date as the only field that is neither String nor int.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class FiscalData implements Serializable {

  /**
   * Kept at 1 so stored serialized forms stay loadable while the field layout stays compatible;
   * change it when fields change incompatibly.
   */
  private static final long serialVersionUID = 1L;

  /** Тип устройства. */
  @SerializedName("deviceType")
  private final String deviceType;
  /** Заводской номер устройства. */
  @SerializedName("deviceFactoryNumber")
  private final String deviceFactoryNumber;
  /** Регистрационный номер ККТ. */
  @SerializedName("deviceRegNumber")
  private final String deviceRegNumber;
  /**  Номер ФН. */
  @SerializedName("deviceFsNum")
  private final String deviceFsNum;
  /**  ИНН. */
  @SerializedName("taxNum")
  private final String taxNum;
  /** Сайт. */
  @SerializedName("site")
  private final String site;
  /** Время операции по чеку. */
  @SerializedName("docTime")
  private final Date docTime;
  /** Номер чека. */
  @SerializedName("docNum")
  private final int docNum;
  /** Номер смены. */
  @SerializedName("docShift")
  private final int docShift;
  /** Хеш документа. */
  @SerializedName("docHash")
  private final String docHash;
  /** Штрихкод. */
  @SerializedName("barcode")
  private final String barcode;
  /** Полный номер документа. */
  @SerializedName("docNumFull")
  private final int docNumFull;

  /**
   * Takes all twelve values in field order and stores them unchecked. docTime is kept by
   * reference, so a later change to the passed Date also shows through getDocTime and toString.
   */
  public FiscalData(final String deviceType, final String deviceFactoryNumber, final String deviceRegNumber, final String deviceFsNum,
      final String taxNum, final String site, final Date docTime, final int docNum, final int docShift, final String docHash,
      final String barcode, final int docNumFull) {

    super();
    this.deviceType = deviceType;
    this.deviceFactoryNumber = deviceFactoryNumber;
    this.deviceRegNumber = deviceRegNumber;
    this.deviceFsNum = deviceFsNum;
    this.taxNum = taxNum;
    this.site = site;
    this.docTime = docTime;
    this.docNum = docNum;
    this.docShift = docShift;
    this.docHash = docHash;
    this.barcode = barcode;
    this.docNumFull = docNumFull;
  }

  public String getDeviceType() {
    return this.deviceType;
  }

  public String getDeviceFactoryNumber() {
    return this.deviceFactoryNumber;
  }

  public String getDeviceRegNumber() {
    return this.deviceRegNumber;
  }

  public String getDeviceFsNum() {
    return this.deviceFsNum;
  }

  public String getTaxNum() {
    return this.taxNum;
  }

  public String getSite() {
    return this.site;
  }

  /**
   * Returns the stored Date instance itself, not a copy.
   */
  public Date getDocTime() {
    return this.docTime;
  }

  public int getDocNum() {
    return this.docNum;
  }

  public int getDocShift() {
    return this.docShift;
  }

  public String getDocHash() {
    return this.docHash;
  }

  public String getBarcode() {
    return this.barcode;
  }

  public int getDocNumFull() {
    return this.docNumFull;
  }

  @Override
  public String toString() {
    // Prints every field; docTime uses Date's default toString, which renders in the JVM's default
    // time zone.
    return "FiscalData{"
        + "deviceType='" + this.deviceType + '\''
        + ", deviceFactoryNumber='" + this.deviceFactoryNumber + '\''
        + ", deviceRegNumber='" + this.deviceRegNumber + '\''
        + ", deviceFsNum='" + this.deviceFsNum + '\''
        + ", taxNum='" + this.taxNum + '\''
        + ", site='" + this.site + '\''
        + ", docTime=" + this.docTime
        + ", docNum=" + this.docNum
        + ", docShift=" + this.docShift
        + ", docHash='" + this.docHash + '\''
        + ", barcode='" + this.barcode + '\''
        + ", docNumFull=" + this.docNumFull
        + '}';
  }
}
