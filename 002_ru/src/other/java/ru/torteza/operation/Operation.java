/*
 * Holds everything about one payment: the service and its type, entered form data, cash held and
 * change, the commission result, the pin code, reference points, the payment tool and a bit set of
 * flags. Most members are plain accessors. The copy constructor duplicates the four maps, the
 * SumResult and the hold-session list, but shares every other reference. Equality and hash use
 * only the id, check number and date. getLocalDate derives a point-local time from date and point,
 * so both must be set before it is called.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.torteza.app.hold.HoldSession;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

/**
 * Все финансовое о платеже
 */
public class Operation implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it makes instances serialized
     * earlier fail to deserialize.
     */
    static final long serialVersionUID = 5587199856230760758L;
    
    /**
     * Values stored in paymentTool.
     */
    public static final int PAYMENT_TOOL_CASH = 0;
    public static final int PAYMENT_TOOL_CASHLESS = 1;
    /**
     * Each FLAG_* mask is a single distinct bit, so masks combine with OR into flags, e.g.
     * FLAG_DOC_COPY | FLAG_SMS_SUCCESS = 0b0110, and are tested with AND.
     */
    public static final int FLAG_DOC_NOT_PRINTED = 0b0001;
    public static final int FLAG_DOC_COPY = 0b0010;
    public static final int FLAG_SMS_SUCCESS = 0b0100;
    public static final int FLAG_ONLINE_PAYMENT = 0b10000;
    public static final int FLAG_FISCAL_PAYMENT = 0b100000;
    public static final int FLAG_FRAUD_BLOCKING = 0b1000000;
    public static final int FLAG_SMS_AGREE = 0b10000000;
    public static final int FLAG_SAFE_SERVICE = 0b100000000;
    public static final int SEND_SMS_CHECK = 0b1000000000;
    /**
     * Declared short but the value 1024 fits and widens to int when combined with the int flags
     * field.
     */
    public static final short FLAG_ZERO_AMOUNT = 0b10000000000;
    public static final int FLAG_PAYMENT_FIXED_SUM = 0b100000000000;
    public static final int FLAG_UNDRAWN_FUNDS = 0b1000000000000;
    public static final int FLAG_PERSONAL_COMM = 0b100000000000000;
    /**
     * Bit 15 (32768), written in hex unlike the other masks.
     */
    public static final int FLAG_DOC_FISCAL = 0x8000;

    private int idOperation;
    private int checkNumber;
    private ServiceType serviceType;
    private Service service;
    private Commission commission;
    private Date date;
    private Date localDate;
    private Map<String, String> form;
    private Map<String, String> views;
    private Map<String, String> titles;
    private Map<String, InputElement> inputElements;
    private Keeper keeper;
    private Keeper change;
    private SumResult sumResult;
    private String pinCode;
    private Sum pinCodeNominal;
    private TableItem[] tableItems;
    private Point point;
    private Dealer dealer;
    private PaymentSystem paymentSystem;
    private Bank bank;
    private boolean copy;
    private Locale locale;
    private int paymentTool;
    private CashlessData cashlessData;
    /**
     * OR of FLAG_* masks; isUndrawnFundsSum and isSafeService read single bits from it.
     */
    private int flags;
    private boolean unknownProcessResult;
    private long lastProcess;
    private Date changeDate;
    private int paybackType;
    private boolean offlinePayment;
    private boolean changeDispenseError;
    private String feHash;
    private FraudControlRule fraudControlRule;
    private String eCheckAddress;
    /**
     * May be null; the copy constructor keeps null as null.
     */
    private List<HoldSession> holdSessions;
    private String fiscalControllerSerialNo;
    private String terminalSerialNo;

    /**
     * Stamps date with the creation time and starts the maps empty; LinkedHashMap keeps entries in
     * insertion order. Every other field stays null or zero, so point must be set before
     * getLocalDate and service before toString.
     */
    public Operation() {
        date = new Date();
        form = new LinkedHashMap<>();
        views = new LinkedHashMap<>();
        titles = new LinkedHashMap<>();
        inputElements = new LinkedHashMap<>();
    }

    /**
     * A null argument leaves every field at its default, including null maps and a null date,
     * unlike the no-arg constructor. A non-null source must have non-null maps, because the
     * LinkedHashMap copy constructor rejects null.
     */
    public Operation(Operation oth) {
        if(oth != null) {
            idOperation = oth.idOperation;
            checkNumber = oth.checkNumber;
            service = oth.service;
            serviceType = oth.serviceType;
            commission = oth.commission;
            date = oth.date;
            // New maps, so entries put into the copy do not appear in the source; the values
            // themselves are shared.
            form = new LinkedHashMap<>(oth.form);
            views = new LinkedHashMap<>(oth.views);
            titles = new LinkedHashMap<>(oth.titles);
            inputElements = new LinkedHashMap<>(oth.inputElements);
            keeper = oth.keeper;
            change = oth.change;
            // SumResult is duplicated through its own copy constructor, so changes to it in one
            // operation stay out of the other.
            sumResult = (oth.sumResult == null) ? null : new SumResult(oth.sumResult);
            pinCode = oth.pinCode;
            pinCodeNominal = oth.pinCodeNominal;
            // The array reference is shared, so element changes show up in both operations.
            tableItems = oth.tableItems;
            point = oth.point;
            dealer = oth.dealer;
            paymentSystem = oth.paymentSystem;
            bank = oth.bank;
            copy = oth.copy;
            locale = oth.locale;
            paymentTool = oth.paymentTool;
            cashlessData = oth.cashlessData;
            flags = oth.flags;
            unknownProcessResult = oth.unknownProcessResult;
            lastProcess = oth.lastProcess;
            changeDate = oth.changeDate;
            paybackType = oth.paybackType;
            offlinePayment = oth.offlinePayment;
            changeDispenseError = oth.changeDispenseError;
            feHash = oth.feHash;
            fraudControlRule = oth.fraudControlRule;
            eCheckAddress = oth.eCheckAddress;
            // New list holding the same HoldSession elements, so adding or removing sessions on
            // one side does not affect the other.
            holdSessions = (oth.holdSessions == null) ? null : new ArrayList<>(oth.holdSessions);
            fiscalControllerSerialNo = oth.fiscalControllerSerialNo;
            terminalSerialNo = oth.terminalSerialNo;
        }
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public Date getDate() {
        return date;
    }

    /**
     * Computed anew on each call from date and point.
     */
    public Date getLocalDate() {
        return calculateDateInTZ();
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Keeper getChange() {
        return change;
    }

    public void setChange(Keeper change) {
        this.change = change;
    }

    public Keeper getKeeper() {
        return keeper;
    }

    public void setKeeper(Keeper keeper) {
        this.keeper = keeper;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    /**
     * Returns the live map. Form, views and input elements have no setters, so callers fill these
     * maps in place.
     */
    public Map<String, String> getForm() {
        return form;
    }

    public Map<String, String> getViews() {
        return views;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public Map<String, InputElement> getInputElements() {
        return inputElements;
    }

    /**
     * Replaces the map instance; the copy constructor later copies whatever map is set here.
     */
    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public TableItem[] getTableItems() {
        return tableItems;
    }

    public void setTableItems(TableItem[] tableItems) {
        this.tableItems = tableItems;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getLastProcess() {
        return lastProcess;
    }

    public void setLastProcess(long lastProcess) {
        this.lastProcess = lastProcess;
    }

    /**
     * Identity is id, check number and date only; operations that differ in sum, service or flags
     * still compare equal if these three match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // Operation.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Operation other = (Operation) obj;
        if (this.idOperation != other.idOperation) {
            return false;
        }
        if (this.checkNumber != other.checkNumber) {
            return false;
        }
        // Dates match when they are the same reference, which includes both being null, or when
        // this date is non-null and equal by value.
        if (this.date != other.date && (this.date == null || !this.date.equals(other.date))) {
            return false;
        }
        return true;
    }
    
    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public Locale getLocale() {
        return locale;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }    

    public Sum getPinCodeNominal() {
        return pinCodeNominal;
    }

    public void setPinCodeNominal(Sum pinCodeNominal) {
        this.pinCodeNominal = pinCodeNominal;
    }

    public boolean isUnknownProcessResult() {
        return unknownProcessResult;
    }

    /**
     * True when bit 12 is set, e.g. flags = 0x1000.
     */
    public boolean isUndrawnFundsSum() {
        return (flags & FLAG_UNDRAWN_FUNDS) != 0;
    }

    public void setUnknownProcessResult(boolean unknownProcessResult) {
        this.unknownProcessResult = unknownProcessResult;
    }
    
    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public int getPaybackType() {
        return paybackType;
    }

    public void setPaybackType(int paybackType) {
        this.paybackType = paybackType;
    }

    public boolean isOfflinePayment() {
        return offlinePayment;
    }

    public void setOfflinePayment(boolean offlinePayment) {
        this.offlinePayment = offlinePayment;
    }

    /**
     * True when bit 8 (0x100) is set in flags.
     */
    public boolean isSafeService() {
        return (flags & FLAG_SAFE_SERVICE) != 0;
    }

    public boolean isChangeDispenseError() {
        return changeDispenseError;
    }

    public void setChangeDispenseError(boolean changeDispenseError) {
        this.changeDispenseError = changeDispenseError;
    }

    public String getFeHash() {
        return feHash;
    }

    public void setFeHash(String feHash) {
        this.feHash = feHash;
    }

    public FraudControlRule getFraudControlRule() {
        return fraudControlRule;
    }

    public void setFraudControlRule(FraudControlRule fraudControlRule) {
        this.fraudControlRule = fraudControlRule;
    }

    public String geteCheckAddress() {
        return eCheckAddress;
    }

    public void seteCheckAddress(String eCheckAddress) {
        this.eCheckAddress = eCheckAddress;
    }

    public List<HoldSession> getHoldSessions() {
        return holdSessions;
    }

    public void setHoldSessions(List<HoldSession> holdSessions) {
        this.holdSessions = holdSessions;
    }

    public String getFiscalControllerSerialNo() {
        return fiscalControllerSerialNo;
    }

    public void setFiscalControllerSerialNo(String fiscalControllerSerialNo) {
        this.fiscalControllerSerialNo = fiscalControllerSerialNo;
    }

    public String getTerminalSerialNo() {
        return terminalSerialNo;
    }

    public void setTerminalSerialNo(String terminalSerialNo) {
        this.terminalSerialNo = terminalSerialNo;
    }
    
    /**
     * Uses the same three fields as equals, so equal operations get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        // Example: id 1, check 2, date null gives 5*47+1 = 236, then 236*47+2 = 11094, then
        // 11094*47+0 = 521418.
        hash = 47 * hash + this.idOperation;
        hash = 47 * hash + this.checkNumber;
        hash = 47 * hash + (this.date != null ? this.date.hashCode() : 0);
        return hash;
    }

    /**
     * Shifts date by the point zone's raw offset minus the JVM default raw offset. Raw offsets
     * leave out daylight saving. Example: default UTC+3 (10800000 ms) and point UTC+5 (18000000
     * ms) give +7200000 ms, two hours later.
     */
    private Date calculateDateInTZ() {
        int pointTimezoneOffset = TimeZone.getDefault().getRawOffset();
        // Without a point time zone the offset stays at the default, so the shift is zero and the
        // date's instant is returned unchanged.
        if (point.getTimeZone() != null) {
            pointTimezoneOffset = TimeZone.getTimeZone(point.getTimeZone()).getRawOffset();
        }
        return new Date(date.getTime() + (pointTimezoneOffset - TimeZone.getDefault().getRawOffset()));
    }

    /**
     * Dereferences service for its name, so service must be set before this is called.
     */
    @Override
    public String toString() {
        return "Operation[service=" + service.getName() + ", inputElements=" + inputElements + ", id=" + idOperation + ", check=" +
                checkNumber + ", pinCode=" + pinCode + ", pinCodeNominal=" + pinCodeNominal + ", fraudControlRule=" + fraudControlRule +
                ", eCheckAddress=" + eCheckAddress + "]";
    }
}
