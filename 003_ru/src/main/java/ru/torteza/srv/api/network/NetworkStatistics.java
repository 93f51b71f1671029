package ru.torteza.srv.api.network;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Представляет статистику работы с сервером
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkStatistics")
public class NetworkStatistics implements Serializable {
  /**
   * Fixed value so serialized instances stay readable across builds; changing it makes earlier
   * streams fail to deserialize.
   */
  private static final long serialVersionUID = -5571690197258933465L;
  /**
   * Written as XML attributes "from" and "to"; a null date leaves the attribute out.
   */
  @XmlAttribute(name = "from")
  private Date from;
  @XmlAttribute(name = "to")
  private Date to;
  /**
   * "ne" counts failed requests and "nt" all requests. Setters do no checks, so nothing keeps
   * networkError at or below networkTotal.
   */
  @XmlAttribute(name = "ne")
  private int networkError;
  @XmlAttribute(name = "nt")
  private int networkTotal;

  /**
   * @return начала вермени сбора статистики
   */
  public Date getFrom() {
    return from;
  }

  /**
   * @param from устанавливает время начала сбора статистики
   */
  public void setFrom(Date from) {
    this.from = from;
  }

  /**
   * @return количество ошибочных запросов
   */
  public int getNetworkError() {
    return networkError;
  }

  /**
   * @param networkError устанавливает количество ошибочных запросов
   */
  public void setNetworkError(int networkError) {
    this.networkError = networkError;
  }

  /**
   * @return количество всех запросов
   */
  public int getNetworkTotal() {
    return networkTotal;
  }

  /**
   * @param networkTotal сколько всего запросов
   */
  public void setNetworkTotal(int networkTotal) {
    this.networkTotal = networkTotal;
  }

  /**
   * @return время окончания сбора статистики
   */
  public Date getTo() {
    return to;
  }

  /**
   * @param to устанавливает время окончания сбора статистики
   */
  public void setTo(Date to) {
    this.to = to;
  }

  @Override
  public String toString() {
    return "NetworkStatistics{" + "from=" + from + ",to=" + to + ",networkError=" + networkError +
           ",networkTotal=" + networkTotal + '}';
  }
}
