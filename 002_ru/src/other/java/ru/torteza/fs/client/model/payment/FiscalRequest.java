/*
 * Builds the outgoing fiscal request by combining the payment values of one PaymentRequest with
 * the identifiers of the sending point. Gson serializes it to JSON under the @SerializedName keys.
 * The constructor copies eleven values from the request and takes five point values as arguments,
 * and the object is read-only after that. Unlike PaymentRequest and FiscalData it does not
 * implement Serializable.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FiscalRequest {

  /**
   * The keys of the first eleven fields are the same as PaymentRequest's, one for one, so the
   * payment part keeps its JSON names.
   */
  @SerializedName("docNum")
  private final int docNum;          // номер документа внутри pos
  @SerializedName("serviceId")
  private final int serviceId;       // идентификатор услуги (поставщика)
  @SerializedName("serviceName")
  private final String serviceName;  // наименование услуги (поставщика)
  @SerializedName("serviceGroup")
  private final String serviceGroup; // код категории услуги
  @SerializedName("account")
  private final String account;      // номер счета клиента
  @SerializedName("sumIn")
  private final int sumIn;           // сумма введенная в купюроприемнике, коп.
  @SerializedName("sumOut")
  private final int sumOut;          // сумма платежа без учета комиссии
  @SerializedName("sumComm")
  private final int sumComm;         // сумма комиссии
  @SerializedName("sumChange")
  private final int sumChange;       // сумма изьятия из купюроприемника
  @SerializedName("pointTime")
  private final Date pointTime;      // время совершения платежа (по pos)
  @SerializedName("recipient")
  private final String recipient;    //  номер телефона получателя sms-чека или e-mail
  @SerializedName("server")
  private final String server;       // уникальный идентификатор pos
  @SerializedName("agentId")
  private final int agentId;         // код точки pos
  @SerializedName("pointNum")
  private final int pointNum;        // номер точки (терминала)
  @SerializedName("pointGroup")
  private final String pointGroup;   // наименование региона
  @SerializedName("cityCode")
  private final String cityCode;     // код города

  /**
   * request must not be null, because the first getter call on it would throw
   * NullPointerException. The values are read once, so the request object is not kept.
   */
  public FiscalRequest(PaymentRequest request, String server, int agentId, int pointNum, String pointGroup, String cityCode) {
    this.docNum = request.getDocNum();
    this.serviceId = request.getServiceId();
    this.serviceName = request.getServiceName();
    this.serviceGroup = request.getServiceGroup();
    this.account = request.getAccount();
    this.sumIn = request.getSumIn();
    this.sumOut = request.getSumOut();
    this.sumComm = request.getSumComm();
    this.sumChange = request.getSumChange();
    // The same Date instance as in the request is kept, not a copy.
    this.pointTime = request.getPointTime();
    // This is null when the request was built with the ten-argument PaymentRequest constructor.
    this.recipient = request.getRecipient();
    this.server = server;
    this.agentId = agentId;
    this.pointNum = pointNum;
    this.pointGroup = pointGroup;
    this.cityCode = cityCode;
  }

  public int getDocNum() {
    return docNum;
  }

  public int getServiceId() {
    return serviceId;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceGroup() {
    return serviceGroup;
  }

  public String getAccount() {
    return account;
  }

  public int getSumIn() {
    return sumIn;
  }

  public int getSumOut() {
    return sumOut;
  }

  public int getSumComm() {
    return sumComm;
  }

  public int getSumChange() {
    return sumChange;
  }

  public Date getPointTime() {
    return pointTime;
  }

  public String getRecipient() {
    return recipient;
  }

  public String getServer() {
    return server;
  }

  public int getAgentId() {
    return agentId;
  }

  public int getPointNum() {
    return pointNum;
  }

  public String getPointGroup() {
    return pointGroup;
  }

  public String getCityCode() {
    return cityCode;
  }

  /**
   * Lists all sixteen fields in declaration order.
   */
  @Override
  public String toString() {
    return "FiscalRequest{" +
        "docNum=" + docNum +
        ", serviceId=" + serviceId +
        ", serviceName='" + serviceName + '\'' +
        ", serviceGroup='" + serviceGroup + '\'' +
        ", account='" + account + '\'' +
        ", sumIn=" + sumIn +
        ", sumOut=" + sumOut +
        ", sumComm=" + sumComm +
        ", sumChange=" + sumChange +
        ", pointTime=" + pointTime +
        ", recipient='" + recipient + '\'' +
        ", server='" + server + '\'' +
        ", agentId=" + agentId +
        ", pointNum=" + pointNum +
        ", pointGroup='" + pointGroup + '\'' +
        ", cityCode='" + cityCode + '\'' +
        '}';
  }
}
