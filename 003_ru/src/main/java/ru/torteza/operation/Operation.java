/*
 * Models one payment transaction: its service, form input, cash keepers, commission result, point
 * of sale and cashless details, plus a bit mask of status flags. Most state is set through setters
 * after construction. Identity is the id, the check number and the creation date: equals and
 * hashCode both use exactly these three fields. The local date is not stored. It is computed on
 * each call from the creation date and the point's time zone, so a point must be set first. The
 * copy constructor gives the copy its own maps and hold-session list but shares most referenced
 * objects.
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
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class Operation implements Serializable{
    static final long serialVersionUID = 5587199856230760758L;
    
    /**
     * Payment tool codes. The paymentTool field starts at 0, so an operation counts as cash until
     * it is set to 1.
     */
    public static final int PAYMENT_TOOL_CASH = 0;
    public static final int PAYMENT_TOOL_CASHLESS = 1;
    
    /**
     * Single-bit masks combined in the flags field. Their values are 1, 2, 4, 16, 32, 64, 128,
     * 256, 512, 1024, 2048, 4096, 16384 and 32768. No constant here uses 8 or 8192.
     */
    public final static int FLAG_DOC_NOT_PRINTED    = 1;  //документ не напечатан
    public final static int FLAG_DOC_COPY           = 2;  //это дубликат документа
    public final static int FLAG_SMS_SUCCESS        = 4;  //смс об успешном платеже
    public final static int FLAG_ONLINE_PAYMENT     = 1<<4;  //страница об успешном платеже
    public final static int FLAG_FISCAL_PAYMENT     = 1<<5;  // фискальный документ
    public final static int FLAG_FRAUD_BLOCKING     = 1<<6;
    public final static int FLAG_SMS_AGREE          = 1<<7;
    public final static int FLAG_SAFE_SERVICE = 1<<8; //Безопасная услуга
    public final static int SEND_SMS_CHECK          = 1<<9;
    /**
     * Declared as short, but its value 1024 fits and widens to int when masked against the int
     * flags field.
     */
    public final static short FLAG_ZERO_AMOUNT        = 1<<10;
    public final static int FLAG_PAYMENT_FIXED_SUM          = 1<<11;
    public final static int FLAG_UNDRAWN_FUNDS = 1<<12; //платеж с невыданной сдачи
    public final static int FLAG_PERSONAL_COMM = 1<<14; //персональная комиссия
    public final static int FLAG_DOC_FISCAL = 1<<15; // фискальный документ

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
     * Bit set built from the FLAG_ and SEND_SMS_CHECK constants. It is tested with bitwise AND by
     * isUndrawnFundsSum and isSafeService.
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
    private List<HoldSession> holdSessions;
    private String fiscalControllerSerialNo, terminalSerialNo;
    
    /**
     * Stamps the creation time, which becomes part of equality and the hash code. It also creates
     * empty insertion-ordered maps, so the map getters never return null for an object built here.
     */
    public Operation() {
        date = new Date();
        form = new LinkedHashMap<String, String>();
        views = new LinkedHashMap<String, String>();
        titles = new LinkedHashMap<String, String>();
        inputElements = new LinkedHashMap<String, InputElement>();
    }
    
    
    /**
     * Copies every field except the unassigned localDate. The form, views, titles and
     * input-element maps and the hold-session list are new containers holding the same elements.
     * The SumResult goes through its own copy constructor. The keepers, table-item array, cashless
     * data and reference objects are shared. With a null argument nothing is set, so the maps and
     * the date stay null.
     */
    public Operation(Operation oth){
        if (oth != null){
            idOperation = oth.idOperation;
            checkNumber = oth.checkNumber;
            service = oth.service;
            serviceType = oth.serviceType;
            commission = oth.commission;
            date = oth.date;
            form = new LinkedHashMap<String, String>(oth.form);
            views = new LinkedHashMap<String, String>(oth.views);
            titles = new LinkedHashMap<String, String>(oth.titles);
            inputElements = new LinkedHashMap<String, InputElement>(oth.inputElements);
            keeper = oth.keeper;
            change = oth.change;
            sumResult = oth.sumResult == null ? null : new SumResult(oth.sumResult);
            pinCode = oth.pinCode;
            pinCodeNominal = oth.pinCodeNominal;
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
            holdSessions = oth.holdSessions == null ? null : new ArrayList<HoldSession>(oth.holdSessions);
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
     * Calls calculateDateInTZ each time. The localDate field is never read, so the result is not
     * cached.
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
     * Returns the live map. Changes made by callers alter this operation, but not copies made
     * earlier with the copy constructor.
     */
    public Map<String, String> getForm(){
        return this.form;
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

    /**
     * Replaces the whole bit set. To add one flag, pass getFlags() | FLAG_x so the other bits are
     * kept.
     */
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
     * The exact class check means a GroupOperation never equals a plain Operation with the same
     * id, check and date. Only idOperation, checkNumber and date are compared; every other field
     * is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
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
        // Accepts the same Date instance or two null dates. Otherwise it uses Date.equals, which
        // compares millisecond values.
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
     * Tests bit 4096. For example, flags = 4352 (4096 | 256) makes both this method and
     * isSafeService return true.
     */
    public boolean isUndrawnFundsSum(){
        if ((flags & FLAG_UNDRAWN_FUNDS) != 0) {
            return true;
        }
        return false;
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
     * Tests bit 256. It returns true whatever the other bits are.
     */
    public boolean isSafeService() {
        if ((flags & FLAG_SAFE_SERVICE) != 0) {
            return true;
        }
        return false;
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
     * Uses the same three fields as equals, so equal operations hash alike. Example: id 1, check
     * 2, null date gives 5*47+1=236, then 236*47+2=11094, then 11094*47+0=521418. Because Date is
     * mutable and setDate replaces it, changing the date while the object sits in a hash-based
     * collection leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + this.idOperation;
        hash = 47 * hash + this.checkNumber;
        hash = 47 * hash + (this.date != null ? this.date.hashCode() : 0);
        return hash;
    }
    
    /**
     * Requires non-null point and date; otherwise a NullPointerException is thrown. Only raw
     * offsets are used, so daylight-saving shifts are not applied.
     */
    private Date calculateDateInTZ() {
        int pointTimezoneOffset = TimeZone.getDefault().getRawOffset();
        // With no point time zone, the offset equals the JVM default and the shift below is zero.
        if (point.getTimeZone() != null) {
            pointTimezoneOffset = TimeZone.getTimeZone(point.getTimeZone()).getRawOffset();
        }
        // Shifts the instant by the difference between the point's zone and the JVM default zone.
        // Example: default raw offset +3h (10,800,000 ms) and point zone +5h (18,000,000 ms) add
        // 7,200,000 ms, so 10:00 becomes 12:00.
        return new Date(date.getTime() + (pointTimezoneOffset - TimeZone.getDefault().getRawOffset()));
    }
    
    /**
     * Calls service.getName(), so a NullPointerException is thrown when no service is set. The pin
     * code is printed as stored.
     */
    @Override
    public String toString() {
        return new StringBuilder("Operation[")
                .append("service=").append(service.getName())
                .append(", inputElements=").append(inputElements)
                .append(", id=").append(idOperation)
                .append(", check=").append(checkNumber)
                .append(", pinCode=").append(pinCode)
                .append(", pinCodeNominal=").append(pinCodeNominal)
                .append(", fraudControlRule=").append(fraudControlRule)
                .append(", eCheckAddress=").append(eCheckAddress)
                .append("]").toString();
    }
}
