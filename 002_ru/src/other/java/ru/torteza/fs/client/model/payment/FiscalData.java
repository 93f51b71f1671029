/*
 * Holds the fiscal receipt data for one payment, mapped to and from JSON by Gson through the
 * @SerializedName keys. All twelve values are set once in the constructor and are then read
 * through getters and toString. Nothing validates them, so nulls and zero numbers pass straight
 * through.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class FiscalData implements Serializable {

  /**
   * A fixed version id keeps Java serialization of this class independent of recompiles, but only
   * while the field layout stays compatible.
   */
  private static final long serialVersionUID = 1L;

  @SerializedName("deviceType")
  private final String deviceType;          // тип фискального устройства
  @SerializedName("deviceFactoryNumber")
  private final String deviceFactoryNumber; // фабричный номер фискального устройства (ккт)
  @SerializedName("deviceRegNumber")
  private final String deviceRegNumber;     // номер фискального устройства (ккт) по регистратору (фн/фр)
  @SerializedName("deviceFsNum")
  private final String deviceFsNum;         // номер фискального накопителя (фн)
  @SerializedName("taxNum")
  private final String taxNum;              // идентификационный номер налогоплательщика (инн)
  @SerializedName("site")
  private final String site;                // вебсайт фнс для проверки чеков
  @SerializedName("docTime")
  private final Date docTime;               // время формирования документа
  @SerializedName("docNum")
  private final int docNum;                 // номер платежного документа
  @SerializedName("docShift")
  private final int docShift;               // номер смены фискального накопителя
  @SerializedName("docHash")
  private final String docHash;             // фискальный признак (вернется из ккт)
  @SerializedName("barcode")
  private final String barcode;             // строка для qr-кода
  @SerializedName("docNumFull")
  private final int docNumFull;             // номер платежного документа за весь период работы фн и кассы соответственно  (в режиме регистрации)

  /**
   * Arguments map one to one onto the fields in declaration order. docNum, docShift and docNumFull
   * are neighbouring ints, so swapping them still compiles and goes unnoticed. Gson fills these
   * final fields by reflection when deserializing and does not call this constructor.
   */
  public FiscalData(String deviceType, String deviceFactoryNumber, String deviceRegNumber, String deviceFsNum,
      String taxNum, String site, Date docTime, int docNum, int docShift, String docHash, String barcode, int docNumFull) {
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
    return deviceType;
  }

  public String getDeviceFactoryNumber() {
    return deviceFactoryNumber;
  }

  public String getDeviceRegNumber() {
    return deviceRegNumber;
  }

  public String getDeviceFsNum() {
    return deviceFsNum;
  }

  public String getTaxNum() {
    return taxNum;
  }

  public String getSite() {
    return site;
  }

  /**
   * The stored Date object itself is returned, so changing it outside also changes this record.
   */
  public Date getDocTime() {
    return docTime;
  }

  public int getDocNum() {
    return docNum;
  }

  public int getDocShift() {
    return docShift;
  }

  public String getDocHash() {
    return docHash;
  }

  public String getBarcode() {
    return barcode;
  }

  public int getDocNumFull() {
    return docNumFull;
  }

  /**
   * Prints every field in declaration order, including taxNum and barcode.
   */
  @Override
  public String toString() {
    return "FiscalData{" +
        "deviceType='" + deviceType + '\'' +
        ", deviceFactoryNumber='" + deviceFactoryNumber + '\'' +
        ", deviceRegNumber='" + deviceRegNumber + '\'' +
        ", deviceFsNum='" + deviceFsNum + '\'' +
        ", taxNum='" + taxNum + '\'' +
        ", site='" + site + '\'' +
        ", docTime=" + docTime +
        ", docNum=" + docNum +
        ", docShift=" + docShift +
        ", docHash='" + docHash + '\'' +
        ", barcode='" + barcode + '\'' +
        ", docNumFull=" + docNumFull +
        '}';
  }
}
