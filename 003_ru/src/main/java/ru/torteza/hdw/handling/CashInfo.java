/*
 * Holds, in final fields, a set of currency codes, a set of Denomination values and a map from
 * Integer keys to BoxFeatures. The constructor stores the given collections as they are, and the
 * getters return those same objects, so every holder shares them.
 */
package ru.torteza.hdw.handling;

import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.BoxFeatures;

public class CashInfo {

  private final Set<String> currencies;
  private final Set<Denomination> denominations;
  /**
   * Null is accepted by the constructor and is then returned unchanged by getCashBoxInfos.
   */
  private final Map<Integer, BoxFeatures> cashBoxInfos;

  public CashInfo(Set<String> currencies, Set<Denomination> denominations, Map<Integer, BoxFeatures> cashBoxInfos) {
    this.currencies = currencies;
    this.denominations = denominations;
    this.cashBoxInfos = cashBoxInfos;
  }
  
  public Set<String> getCurrencies() {
    return currencies;
  }

  public Set<Denomination> getDenominations() {
    return denominations;
  }

  public Map<Integer, BoxFeatures> getCashBoxInfos() {
    return cashBoxInfos;
  }

  @Override
  public String toString() {
    return "CashInfo{" +
        "currencies=" + currencies +
        ", denominations=" + denominations +
        ", cashBoxInfos=" + cashBoxInfos +
        '}';
  }
}
