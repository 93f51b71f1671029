/*
 * Gson-mapped, Java-serializable record of one payment: document number, service id, name and
 * group, account, four integer sums, a point time and an optional recipient. FiscalRequest reads
 * every value here through the getters and copies it into its own fields. The two constructors
 * differ only in whether recipient is supplied.
 */
package ru.torteza.fs.client.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PaymentRequest implements Serializable {

  /**
   * Kept at 1; change it when fields change incompatibly, so stale serialized forms fail to load
   * instead of loading wrongly.
   */
  private static final long serialVersionUID = 1L;

  @SerializedName("docNum")
  private final int docNum;
  @SerializedName("serviceId")
  private final int serviceId;
  @SerializedName("serviceName")
  private final String serviceName;
  @SerializedName("serviceGroup")
  private final String serviceGroup;
  @SerializedName("account")
  private final String account;
  /**
   * The four sums are plain ints; this class enforces no unit, sign or relation between them.
   */
  @SerializedName("sumIn")
  private final int sumIn;
  @SerializedName("sumOut")
  private final int sumOut;
  @SerializedName("sumComm")
  private final int sumComm;
  @SerializedName("sumChange")
  private final int sumChange;
  @SerializedName("pointTime")
  private final Date pointTime;
  /**
   * Not final, because the longer constructor assigns it after delegating with this(...). With the
   * ten-argument constructor it stays null.
   */
  @SerializedName("recipient")
  private String recipient;

  public PaymentRequest(final int docNum, final int serviceId, final String serviceName, final String serviceGroup, final String account,
      final int sumIn, final int sumOut, final int sumComm, final int sumChange, final Date pointTime) {
    super();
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

  public PaymentRequest(final int docNum, final int serviceId, final String serviceName, final String serviceGroup, final String account,
      final int sumIn, final int sumOut, final int sumComm, final int sumChange, final Date pointTime, final String recipient) {
    // Delegation must be the first statement; it sets the ten shared fields, so only recipient is
    // assigned afterwards.
    this(docNum, serviceId, serviceName, serviceGroup, account, sumIn, sumOut, sumComm, sumChange, pointTime);
    this.recipient = recipient;
  }

  public int getDocNum() {
    return this.docNum;
  }

  public int getServiceId() {
    return this.serviceId;
  }

  public String getServiceName() {
    return this.serviceName;
  }

  public String getServiceGroup() {
    return this.serviceGroup;
  }

  public String getAccount() {
    return this.account;
  }

  public int getSumIn() {
    return this.sumIn;
  }

  public int getSumOut() {
    return this.sumOut;
  }

  public int getSumComm() {
    return this.sumComm;
  }

  public int getSumChange() {
    return this.sumChange;
  }

  public Date getPointTime() {
    // Returns the stored Date itself, so a caller changing it also changes this request and any
    // FiscalRequest that shares it.
    return this.pointTime;
  }

  public String getRecipient() {
    return recipient;
  }

  @Override
  public String toString() {
    // A recipient that was never set prints as the text null.
    return "PaymentRequest{"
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
        + '}';
  }
}
