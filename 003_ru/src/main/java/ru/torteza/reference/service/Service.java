/*
 * Describes one payable service as an XML-bound, serializable record: identity and display texts,
 * amount bounds as Sum values, commission, provider and operator dealers, bank details, limits,
 * payment sources and per-language data. Many on/off settings live in the long flags field; the
 * long constants name its bits and the is... readers test them with a bitwise AND.
 * getPaperCondition combines four of those bits into one of the PAPER_* codes. The copy
 * constructor gives a partial, mostly shallow copy, and equality and hashing depend on id alone,
 * so instances with the same id match in sets and as map keys.
 */
package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.PaymentSource;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service")
public class Service implements Serializable {

    /**
     * Result codes of getPaperCondition, also boxed by getPaperRequire; they are plain values 0 to
     * 4, not bit masks, so compare them with == and never OR them together.
     */
    public static final short PAPER_NOT_REQUIRED = 0;
    public static final short PAPER_REQUIRED = 1;
    public static final short PAPER_IGNORE = 2;
    public static final short PAPER_NOT_REQUIRED_SEND_SMS = 3;
    public static final short PAPER_REQUIRED_SEND_SMS = 4;

    /**
     * Single-bit masks 1, 2, 4, 8, 16 and 32 that fit in a short and can be ORed together; nothing
     * in this class tests them against a field.
     */
    public static final short CHANGE_PIN = 1;
    public static final short CHANGE_SERVICE = 1 << 1;
    public static final short CHANGE_CASH = 1 << 2;
    public static final short CHANGE_MOBILE = 1 << 3;
    // начислить на вк участину платежа.
    public static final short CHANGE_TO_SAVE = 1 << 4;
    public static final short CHANGE_TO_KEEPER = 1 << 5;

    /**
     * Separate masks 1 to 16 for payment schemas. Numerically they collide with flags bits
     * (PAY_SCHEMA_FLAG_CBC and SHOW_CASHBACK are both 2), so testing one against the wrong field
     * reads an unrelated setting.
     */
    public static final short PAY_SCHEMA_FLAG_CASH = 1;
    public static final short PAY_SCHEMA_FLAG_CBC = 1 << 1;
    public static final short PAY_SCHEMA_FLAG_BANK_CARD = 1 << 2;
    public static final short PAY_SCHEMA_FLAG_KEEPER = 1 << 3;
    public static final short PAY_SCHEMA_FLAG_OTHER_BANK_CARD = 1 << 4;

    /*
     * Флаг отвечает за дополнительное окно подтверждения платежа
     */
    public static final long SHOW_CONFIRM = 1;
    /*
     * Флаг отвечает за выдачу сдачи. Если флаг установлен, то сдача всегда
     * выдается.
     */
    public static final long SHOW_CASHBACK = 1 << 1;
    /*
     * Используется для построения выражений. Если флаг установлен, то используется 
     * дизъюнкция(OR), иначе - конъюнкция(AND).
     */
    public static final long PAYMENT_SCHEMA_OR = 1 << 2;
    /*
     * Если выкл. то после платежа с наличными выдаётся начальное меню. 
     * По умолчанию - полный выход в начальное меню.
     */
    public static final long DISABLE_EXIT_ON_CASH = 1 << 3;
    /**
     * Разрешить возможность использования услуги для зачисление сдачи
     */
    public static final long USE_FOR_CHANGE = 1 << 4;
    /**
     * Автоматически завершает платеж. <br/>При выключенном флаге, если платеж
     * выполняется картой банка или сделан остаток, то запрещено
     * приостанавливать платеж. Платеж должен быть обязательно завершен.
     */
    public static final long AUTO_FINISH_PAYMENT = 1 << 5;
    /**
     * Сохраняет параметры для платежа
     */
    public static final long PAYMENT_SAME_DETAILS = 1 << 6;
    /**
     * Разрешает использовать услугу при рассылке.
     */
    public static final long USE_IN_AD_SENDING = 1 << 7;
    /**
     * Устанавливается, если платеж предполагает предоставление фискальных данных на ПТК
     */
    public static final long FISCAL_SERVICE = 1 << 8;
    /**
     * Флаг устанавливается, если платеж не влияет на данные фискальной памяти ПТК
     */
    public static final long NOT_FISCAL = 1 << 9;
    /**
     * Bit 10 of flags; this class has no reader for it, so callers test it with
     * isFlagExist(NAVIGATE_THROUGH_KEEPER).
     */
    public static final long NAVIGATE_THROUGH_KEEPER = 1 << 10;
    /**
     * Показывать данные онлайн-чека при завершении платежа
     */
    public static final long SHOW_ONLINE_CHECK_INFO = 1 << 11;
    /**
     * Флаг который указывает раскидывает ли данная услуга групповой платеж пропорционально
     * суммам, которые указаны в нем(данным параметром), либо по фабуле.
     * Если флаг установлен в 1, то при вводе групповых платежей регулятор бегунка будет находиться в правом положении.
     * Если флаг установлен в 0, то при вводе групповых платежей регулятор будет находтиться в левом положении.
     */
    public static final long GROUP_PAYMENT_DIVIDED_COMMISSION = 1 << 12;
    /**
     * Если флаг(бит) установлен, то при групповой оплате, возможно будет регулятор, который
     * отвечает за то, как необходимо рапределять комиссию.
     * Если флаг не установлен, то регулятор не отображется.
     * Если флаг и GPDC установлены, то пользователь видит регулятор в чеке группового платежа
     * Если флаг и GPDC не установлены, то пользователь видит регулятор в чеке каждого платежа в групповой оплате.
     */
    public static final long DIVIDE_GROUP_PAYMENT = 1 << 13;
    /**
     * Bit 14, read by isPrintSingleCheckOnMobileChange; bit 15 is left free, and the paper-check
     * group below takes bits 16 to 19.
     */
    public static final long PRINT_SINGLE_CHECK_ON_MOB_CHANGE = 1 << 14;

    /**
     * Требовать чек для платежа
     */
    public final static long FLAG_PAPER_NEED = 1L << 16;

    /**
     * Показать окно по умолчанию о печати чека, если чек не предоставлен
     */
    public final static long FLAG_PAPER_SHOW_WARNING = 1L << (16 + 1);

    /**
     * Отправить на оператора смс об отменен по чеку
     */
    public final static long FLAG_PAPER_SEND_SMS = 1L << (16 + 2);

    /**
     * Спросить номер телефона для отправки смс если чек не был предоставлен
     */
    public final static long FLAG_PAPER_SEND_SMS_IF_ABSENT = 1L << (16 + 3);
    /**
     * Отправлять на сервере платежа нулевую сумму
     */
    public final static long ZERO_AMOUNT = 1 << 21;
    /**
     * Bits 22 and 23 are built, like ZERO_AMOUNT at bit 21, with an int shift widened to long, and
     * bit 20 stays free. That is exact only up to 1 << 30, so a new bit at 31 or above needs the
     * 1L form the paper flags use. No reader exists here for these two, so test them with
     * isFlagExist.
     */
    public final static long IGNORE_CHANGE_TYPE_ON_CANCEL = 1 << 22;
    public final static long IGNORE_CHANGE_TYPE_ON_TIMEOUT = 1 << 23;

    /**
     * Changing this value makes previously serialized Service objects fail to deserialize.
     */
    static final long serialVersionUID = 1632469991915762973L;

    /**
     * The only field that equals and hashCode look at.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "code")
    private int code;

    @XmlAttribute(name = "barcode")
    private String barcodePrefix;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "pname")
    private String printName;

    /**
     * Альтернативное наименование услуги
     */
    @XmlAttribute(name = "altName")
    protected String altName;

    @XmlElement(name = "invitation")
    private String invitation;

    @XmlAttribute(name = "image")
    private String image;
    /**
     * Amount bounds and steps as Sum objects; each stays null when its element is absent from the
     * XML, so callers must check before using it.
     */
    @XmlElement(name = "mins")
    private Sum minSum;
    @XmlElement(name = "maxs")
    private Sum maxSum;
    @XmlElement(name = "maxis")
    private Sum maxInputSum;
    @XmlElement(name = "divs")
    private Sum divideSum;
    @XmlElement(name = "multis")
    private Sum multiplicitySum;

    @XmlAttribute(name = "vtype")
    private VerifyType verifyType;

    @XmlAttribute(name = "ptype")
    private ProcessingType processingType;

    /**
     * Repeated pSource elements directly under the service, holding plain strings; the structured
     * pSources list below reuses the element name pSource but inside a pSources wrapper, which
     * keeps the two apart in the XML.
     */
    @XmlElement(name = "pSource")
    private List<String> paymentSources;

    @XmlAttribute(name = "pschemafl")
    private int paymentSchemaFlags;

    @XmlAttribute(name = "bName")
    private String bankName;

    @XmlAttribute(name = "bBik")
    private String bankBik;

    @XmlAttribute(name = "bRs")
    private String bankRs;

    @XmlAttribute(name = "bKs")
    private String bankKs;

    @XmlAttribute(name = "provider")
    private ProviderType providerType;
    /**
     * Текст для печати на ПТК дилера *
     */
    @XmlElement(name = "text")
    private String printText;
    /**
     * Дочерние услуги *
     */
    @XmlElement(name = "cs")
    private List<Integer> childServices;
    /**
     * Напротяжении данных временого мненитов появляется сообщение "СКОРО"
     */
    @XmlElement(name = "prepaid")
    private int[] prepaidSteps;

    /**
     * Базовая сумма комиссии по услуге *
     */
    @XmlElement(name = "comm")
    private Commission commission;
    @XmlElement(name = "minComm")
    private Commission minComm;
    @XmlElement(name = "warning")
    private String warning;
    @XmlAttribute(name = "render")
    private String checkRender;
    /**
     * Данные провайдера
     */
    @XmlElement(name = "prov")
    private Dealer provider;
    /**
     * Данные оператора
     */
    @XmlElement(name = "oper")
    private Dealer operator;
    /**
     * Диалог предоставления чека на платеж. Если чек не будет предоставлен,
     * квитанция об оплате по данной услуге может не прийти
     */
    @XmlAttribute(name = "printCheck")
    private Boolean printCheckDialog;

    /**
     * Primitive, so a missing changet attribute reads as 0 rather than null; cancelChangeType and
     * errorChangeType behave the same way.
     */
    @XmlAttribute(name = "changet")
    private short changeType;

    @XmlAttribute(name = "style")
    private String style;

    @XmlAttribute(name = "currency")
    private String currencyCode;

    /**
     * Для отображения услуг по тому же переводу при отмене платежа
     */
    @XmlAttribute(name = "togetherSID")
    private String togetherServicesId;

    @XmlAttribute(name = "oferta")
    private String oferta;

    /**
     * Основание для непроведения операции
     */
    @XmlAttribute(name = "ntmra")
    private Integer notTakeMoneyReachesAmount;

    @XmlElement(name = "modules")
    private ServiceModules modules;

    /**
     * Автоматически подтверждать платеж если не приходят данные от сервера в
     * течение таймаута
     */
    @XmlAttribute(name = "auto_process")
    private Integer autoProcessDueToInactivity;

    /**
     * Идентификатор типа услуг, к которому принадлежит данное услуга
     */
    @XmlAttribute(name = "stid")
    private Short serviceTypeId;
    /**
     * Битовые флаги услуги
     */
    @XmlAttribute(name = "flags")
    private long flags;

    /**
     * Максимальная сумма, которая может быть зависла.
     */
    @XmlAttribute(name = "lfuf")
    private int limitForUndrawnFunds;
    /**
     * Первый биллс должен быть равен минсуме
     */
    @XmlAttribute(name = "firstBillEqMins")
    private boolean firstBillEqualsMinSum;
    /**
     * Serialized as a limits wrapper around limit elements; the field has no initializer, so it
     * stays null when nothing is unmarshalled into it.
     */
    @XmlElementWrapper(name = "limits")
    @XmlElement(name = "limit")
    private List<ServiceLimit> limits;

    /**
     * Custom checkbox СМС уведомление включено по-умолчанию для данной услуги *
     */
    @XmlAttribute(name = "successSms")
    private Boolean successSms;
    @XmlAttribute(name = "successSmsPhone")
    private String successSmsPhone;

    @XmlElementWrapper(name = "pSources")
    @XmlElement(name = "pSource")
    private List<PaymentSource> pSources;

    @XmlAttribute(name = "cchanget")
    private short cancelChangeType;

    @XmlAttribute(name = "echanget")
    private short errorChangeType;

    /**
     * Both maps start empty, so their getters return null only if a setter stored null; the copy
     * constructor does not carry them over.
     */
    private Map<String, ServiceLang> langs = new HashMap<>();
    private Map<String, String> properties = new HashMap<>();

    /**
     * No-arg constructor needed by JAXB, which with FIELD access writes the fields directly, so
     * setters are not called during unmarshalling.
     */
    public Service() {
    }

    /**
     * Leaves every other field at its default; such an instance is enough for lookups in sets or
     * maps, because equals compares only id.
     */
    public Service(int id) {
        this.id = id;
    }

    /**
     * Copies only part of the state. barcodePrefix, altName, maxInputSum, divideSum,
     * multiplicitySum, minComm, changeType, cancelChangeType, errorChangeType, style,
     * currencyCode, togetherServicesId, oferta, notTakeMoneyReachesAmount, modules,
     * autoProcessDueToInactivity and serviceTypeId keep their defaults, and langs and properties
     * are fresh empty maps.
     */
    public Service(Service oth) {
        this.id = oth.id;
        this.code = oth.code;
        this.name = oth.name;
        this.printName = oth.printName;
        this.invitation = oth.invitation;
        this.image = oth.image;
        // Sum, Commission and Dealer references are shared with the source, not duplicated;
        // childServices, prepaidSteps and limits likewise point at the same list or array, so
        // changing their contents through either instance affects both.
        this.minSum = oth.minSum;
        this.maxSum = oth.maxSum;
        this.verifyType = oth.verifyType;
        this.processingType = oth.processingType;
        this.providerType = oth.providerType;
        this.printText = oth.printText;
        this.childServices = oth.childServices;
        this.prepaidSteps = oth.prepaidSteps;
        this.commission = oth.commission;
        this.warning = oth.warning;
        this.checkRender = oth.checkRender;
        this.provider = oth.provider;
        this.operator = oth.operator;
        this.printCheckDialog = oth.printCheckDialog;

        this.paymentSchemaFlags = oth.paymentSchemaFlags;
        // Only the two payment-source lists get new ArrayLists, so adding or removing entries on
        // the copy leaves the source's list alone, though the elements are still shared; null
        // stays null.
        this.paymentSources = oth.paymentSources == null ? null : new ArrayList<>(oth.paymentSources);

        this.flags = oth.flags;
        this.limitForUndrawnFunds = oth.limitForUndrawnFunds;
        this.limits = oth.limits;

        this.bankName = oth.bankName;
        this.bankBik = oth.bankBik;
        this.bankRs = oth.bankRs;
        this.bankKs = oth.bankKs;
        this.firstBillEqualsMinSum = oth.firstBillEqualsMinSum;
        this.successSms = oth.successSms;
        this.successSmsPhone = oth.successSmsPhone;
        this.pSources = oth.pSources == null ? null : new ArrayList<>(oth.pSources);
    }

    public List<Integer> getChildServices() {
        return childServices;
    }

    public void setChildServices(List<Integer> childServices) {
        this.childServices = childServices;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    /**
     * Returns the live map, so entries a caller puts into it change this service directly;
     * getProperties behaves the same way.
     */
    public Map<String, ServiceLang> getLangs() {
        return langs;
    }

    public void setLangs(Map<String, ServiceLang> langs) {
        this.langs = langs;
    }

    public int getLimitForUndrawnFunds() {
        return limitForUndrawnFunds;
    }

    public void setLimitForUndrawnFunds(int limitForUndrawnFunds) {
        this.limitForUndrawnFunds = limitForUndrawnFunds;
    }

    public List<ServiceLimit> getLimits() {
        return limits;
    }

    public void setLimits(List<ServiceLimit> limits) {
        this.limits = limits;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    public void setMaxSum(Sum maxSum) {
        this.maxSum = maxSum;
    }

    public Sum getMinSum() {
        return minSum;
    }

    public void setMinSum(Sum minSum) {
        this.minSum = minSum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxes getPaperCondition's result, so the returned Short is never null.
     */
    public Short getPaperRequire() {
        return getPaperCondition();
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * True when any bit of the mask is set, not all of them: with flags = 2,
     * isFlagExist(SHOW_CONFIRM | SHOW_CASHBACK) returns true. A zero mask always gives false.
     */
    public boolean isFlagExist(long flag) {
        if ((this.flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public int[] getPrepaidSteps() {
        return prepaidSteps;
    }

    public void setPrepaidSteps(int[] prepaidSteps) {
        this.prepaidSteps = prepaidSteps;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public String getPrintText() {
        return printText;
    }

    public void setPrintText(String printText) {
        this.printText = printText;
    }

    public ProcessingType getProcessingType() {
        return processingType;
    }

    public void setProcessingType(ProcessingType processingType) {
        this.processingType = processingType;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public void setProviderType(ProviderType providerType) {
        this.providerType = providerType;
    }

    public VerifyType getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(VerifyType verifyType) {
        this.verifyType = verifyType;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public Dealer getOperator() {
        return operator;
    }

    public void setOperator(Dealer operator) {
        this.operator = operator;
    }

    public Dealer getProvider() {
        return provider;
    }

    public void setProvider(Dealer provider) {
        this.provider = provider;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Reads bit 0; the other flag readers below repeat this pattern with their own constant,
     * except isShowVerifyResult, which uses a literal mask.
     */
    public boolean isShowConfirm() {
        if ((flags & SHOW_CONFIRM) != 0) {
            return true;
        }
        return false;
    }

    public boolean isShowVerifyResult() {
        // 0x800L is bit 11, the same bit as SHOW_ONLINE_CHECK_INFO (1 << 11 = 2048), so this
        // reader and that constant refer to one setting, and changing either one alone splits
        // them.
        if ((flags & 0x800L) != 0) {
            return true;
        }
        return false;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public void setCheckRender(String checkRender) {
        this.checkRender = checkRender;
    }

    public boolean isDisableExitOnCash() {
        if ((flags & DISABLE_EXIT_ON_CASH) != 0) {
            return true;
        }
        return false;
    }

    public boolean isShowCashback() {
        if ((flags & SHOW_CASHBACK) != 0) {
            return true;
        }
        return false;
    }

    public boolean isSendZeroAmount() {
        if ((flags & ZERO_AMOUNT) != 0) {
            return true;
        }
        return false;
    }

    public Boolean getPrintCheckDialog() {
        return printCheckDialog;
    }

    public void setPrintCheckDialog(Boolean printCheckDialog) {
        this.printCheckDialog = printCheckDialog;
    }

    public Sum getDivideSum() {
        return divideSum;
    }

    public void setDivideSum(Sum divideSum) {
        this.divideSum = divideSum;
    }

    public Commission getMinComm() {
        return minComm;
    }

    public void setMinComm(Commission minComm) {
        this.minComm = minComm;
    }

    public String getBarcodePrefix() {
        return barcodePrefix;
    }

    public void setBarcodePrefix(String barcodePrefix) {
        this.barcodePrefix = barcodePrefix;
    }

    public Sum getMultiplicitySum() {
        return multiplicitySum;
    }

    public void setMultiplicitySum(Sum multiplicitySum) {
        this.multiplicitySum = multiplicitySum;
    }

    public Sum getMaxInputSum() {
        return maxInputSum;
    }

    public void setMaxInputSum(Sum maxInputSum) {
        this.maxInputSum = maxInputSum;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public short getChangeType() {
        return changeType;
    }

    public void setChangeType(short changeType) {
        this.changeType = changeType;
    }

    public boolean isUseForChange() {
        if ((flags & USE_FOR_CHANGE) != 0) {
            return true;
        }
        return false;
    }

    public boolean isAutoFinishPayment() {
        if ((flags & AUTO_FINISH_PAYMENT) != 0) {
            return true;
        }
        return false;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isPaymentSameDetails() {
        if ((flags & PAYMENT_SAME_DETAILS) != 0) {
            return true;
        }
        return false;
    }

    public String getTogetherServicesId() {
        return togetherServicesId;
    }

    public void setTogetherServicesId(String togetherServicesId) {
        this.togetherServicesId = togetherServicesId;
    }

    public boolean isUseInAdSending() {
        if ((flags & USE_IN_AD_SENDING) != 0) {
            return true;
        }
        return false;
    }

    public boolean isFiscalService() {
        if ((flags & FISCAL_SERVICE) != 0) {
            return true;
        }
        return false;
    }

    public boolean isNotFiscal() {
        if ((flags & NOT_FISCAL) != 0) {
            return true;
        }
        return false;
    }

    public boolean isPrintSingleCheckOnMobileChange() {
        if ((flags & PRINT_SINGLE_CHECK_ON_MOB_CHANGE) != 0) {
            return true;
        }
        return false;
    }

    public String getOferta() {
        return oferta;
    }

    public void setOferta(String oferta) {
        this.oferta = oferta;
    }

    public int getPaymentSchemaFlags() {
        return paymentSchemaFlags;
    }

    public void setPaymentSchemaFlags(int paymentSchemaFlags) {
        this.paymentSchemaFlags = paymentSchemaFlags;
    }

    /**
     * Tests the PAYMENT_SCHEMA_OR bit of flags, not of paymentSchemaFlags.
     */
    public boolean isPaymentSchemaOr() {
        if ((flags & PAYMENT_SCHEMA_OR) != 0) {
            return true;
        }
        return false;
    }

    public Integer getNotTakeMoneyReachesAmount() {
        return notTakeMoneyReachesAmount;
    }

    public void setNotTakeMoneyReachesAmount(Integer notTakeMoneyReachesAmount) {
        this.notTakeMoneyReachesAmount = notTakeMoneyReachesAmount;
    }

    public ServiceModules getModules() {
        return modules;
    }

    public void setModules(ServiceModules modules) {
        this.modules = modules;
    }

    public List<String> getPaymentSources() {
        return paymentSources;
    }

    public void setPaymentSources(List<String> paymentSources) {
        this.paymentSources = paymentSources;
    }

    public List<PaymentSource> getpSources() {
        return pSources;
    }

    public void setpSources(List<PaymentSource> pSources) {
        this.pSources = pSources;
    }

    /**
     * Two instances are equal when their class and id match; names, flags and all other fields are
     * ignored. An instance of a subclass never equals a plain Service, because getClass is
     * compared rather than instanceof.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Service other = (Service) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    /**
     * Depends only on id, matching equals: for id 10 the result is 97 * 5 + 10 = 495.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + this.id;
        return hash;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isGroupPaymentDividedCommission() {
        if ((flags & GROUP_PAYMENT_DIVIDED_COMMISSION) != 0) {
            return true;
        }
        return false;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Integer getAutoProcessDueToInactivity() {
        return autoProcessDueToInactivity;
    }

    public void setAutoProcessDueToInactivity(Integer autoProcessDueToInactivity) {
        this.autoProcessDueToInactivity = autoProcessDueToInactivity;
    }

    public Short getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(Short serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    /**
     * Старый метод может устареть при изменении
     *
     * @return условы предоставления чека
     */
    public short getPaperCondition() {

        // Branch order sets the precedence among the four paper bits (16 to 19). With
        // FLAG_PAPER_NEED clear only FLAG_PAPER_SHOW_WARNING matters: if it is set the result is
        // PAPER_NOT_REQUIRED, and both SMS bits are ignored.
        if (!isFlagExist(FLAG_PAPER_NEED) && isFlagExist(FLAG_PAPER_SHOW_WARNING)) {
            return PAPER_NOT_REQUIRED;
        } else if (isFlagExist(FLAG_PAPER_NEED)
                && isFlagExist(FLAG_PAPER_SEND_SMS)) {
            // NEED plus SEND_SMS wins over SEND_SMS_IF_ABSENT: flags with bits 16, 18 and 19 all
            // set (0xD0000) return PAPER_NOT_REQUIRED_SEND_SMS, not PAPER_REQUIRED_SEND_SMS.
            return PAPER_NOT_REQUIRED_SEND_SMS;
        } else if (isFlagExist(FLAG_PAPER_NEED)
                && isFlagExist(FLAG_PAPER_SEND_SMS_IF_ABSENT)) {
            return PAPER_REQUIRED_SEND_SMS;
        } else if (isFlagExist(FLAG_PAPER_NEED)) {
            // NEED alone, or NEED with only SHOW_WARNING, returns PAPER_REQUIRED; SHOW_WARNING has
            // no effect once NEED is set.
            return PAPER_REQUIRED;
        } else if (!isFlagExist(FLAG_PAPER_NEED)
                && !isFlagExist(FLAG_PAPER_SHOW_WARNING)) {
            // Reached when NEED and SHOW_WARNING are both clear, for example with flags = 0.
            return PAPER_IGNORE;
        } else {
            // default
            return PAPER_IGNORE;
        }
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBik() {
        return bankBik;
    }

    public void setBankBik(String bankBik) {
        this.bankBik = bankBik;
    }

    public String getBankRs() {
        return bankRs;
    }

    public void setBankRs(String bankRs) {
        this.bankRs = bankRs;
    }

    public String getBankKs() {
        return bankKs;
    }

    public void setBankKs(String bankKs) {
        this.bankKs = bankKs;
    }

    public boolean isFirstBillEqualsMinSum() {
        return firstBillEqualsMinSum;
    }

    public void setFirstBillEqualsMinSum(boolean firstBillEqualsMinSum) {
        this.firstBillEqualsMinSum = firstBillEqualsMinSum;
    }

    /**
     * Returns null when the successSms attribute was absent, and unboxing that into a boolean
     * throws NullPointerException; the other boxed getters, such as getNotTakeMoneyReachesAmount
     * and getAutoProcessDueToInactivity, behave the same way.
     */
    public Boolean getSuccessSms() {
        return successSms;
    }

    public void setSuccessSms(Boolean successSms) {
        this.successSms = successSms;
    }

    public String getSuccessSmsPhone() {
        return successSmsPhone;
    }

    public void setSuccessSmsPhone(String successSmsPhone) {
        this.successSmsPhone = successSmsPhone;
    }

    public short getCancelChangeType() {
        return cancelChangeType;
    }

    public void setCancelChangeType(short cancelChangeType) {
        this.cancelChangeType = cancelChangeType;
    }

    public short getErrorChangeType() {
        return errorChangeType;
    }

    public void setErrorChangeType(short errorChangeType) {
        this.errorChangeType = errorChangeType;
    }

    /**
     * Includes only id, code, name, print name, child services, langs, limitForUndrawnFunds, flags
     * as a decimal long, divideSum, modules and auto-process; the min and max sums, commission and
     * bank fields are left out.
     */
    @Override
    public String toString() {
        return "Service[" + id + "," + "code=" + code + ", name=" + name
                + ",print-name=" + printName + ",child=" + childServices + ",langs=" + langs
                + ",limitForUndrawnFunds=" + limitForUndrawnFunds + ",flags=" + flags
                + ",div-sum=" + divideSum + ",modules=" + modules + ",auto-process=" + autoProcessDueToInactivity
                + "]";
    }

}
