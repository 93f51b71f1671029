/*
 * Keeps the state of one terminal session: the payments made so far, a keeper and a change Keeper,
 * the chosen service and commission, sum limits and results, and flags such as timeout, cancel and
 * fraud. Every field is read and written through its own getter and setter, and no setter
 * validates its value. The int fields paybackType, paymentType and paymentTool hold codes from the
 * PAYBACK_, PAYMENT_TYPE_ and PAYMENT_TOOL_ constants. Because the class is Serializable, a whole
 * pack, including its payments, can be written out and read back.
 */
package ru.torteza.app.session;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.app.hold.HoldSession;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

public class Pack implements Serializable {

    /**
     * Starts as an empty LinkedList, so getPayments returns a non-null list for a new pack;
     * setPayments replaces the list and accepts null.
     */
    private List<Payment> payments = new LinkedList<>();
    /**
     * Both Keepers are created together with the pack, so getKeeper and getChange return non-null
     * objects until a setter stores null.
     */
    private Keeper keeper = new Keeper();
    private Keeper change = new Keeper();
    /**
     * Creation time of the pack, fixed when the object is built; there is no setter, but getDate
     * returns this same Date object rather than a copy.
     */
    private final Date date = new Date();
    /**
     * Fixed stream version for Java serialization; a stream written under a different value fails
     * to read back with InvalidClassException. Every non-null field must also hold a Serializable
     * object, or writing the pack fails with NotSerializableException.
     */
    static final long serialVersionUID = 1632469992915762973L;


    // Нет возврата
    public static final int PAYBACK_NONE = 0;
    // Возврат номера пин-кода оплаты
    public static final int PAYBACK_PIN = 1;
    // Возврат сдачи наличными
    public static final int PAYBACK_CASH = 2;
    // Возврат наличных на другие услуги
    public static final int PAYBACK_SERVICE = 3;
    // Отложенный возврат
    public static final int PAYBACK_DEFERRED = 4;
    // Возврат в отложенное сохранение
    public static final int PAYBACK_TO_SAVE = 5;
    // Зачисление на мобильный
    public static final int PAYBACK_MOBILE = 6;
    // Возврат на карту
    public static final int PAYBACK_CARD_REVERS = 7;
    // Перенос в КУП
    public static final int PAYBACK_TO_KEEPER = 8;


    // Тип операции
    // По умолчанию
    public static final int PAYMENT_TYPE_DEFAULT = 0;
    /**
     * Code 1 in the payment type set stored in paymentType; nothing checks that a stored value is
     * one of these codes.
     */
    public static final int PAYMENT_TYPE_GIFT = 1;
    // Выплата
    public static final int PAYMENT_TYPE_PAYOUT = 2;


    // Инструмент операции
    // наличные
    public static final int PAYMENT_TOOL_CASH = 0;
    // фирменная карта
    public static final int PAYMENT_TOOL_CBC = 1;
    // банковская карта
    public static final int PAYMENT_TOOL_BANKCARD = 2;
    /**
     * Tool code 3, listed beside PAYMENT_TOOL_BANKCARD and stored in paymentTool.
     */
    public static final int PAYMENT_TOOL_BANKCARD_OTHER = 3;
    /**
     * Tool code 4; it is separate from PAYBACK_TO_KEEPER, which is code 8 in the payback set.
     */
    public static final int PAYMENT_TOOL_KEEPER = 4;


    /**
     * The service being paid for; paybackService below is a separate reference that the payback
     * settings use.
     */
    private Service service;
    private Commission commission;
    /**
     * Null until setLastPaymentData is called, and the setter stores the given map itself, not a
     * copy.
     */
    private Map<String, Object> lastPaymentData;

    // Платеж для возврата сдачи
    private Payment payback;
    // Карта возврата (пин-код и номинал)
    private CashBackCard cbc;
    private boolean timeout;
    private boolean printByOne;
    /**
     * Holds one of the PAYBACK_ codes from 0 to 8; a new pack starts at 0, which equals
     * PAYBACK_NONE.
     */
    private int paybackType;
    private boolean cancel;

    /**
     * This and every other Sum field below start as null and stay null until their setter is
     * called.
     */
    private Sum operationSum;
    private Sum recommendedSum;
    private String sumDistributionType;
    private SumResult sumResult;
    /**
     * Starts at 0, which matches PAYMENT_TYPE_DEFAULT.
     */
    private int paymentType;
    /**
     * Starts at 0, which matches PAYMENT_TOOL_CASH, so a pack whose tool is never set reads as a
     * cash payment.
     */
    private int paymentTool;
    private CashlessData cashlessData;
    private boolean unknownProcessResult;
    private boolean fraud;
    //Признак проверки индивидуальных комиссий
    private boolean personalComm;
    //Нижний порог суммы
    private Sum minSum;
    //Верхний порог суммы
    private Sum maxSum;
    // Максимально доступная сумма для внесения
    private Sum maxDepositSum;

    /**
     * Declared as Object, so a reader must cast it to whatever type the writer stored; a wrong
     * cast fails with ClassCastException.
     */
    private Object paybackData;
    private Service paybackService;

    //Необходимость отмены операции из-за невозможности выдачи сдачи с основного счета
    private boolean changeDispenseError;
    //Разрешение возврата к последнему экрану
    private boolean allowReturn;
    private boolean zeroAmount;
    private FeeSum providerFee;

    // Признак фиксации суммы
    private boolean fixedSum;

    private FraudControlRule fraudControlRule;

    // Признак частичного платежа
    private boolean partPaySum;

    // Признак невыведенного платежа
    private boolean undrawnFundsSum;

    /**
     * Null until setHoldSessions is called, unlike payments, which starts as an empty list.
     */
    private List<HoldSession> holdSessions;

    /**
     * Null until set.
     */
    private String changeNumber;


    /**
     * Returns the Keeper object itself, so changes made through it are seen by this pack.
     */
    public Keeper getChange() {
        return change;
    }

    public void setChange(Keeper change) {
        this.change = change;
    }

    public Keeper getKeeper() {
        return keeper;
    }


    /**
     * Replaces the Keeper created with the pack; storing null makes getKeeper return null
     * afterwards.
     */
    public void setKeeper(Keeper keeper) {
        this.keeper = keeper;
    }

    public CashBackCard getCbc() {
        return cbc;
    }

    public void setCbc(CashBackCard cbc) {
        this.cbc = cbc;
    }

    public Payment getPayback() {
        return payback;
    }

    public void setPayback(Payment payback) {
        this.payback = payback;
    }

    public boolean isPrintByOne() {
        return printByOne;
    }

    public void setPrintByOne(boolean printByOne) {
        this.printByOne = printByOne;
    }

    public boolean isPartPaySum(){
        return partPaySum;
    }

    public void setPartPaySum(boolean nPartPaySum){
        partPaySum = nPartPaySum;
    }

    public boolean isUndrawnFundsSum(){
        return undrawnFundsSum;
    }

    public void setUndrawnFundsSum(boolean nUndrawnFundsSum){
        undrawnFundsSum = nUndrawnFundsSum;
    }


    public int getPaybackType() {
        return paybackType;
    }

    public void setPaybackType(int paybackType) {
        this.paybackType = paybackType;
    }

    public Map<String, Object> getLastPaymentData() {
        return lastPaymentData;
    }

    /**
     * The parameter is named payments, but it fills lastPaymentData and leaves the payments list
     * untouched.
     */
    public void setLastPaymentData(Map<String, Object> payments) {
        this.lastPaymentData = payments;
    }

    /**
     * Returns the list itself, not a copy, so adding or removing entries changes this pack's
     * payments.
     */
    public List<Payment> getPayments() {
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the creation Date fixed in the field initializer.
     */
    public Date getDate() {
        return date;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Sum getOperationSum() {
        return operationSum;
    }

    public void setOperationSum(Sum operationSum) {
        this.operationSum = operationSum;
    }

    public Sum getRecommendedSum() {
        return recommendedSum;
    }

    public void setRecommendedSum(Sum recommendedSum) {
        this.recommendedSum = recommendedSum;
    }

    public String getSumDistributionType() {
        return sumDistributionType;
    }

    public void setSumDistributionType(String sumDistributionType) {
        this.sumDistributionType = sumDistributionType;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    /**
     * Stores the reference as given; a later change to that SumResult object shows through
     * getSumResult.
     */
    public void setSumResult(SumResult resultSum) {
        this.sumResult = resultSum;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getPaymentType() {
        return paymentType;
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

    public boolean isUnknownProcessResult() {
        return unknownProcessResult;
    }

    public void setUnknownProcessResult(boolean unknownProcessResult) {
        this.unknownProcessResult = unknownProcessResult;
    }

    public boolean isFraud() {
        return fraud;
    }

    public void setFraud(boolean fraud) {
        this.fraud = fraud;
    }

    public boolean isPersonalComm() {
        return personalComm;
    }

    public void setPersonalComm(boolean personalComm) {
        this.personalComm = personalComm;
    }

    public Sum getMinSum() {
        return minSum;
    }

    public void setMinSum(Sum minSum) {
        this.minSum = minSum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    public void setMaxSum(Sum maxSum) {
        this.maxSum = maxSum;
    }

    public Sum getMaxDepositSum() {
        return maxDepositSum;
    }

    public void setMaxDepositSum(Sum maxDepositSum) {
        this.maxDepositSum = maxDepositSum;
    }

    /**
     * Returns exactly what setPaybackData stored, including null.
     */
    public Object getPaybackData() {
        return paybackData;
    }

    public void setPaybackData(Object paybackData) {
        this.paybackData = paybackData;
    }

    public Service getPaybackService() {
        return paybackService;
    }

    public void setPaybackService(Service paybackService) {
        this.paybackService = paybackService;
    }

    public boolean isChangeDispenseError() {
        return changeDispenseError;
    }

    public void setChangeDispenseError(boolean changeDispenseError) {
        this.changeDispenseError = changeDispenseError;
    }

    public boolean isAllowReturn() {
        return allowReturn;
    }

    public void setAllowReturn(boolean allowReturn) {
        this.allowReturn = allowReturn;
    }

    public boolean isZeroAmount() {
        return zeroAmount;
    }

    public void setZeroAmount(boolean zeroAmount) {
        this.zeroAmount = zeroAmount;
    }
    
    /**
     * Null until setProviderFee is called.
     */
    public FeeSum getProviderFee() {
	return providerFee;
    }

    public void setProviderFee(FeeSum providerFee) {
	this.providerFee = providerFee;
    }

    public boolean isFixedSum() {
        return fixedSum;
    }

    public void setFixedSum(boolean fixedSum) {
        this.fixedSum = fixedSum;
    }

    public FraudControlRule getFraudControlRule() {
        return fraudControlRule;
    }

    public void setFraudControlRule(FraudControlRule fraudControlRule) {
        this.fraudControlRule = fraudControlRule;
    }

    public List<HoldSession> getHoldSessions() {
        return holdSessions;
    }

    public void setHoldSessions(List<HoldSession> holdSessions) {
        // Stores the given list itself; the pack keeps no copy of its own.
        this.holdSessions = holdSessions;
    }

    public String getChangeNumber() {
        return changeNumber;
    }

    public void setChangeNumber(String changeNumber) {
        // Accepts any string, including null.
        this.changeNumber = changeNumber;
    }
}
