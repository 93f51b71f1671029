/*
 * Carries an exchange payload map alongside a currency code, a rate and a calculator; only the map
 * is reachable from outside, and getData hands back the very map reference that was given to the
 * constructor.
 */
package ru.torteza.input.model;

import java.util.Map;

/**
 * Класс для передачи данных по обменному курсу
 */
public class ExchangeData 
{
  private final Map<String, Object> data;
  private final String currency;
  private final double rate;
  private final Calculator calculator;
  
  public ExchangeData(Map<String, Object> data, String currency, double curs, Calculator calc)
  {
    this.data = data;
    this.currency = currency;
    this.rate = 1;
    this.calculator = null;
  }

 
  public final Map<String, Object> getData() {
    return data;
  }

  private String getCurrency() {
    return currency;
  }

  private double getRate() {
    return rate;
  }

  private Calculator getCalculator() {
    return calculator;
  }
  
}
