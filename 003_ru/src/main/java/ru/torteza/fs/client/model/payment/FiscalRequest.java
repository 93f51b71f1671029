/*
 * Flat Gson-mapped object merging one PaymentRequest with five point values under the listed JSON
 * keys. The constructor copies the eleven payment values through the PaymentRequest getters. It
 * then stores server, agentId, pointNum, pointGroup and cityCode as given, without validation or
 * conversion. Its getters are private, so outside code sees the values only through toString or
 * through Gson, which reads fields directly.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Final, with final fields and no setters, so the content is fixed once constructed.
 */
public final class FiscalRequest {

  /** Номер операции по чеку. */
  @SerializedName("docNum")
  private final int docNum;
  /** Номер сервиса по чеку. */
  @SerializedName("serviceId")
  private final int serviceId;
  /** Наименование сервиса по чеку. */
  @SerializedName("serviceName")
  private final String serviceName;
  /** Группа услуг. */
  @SerializedName("serviceGroup")
  private final String serviceGroup;
  /** Счет. */
  @SerializedName("account")
  private final String account;
  /** Внесено всего. */
  @SerializedName("sumIn")
  private final int sumIn;
  /** Зачислено. */
  @SerializedName("sumOut")
  private final int sumOut;
  /** Комиссия. */
  @SerializedName("sumComm")
  private final int sumComm;
  /** Сдача. */
  @SerializedName("sumChange")
  private final int sumChange;
  /** Время операции на терминале. */
  @SerializedName("pointTime")
  private final Date pointTime;
  /** Получатель. */
  @SerializedName("recipient")
  private final String recipient;
  /** Сервер. */
  @SerializedName("server")
  private final String server;
  /** Идентификатор агента. */
  @SerializedName("agentId")
  private final int agentId;
  /** Номер точки приема платежей. */
  @SerializedName("pointNum")
  private final int pointNum;
  /** Код группы точки приема платежей. */
  @SerializedName("pointGroup")
  private final String pointGroup;
  /** Код города. */
  @SerializedName("cityCode")
  private final String cityCode;

  /**
   * paymentRequest must not be null, because all of its getters are called at once. The point
   * values are passed separately, in the same order as the RalriroParams getters.
   */
  public FiscalRequest(final PaymentRequest paymentRequest, final String server, final int agentId, final int pointNum, final String pointGroup,
      final String cityCode) {

    super();
    this.docNum = paymentRequest.getDocNum();
    this.serviceId = paymentRequest.getServiceId();
    this.serviceName = paymentRequest.getServiceName();
    this.serviceGroup = paymentRequest.getServiceGroup();
    this.account = paymentRequest.getAccount();
    // The sums are copied unchanged, with no check between them. For example, sumIn 1000, sumOut
    // 950, sumComm 50 and sumChange 0 pass through as is, and so would any inconsistent set.
    this.sumIn = paymentRequest.getSumIn();
    this.sumOut = paymentRequest.getSumOut();
    this.sumComm = paymentRequest.getSumComm();
    this.sumChange = paymentRequest.getSumChange();
    // Shares the PaymentRequest's Date instance, so both objects see any later change to it.
    this.pointTime = paymentRequest.getPointTime();
    // Null when the PaymentRequest was built with its ten-argument constructor.
    this.recipient = paymentRequest.getRecipient();
    // From here on, values come from the caller, not from paymentRequest. A null server,
    // pointGroup or cityCode is stored as null, and Gson by default omits null fields from the
    // JSON.
    this.server = server;
    this.agentId = agentId;
    this.pointNum = pointNum;
    this.pointGroup = pointGroup;
    this.cityCode = cityCode;
  }

  private int getDocNum() {

    return this.docNum;
  }

  private int getServiceId() {

    return this.serviceId;
  }

  private String getServiceName() {

    return this.serviceName;
  }

  private String getServiceGroup() {

    return this.serviceGroup;
  }

  private String getAccount() {

    return this.account;
  }

  private int getSumIn() {

    return this.sumIn;
  }

  private int getSumOut() {

    return this.sumOut;
  }

  private int getSumComm() {

    return this.sumComm;
  }

  private int getSumChange() {

    return this.sumChange;
  }

  private Date getPointTime() {

    return this.pointTime;
  }

  private String getRecipient() {

    return this.recipient;
  }

  private String getServer() {

    return this.server;
  }

  private int getAgentId() {

    return this.agentId;
  }

  private int getPointNum() {

    return this.pointNum;
  }

  private String getPointGroup() {

    return this.pointGroup;
  }

  private String getCityCode() {

    return this.cityCode;
  }

  @Override
  public final String toString() {

    // Prints all sixteen fields in declaration order, including account and recipient as stored.
    return "FiscalRequest{"
        + "docNum=" + this.docNum
        + ", serviceId=" + this.serviceId
        + ", serviceName='" + this.serviceName + '\''
        + ", serviceGroup='" + this.serviceGroup + '\''
        + ", account='" + this.account + '\''
        + ", sumIn=" + this.sumIn
        + ", sumOut=" + this.sumOut
        + ", sumComm=" + this.sumComm
        + ", sumChange=" + this.sumChange
        + ", pointTime=" + this.pointTime
        + ", recipient='" + this.recipient + '\''
        + ", server='" + this.server + '\''
        + ", agentId=" + this.agentId
        + ", pointNum=" + this.pointNum
        + ", pointGroup='" + this.pointGroup + '\''
        + ", cityCode='" + this.cityCode + '\''
        + '}';
  }

}
