/*
 * Describes one payment as recorded at the point: the service, the account, the amounts, the time
 * and an optional receipt recipient. It is Serializable and mapped to JSON by Gson, and
 * FiscalRequest copies every value from it. Every field except recipient is final and is set by
 * the ten-argument constructor. The eleven-argument constructor chains to it and then sets
 * recipient.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PaymentRequest implements Serializable {

  /**
   * A fixed version id keeps previously serialized instances readable while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;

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
  /**
   * This field cannot be final, because the ten-argument constructor leaves it unset and the other
   * constructor assigns it only after the this(...) call. With the first constructor it stays
   * null.
   */
  @SerializedName("recipient")
  private String recipient;          // номер телефона получателя sms-чека или e-mail

  /**
   * The amounts are plain ints with no checks, and no relation between sumIn, sumOut, sumComm and
   * sumChange is enforced here.
   */
  public PaymentRequest(int docNum, int serviceId, String serviceName, String serviceGroup, String account, int sumIn,
      int sumOut, int sumComm, int sumChange, Date pointTime) {
    this.docNum = docNum;
    this.serviceId = serviceId;
    this.serviceName = serviceName;
    this.serviceGroup = serviceGroup;
    this.account = account;
    this.sumIn = sumIn;
    this.sumOut = sumOut;
    this.sumComm = sumComm;
    this.sumChange = sumChange;
    this.pointTime = pointTime;
  }

  public PaymentRequest(int docNum, int serviceId, String serviceName, String serviceGroup, String account, int sumIn,
      int sumOut, int sumComm, int sumChange, Date pointTime, String recipient) {
    // Delegating keeps the ten shared assignments in one place, and recipient is set only after
    // they are done.
    this(docNum, serviceId, serviceName, serviceGroup, account, sumIn, sumOut, sumComm, sumChange, pointTime);
    this.recipient = recipient;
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

  /**
   * The stored Date instance itself is returned, not a copy.
   */
  public Date getPointTime() {
    return pointTime;
  }

  public String getRecipient() {
    return recipient;
  }

  @Override
  public String toString() {
    return "PaymentRequest{" +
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
        '}';
  }
}
