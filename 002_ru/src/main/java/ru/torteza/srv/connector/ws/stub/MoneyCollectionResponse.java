/*
 * Wraps the money collections returned in a response, typed as MoneyCollectionResponseNg.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoneyCollectionResponseNg")
public class MoneyCollectionResponse {
  /**
   * Same element name and array handling as the request, so both sides use the same
   * moneyCollection elements.
   */
  @XmlElement(name = "moneyCollection")
  private MoneyCollectionStub[] moneyCollections;

  public void setMoneyCollections(MoneyCollectionStub[] moneyCollections) {
    this.moneyCollections = moneyCollections;
  }

  public MoneyCollectionStub[] getMoneyCollections() {
    return moneyCollections;
  }
}
