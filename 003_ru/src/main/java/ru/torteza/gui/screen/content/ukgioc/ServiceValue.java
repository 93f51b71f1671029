/*
 * Mutable bean pairing a name and a code with an amount and a manual flag. It is filled either by
 * the no-argument constructor plus setters or by the three-value constructor, which leaves code
 * null.
 */
package ru.torteza.gui.screen.content.ukgioc;

public class ServiceValue {
  private String name;
  private boolean manual;
  /**
   * Primitive double, so it reads 0.0 rather than null when never set, unlike the Double fields of
   * CounterValue.
   */
  private double summ;
  private String code;

  public ServiceValue() {
  }

  public ServiceValue(String name, boolean manual, double summ) {
    this.name = name;
    this.manual = manual;
    this.summ = summ;
  }

  public String getName() {
    return name;
  }

  public boolean isManual() {
    return manual;
  }

  public double getSumm() {
    return summ;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setManual(boolean manual) {
    this.manual = manual;
  }

  public void setSumm(double summ) {
    this.summ = summ;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return "ServiceValue{" + "name=" + name + ", manual=" + manual + ", summ=" + summ + '}';
  }
  
}
