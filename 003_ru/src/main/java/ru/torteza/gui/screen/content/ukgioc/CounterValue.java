/*
 * Mutable bean for one named entry holding previous and current values, a used amount, a tariff, a
 * sum, an extra amount, free text, a code, a flag and a decimal-place count. The numeric fields
 * are boxed Double, so each can be null until set. The static formatValue turns such a value into
 * display text and shows null as a dash.
 */
package ru.torteza.gui.screen.content.ukgioc;

import java.text.NumberFormat;

public class CounterValue {
  private String name;
  private boolean xfc;
  private Double previous;
  private Double current;
  private Double used;
  private Double tarrif;
  private Double sum;
  private Double dop;
  /**
   * Decimal places, 2 unless setDp changes it; formatValue takes its own dp argument instead of
   * reading this field.
   */
  private int dp = 2;
  private String info;
  private String code;
  
  public Double getCurrent() {
    return current;
  }

  public int getDp() {
    return dp;
  }

  public String getInfo() {
    return info;
  }

  public String getName() {
    return name;
  }

  public Double getPrevious() {
    return previous;
  }
  
  public Double getTarrif() {
    return tarrif;
  }

  public Double getUsed() {
    return used;
  }

  public boolean isXfc() {
    return xfc;
  }

  public void setCurrent(Double current) {
    this.current = current;
  }

  public void setDp(int dp) {
    this.dp = dp;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPrevious(Double previous) {
    this.previous = previous;
  }

  public void setTarrif(Double tarrif) {
    this.tarrif = tarrif;
  }

  public void setUsed(Double used) {
    this.used = used;
  }

  public void setXfc(boolean xfc) {
    this.xfc = xfc;
  }
  
  public Double getSum() {
    return sum;
  }

  public Double getDop() {
    return dop;
  }
  
  public void setDop(Double dop) {
    this.dop = dop;
  }
  public void setSum(Double sum) {
    this.sum = sum;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  /**
   * Formats with exactly dp fraction digits and no grouping, using the default locale's number
   * format. It then turns a comma into a dot, so the separator is a dot even in comma locales.
   * With dp 2, 1234.5 gives "1234.50", 3.14159 gives "3.14" and null gives "-".
   */
  public static String formatValue(int dp, Double value) {
    if (value != null) {
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(dp);
      nf.setMinimumFractionDigits(dp);
      nf.setGroupingUsed(false);
      return nf.format(value).replace(',', '.');
    } else {
      return "-";
    }
  }

  @Override
  public String toString() {
    return "CounterValue{" + "name=" + name + ", xfc=" + xfc + ", previous=" + previous + ", current=" + current + ", used=" + used + ", tarrif=" + tarrif + ", sum=" + sum + ", dop=" + dop + ", dp=" + dp + ", info=" + info + ", code=" + code + '}';
  }
 
}
