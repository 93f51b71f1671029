/*
 * Mutable snapshot of a device's status fields, filled in through setters. Equality and hashing
 * use every field except date, so two snapshots taken at different times with the same values are
 * equal.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.util.Date;

public final class TreasurerLongState {
  private static int LEVEL_FIRST = 1;
  private static int LEVEL_SECOND = 2;
  private int cashier;
  private int kkmNumber;
  private int flags;
  private String factoryNumber;
  private String softwareVersion;
  private short checkNumber;
  private int checkState;
  private Date date;
  
  private short getCheckNumber() {
    return this.checkNumber;
  }
  
  public final void setCheckNumber(short checkNumber) {
    this.checkNumber = checkNumber;
  }
  
  private int getCheckState() {
    return this.checkState;
  }
  
  public final void setCheckState(int checkState) {
    this.checkState = checkState;
  }
  
  public final String getFactoryNumber() {
    return this.factoryNumber;
  }
  
  public final void setFactoryNumber(String factoryNumber) {
    this.factoryNumber = factoryNumber;
  }
  
  public final int getFlags() {
    return this.flags;
  }
  
  public final void setFlags(int flags) {
    this.flags = flags;
  }
  
  private int getCashier() {
    return this.cashier;
  }
  
  public final void setCashier(int cashier) {
    this.cashier = cashier;
  }
  
  public final int getKkmNumber() {
    return this.kkmNumber;
  }
  
  public final void setKkmNumber(int kkmNumber) {
    this.kkmNumber = kkmNumber;
  }
  
  public final String getSoftwareVersion() {
    return this.softwareVersion;
  }
  
  public final void setSoftwareVersion(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }
  
  public final Date getDate() {
    return this.date;
  }
  
  public final void setDate(Date date) {
    this.date = date;
  }
  
  /**
   * Requires the exact same class, compares strings in a null-safe way, and ignores date, which
   * keeps it consistent with hashCode.
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    TreasurerLongState other = (TreasurerLongState) obj;
    if (this.cashier != other.cashier) {
      return false;
    }
    if (this.kkmNumber != other.kkmNumber) {
      return false;
    }
    if (this.flags != other.flags) {
      return false;
    }
    if ((this.factoryNumber == null) ? (other.factoryNumber != null) : (!this.factoryNumber.equals(other.factoryNumber))) {
      return false;
    }
    if ((this.softwareVersion == null) ? (other.softwareVersion != null) : (!this.softwareVersion.equals(other.softwareVersion))) {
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
   * Folds the same fields that equals compares, starting at 3 and multiplying by 59 at each step.
   * For example, if cashier is 1 and every other field is 0 or null, the first step gives
   * 3*59+1=178. checkNumber is sign-extended, so a value of -1 adds -1.
   */
  @Override
  public final int hashCode() {
    int hash = 3;
    hash = 59 * hash + this.cashier;
    hash = 59 * hash + this.kkmNumber;
    hash = 59 * hash + this.flags;
    hash = 59 * hash + ((this.factoryNumber != null) ? this.factoryNumber.hashCode() : 0);
    hash = 59 * hash + ((this.softwareVersion != null) ? this.softwareVersion.hashCode() : 0);
    hash = 59 * hash + this.checkNumber;
    hash = 59 * hash + this.checkState;
    return hash;
  }
  
  /**
   * Unlike equals and hashCode, the text includes date.
   */
  @Override
  public final String toString() {
    return "TreasurerLongState{" + "kassir=" + this.cashier + ", kkmNumber=" + this.kkmNumber + ", flags=" + this.flags + ", factoryNumber=" + this.factoryNumber + ", softwareVersion=" + this.softwareVersion + ", checkNumber=" + this.checkNumber + ", checkState=" + this.checkState + ", date=" + this.date + '}';
  }
}
