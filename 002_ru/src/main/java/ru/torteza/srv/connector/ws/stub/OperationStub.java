/*
 * Bundles one operation into a single Operation element: ids, date, receipt number, entered input
 * elements, keeper and change keepers, sum result, pin data, cashless data and hold sessions.
 * Every field has a plain getter and setter with no checks, so callers fill it piece by piece
 * before marshalling. Primitive numbers are always written. Boxed, string and object fields appear
 * only when non-null.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.app.hold.HoldSession;
import ru.torteza.cash.Sum;
import ru.torteza.operation.CashlessData;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

/**
 * Операция, состоявшаяся на диммоне
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Operation")
public class OperationStub{

  /**
   * The explicit 0 equals the int default, so an unset operation is written as id="0".
   */
  @XmlAttribute(name = "id")
  private int idOperation = 0;

  @XmlAttribute(name = "check")
  private int checkNumber;    //номер квитанции

  @XmlAttribute(name = "sid")
  private int idService;

  @XmlAttribute(name = "cid")
  private int idCommission;

  @XmlAttribute(name = "date")
  private Date date;

  /**
   * Starts as an empty LinkedList, so callers can append through getInputElements without a null
   * check. Each entry is written as its own inputElement element, and setInputElements may replace
   * the list with null.
   */
  @XmlElement(name ="inputElement")
  private List<InputElement> inputElements = new LinkedList<InputElement>();

  @XmlElement(name = "keeper")
  private KeeperStub keeper;

  /**
   * Uses the same KeeperStub type as keeper, but under the change element name.
   */
  @XmlElement(name = "change")
  private KeeperStub change;

  @XmlElement(name = "sum")
  private SumResult sumResult;

  @XmlAttribute(name = "pin")
  private String pinCode;

  @XmlElement(name = "pinSum")
  private Sum pinCodeNominal;

  /**
   * An int mapped as a child element rather than an attribute, so a paymentTool element holding 0
   * appears even when never set.
   */
  @XmlElement(name = "paymentTool")
  private int paymentTool;

  @XmlElement(name = "cashless")
  private CashlessData cashlessData;

  /**
   * Boxed, so a null value drops the flags attribute, while 0 is still written.
   */
  @XmlAttribute(name = "flags")
  private Integer flags;

  @XmlAttribute(name = "cdate")
  private Date changeDate;

  @XmlAttribute(name = "feHash")
  private String feHash;

  /**
   * The entries appear as session elements inside one sessions wrapper. With a null list, neither
   * the wrapper nor any session is written.
   */
  @XmlElementWrapper(name = "sessions")
  @XmlElement(name = "session")
  private List<HoldSession> holdSessions;

  /**
   * JAXB uses this constructor when reading, so only the field initialisers above apply.
   */
  public OperationStub() {

  }

  public int getCheckNumber() {
    return checkNumber;
  }

  public Date getDate() {
    return date;
  }

  public int getIdCommission() {
    return idCommission;
  }

  public int getIdOperation() {
    return idOperation;
  }

  public int getIdService() {
    return idService;
  }

  public KeeperStub getKeeper() {
    return keeper;
  }

  public String getPinCode() {
    return pinCode;
  }

  public SumResult getSumResult() {
    return sumResult;
  }

  public void setCheckNumber(int checkNumber) {
    this.checkNumber = checkNumber;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setIdCommission(int idCommission) {
    this.idCommission = idCommission;
  }

  public void setIdOperation(int idOperation) {
    this.idOperation = idOperation;
  }

  public void setIdService(int idService) {
    this.idService = idService;
  }

  public void setKeeper(KeeperStub keeper) {
    this.keeper = keeper;
  }

  public void setPinCode(String pinCode) {
    this.pinCode = pinCode;
  }

  public void setSumResult(SumResult sumResult) {
    this.sumResult = sumResult;
  }

  public KeeperStub getChange() {
    return change;
  }

  public void setChange(KeeperStub change) {
    this.change = change;
  }

  public Sum getPinCodeNominal() {
    return pinCodeNominal;
  }

  public void setPinCodeNominal(Sum pinCodeNominal) {
    this.pinCodeNominal = pinCodeNominal;
  }

  public int getPaymentTool() {
    return paymentTool;
  }

  public void setPaymentTool(int paymentTool) {
    this.paymentTool = paymentTool;
  }

  public CashlessData getCashlessData() {
    return cashlessData;
  }

  public void setCashlessData(CashlessData cashlessData) {
    this.cashlessData = cashlessData;
  }

  public Integer getFlags() {
    return flags;
  }

  public void setFlags(Integer flags) {
    this.flags = flags;
  }

  public Date getChangeDate() {
    return changeDate;
  }

  public void setChangeDate(Date changeDate) {
    this.changeDate = changeDate;
  }

  /**
   * Returns the live list, so additions through it change this operation directly.
   */
  public List<InputElement> getInputElements() {
    return inputElements;
  }

  public void setInputElements(List<InputElement> inputElements) {
    this.inputElements = inputElements;
  }

  public String getFeHash() {
    return feHash;
  }

  public void setFeHash(String feHash) {
    this.feHash = feHash;
  }

  public List<HoldSession> getHoldSessions() {
    return holdSessions;
  }

  public void setHoldSessions(List<HoldSession> holdSessions) {
    this.holdSessions = holdSessions;
  }
}
