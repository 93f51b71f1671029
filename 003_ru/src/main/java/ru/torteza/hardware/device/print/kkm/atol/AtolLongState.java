/*
 * A mutable holder for a device status reply, made of cashier, device number, flags, factory
 * number, software version, check number, check state and date. Callers fill it through setters
 * and read it back through getters, and several of those getters are private. equals and hashCode
 * use the same seven fields and leave the date out, so two states that differ only in date are
 * equal and hash alike. toString prints all eight fields.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.util.Date;

public final class AtolLongState {
  private static int STATE_READY = 1;
  private static int STATE_BUSY = 2;
  private int cashier;
  private int kkmNumber;
  private int flags;
  private String factoryNumber;
  private String softwareVersion;
  private short checkNumber;
  private int checkState;
  private Date date;

  private short getCheckNumber() {
    return checkNumber;
  }

  public void setCheckNumber(short checkNumber) {
    this.checkNumber = checkNumber;
  }

  private int getCheckState() {
    return checkState;
  }

  public void setCheckState(int checkState) {
    this.checkState = checkState;
  }

  public String getFactoryNumber() {
    return factoryNumber;
  }

  public void setFactoryNumber(String factoryNumber) {
    this.factoryNumber = factoryNumber;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  private int getCashier() {
    return cashier;
  }

  public void setCashier(int kassir) {
    this.cashier = kassir;
  }

  public int getKkmNumber() {
    return kkmNumber;
  }

  public void setKkmNumber(int kkmNumber) {
    this.kkmNumber = kkmNumber;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public void setSoftwareVersion(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Requires exactly the same class, then compares each int and short field by value. Both strings
   * are compared with a null-safe equals, where two nulls count as a match; the date is never
   * compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AtolLongState other = (AtolLongState) obj;
    if (this.cashier != other.cashier) {
      return false;
    }
    if (this.kkmNumber != other.kkmNumber) {
      return false;
    }
    if (this.flags != other.flags) {
      return false;
    }
    if ((this.factoryNumber == null) ? (other.factoryNumber != null) : !this.factoryNumber.equals(other.factoryNumber)) {
      return false;
    }
    if ((this.softwareVersion == null) ? (other.softwareVersion != null) : !this.softwareVersion.equals(other.softwareVersion)) {
      return false;
    }
    if (this.checkNumber != other.checkNumber) {
      return false;
    }
    if (this.checkState != other.checkState) {
      return false;
    }
    return true;
  }

  /**
   * Folds the same fields that equals uses, starting from 3 and multiplying by 59 before each add,
   * so it stays consistent with equals. A null string adds 0, and the short checkNumber is
   * sign-extended, so a checkNumber of -1 adds -1.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 59 * hash + this.cashier;
    hash = 59 * hash + this.kkmNumber;
    hash = 59 * hash + this.flags;
    hash = 59 * hash + (this.factoryNumber != null ? this.factoryNumber.hashCode() : 0);
    hash = 59 * hash + (this.softwareVersion != null ? this.softwareVersion.hashCode() : 0);
    hash = 59 * hash + this.checkNumber;
    hash = 59 * hash + this.checkState;
    return hash;
  }

  /**
   * Includes the date even though equals ignores it. The cashier value is printed under the label
   * kassir, and a null field prints as null.
   */
  @Override
  public String toString() {
    return "AtolLongState{" + "kassir=" + cashier
            + ", kkmNumber=" + kkmNumber
            + ", flags=" + flags
            + ", factoryNumber="
            + factoryNumber + ", softwareVersion="
            + softwareVersion + ", checkNumber="
            + checkNumber + ", checkState="
            + checkState + ", date=" + date + '}';
  }
}
