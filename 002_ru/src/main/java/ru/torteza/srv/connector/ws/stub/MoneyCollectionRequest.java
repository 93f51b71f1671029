/*
 * Wraps a batch of money collections for a request, typed as MoneyCollectionRequestNg.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные запроса
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoneyCollectionRequestNg")
public class MoneyCollectionRequest {
  /**
   * Each entry is written as a moneyCollection element, and a null array writes none. The setter
   * stores the caller's array without copying it.
   */
  @XmlElement(name = "moneyCollection")
  private MoneyCollectionStub[] moneyCollections;

  public MoneyCollectionStub[] getMoneyCollections() {
    return moneyCollections;
  }

  public void setMoneyCollections(MoneyCollectionStub[] moneyCollections) {
    this.moneyCollections = moneyCollections;
  }
}
