/*
 * Holds one payment service's reference data: identity and names, amount limits, verification and
 * processing modes, payment sources, bank details, commissions, dealers, receipt settings and a
 * long bit set of behaviour flags. JAXB binds the fields directly to short-named attributes and
 * elements. Most behaviour switches are single bits in flags, read by the is... methods with a
 * bitwise AND, while getPaperCondition combines four paper bits into one PAPER_* code. Equality
 * and hashing rest on id alone, and the copy constructor duplicates a subset of the fields.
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
     * These are sequential codes, not bits: getPaperCondition and getPaperRequire return exactly
     * one of these five values.
     */
    public static final short PAPER_NOT_REQUIRED = 0;
    public static final short PAPER_REQUIRED = 1;
    public static final short PAPER_IGNORE = 2;
    public static final short PAPER_NOT_REQUIRED_SEND_SMS = 3;
    public static final short PAPER_REQUIRED_SEND_SMS = 4;

    /**
     * These are distinct powers of two, so they can be ORed into one short; for example,
     * CHANGE_CASH | CHANGE_MOBILE gives 12.
     */
    public static final short CHANGE_PIN = 1;
    public static final short CHANGE_SERVICE = 2;
    public static final short CHANGE_CASH = 4; // сдача наличными
    public static final short CHANGE_MOBILE = 8; // зачисление на мобилу
    public static final short CHANGE_TO_SAVE = 16;// 1_0000
    public static final short CHANGE_TO_KEEPER = 32;// 10_0000

    /**
     * These are single bits from 0x01 to 0x10 and can be ORed together; for example, cash plus
     * bank card gives 0x05.
     */
    public static final short PAY_SCHEMA_FLAG_CASH = 0x01;
    public static final short PAY_SCHEMA_FLAG_CBC = 0x02;
    public static final short PAY_SCHEMA_FLAG_BANK_CARD = 0x04;
    public static final short PAY_SCHEMA_FLAG_KEEPER = 0x08;
    public static final short PAY_SCHEMA_FLAG_OTHER_BANK_CARD = 0x10;

    /**
     * Показывать окно подтверждения.
     */
    public static final long SHOW_CONFIRM = 0x01;

    /**
     * Bit 0x02 of flags, read by isShowCashback.
     */
    public static final long SHOW_CASHBACK = 0x02;

    /**
     * Выбор способа оплаты. Разные способы оплаты взаимоисключающие.
     */
    public static final long PAYMENT_SCHEMA_OR = 0x04;// 0000_0100
    /**
     * Отменить возможность выйти на экран попыток оплаты во время проведения оплаты наличными.
     */
    public static final long DISABLE_EXIT_ON_CASH = 0x08;// 0000_1000

    /**
     * Each of these has its own bit, so flags 0x30 makes both isUseForChange and
     * isAutoFinishPayment true.
     */
    public static final long USE_FOR_CHANGE = 0x10;// 0001_0000
    public static final long AUTO_FINISH_PAYMENT = 0x20;// 0010_0000
    /**
     * После оплаты всегда открывать экран оплаты.
     */
    public static final long PAYMENT_SAME_DETAILS = 0x40;// 0100_0000

    /**
     * Read by isUseInAdSending.
     */
    public static final long USE_IN_AD_SENDING = 0x80;// 1000_0000

    /**
     * Two separate bits, read independently by isFiscalService and isNotFiscal; the shown code
     * does not prevent both from being set at once.
     */
    public static final long FISCAL_SERVICE = 0x100;// 1_0000_0000
    public static final long NOT_FISCAL = 0x200;// 10_0000_0000

    /**
     * isShowVerifyResult tests SHOW_ONLINE_CHECK_INFO despite its different name;
     * NAVIGATE_THROUGH_KEEPER can be tested with isFlagExist.
     */
    public static final long NAVIGATE_THROUGH_KEEPER = 0x400;// 100_0000_0000
    public static final long SHOW_ONLINE_CHECK_INFO = 0x800;// 1000_0000_0000
    /**
     * В группе услуг разделять коммиссии между родительской и дочерней услугами. Т. е. если сумма коммиссии меньше
     * определённого значения, то отдавать всю коммиссию терминалу, если больше - отдавать часть заданную процентом или
     * фиксированной суммой.
     */
    public static final long GROUP_PAYMENT_DIVIDED_COMMISSION = 0x1000;// 1_0000_0000_0000
    /**
     * Разделение услуг в группе на отдельные для каждого лицевого, и проведение одного платежа на несколько дочерних услуг.
     */
    public static final long DIVIDE_GROUP_PAYMENT = 0x2000;// 10_0000_0000_0000
    /**
     * Печать чека платежа за одного только абонента, на которого происходит зачисление средств.
     */
    public static final long PRINT_SINGLE_CHECK_ON_MOB_CHANGE = 0x4000;// 100_0000_0000_0000

    /**
     * getPaperCondition checks this bit in every branch, and it splits the results between the
     * paper-required family and the not-required family.
     */
    public static final long FLAG_PAPER_NEED = 0x10000;// 1_0000_0000_0000_0000

    /**
     * Если {@link #FLAG_PAPER_NEED} не установлен, но устновлен {@code FLAG_PAPER_SHOW_WARNING}, то в процессе оплаты,
     * на момент окончания печати чека всплываем мессагу с вопросом (Warning) касательно печати чека.
     */
    public static final long FLAG_PAPER_SHOW_WARNING = 0x20000;// 10_0000_0000_0000_0000
    /**
     * This bit matters in getPaperCondition only when FLAG_PAPER_NEED is set too; there it takes
     * precedence over FLAG_PAPER_SEND_SMS_IF_ABSENT because it is tested first.
     */
    public static final long FLAG_PAPER_SEND_SMS = 0x40000;// 100_0000_0000_0000_0000

    /**
     * Если {@link #FLAG_PAPER_SHOW_WARNING} не установлен, но {@code FLAG_PAPER_SEND_SMS_IF_ABSENT} устновлен,
     * то, в случае отсутствия паперса, на момент окончания печати чека шлем смс.
     */
    public static final long FLAG_PAPER_SEND_SMS_IF_ABSENT = 0x80000;// 1000_0000_0000_0000_0000

    /**
     * Bit 0x200000, read by isSendZeroAmount.
     */
    public static final long ZERO_AMOUNT = 0x200000;

    /**
     * Bits 0x400000 and 0x800000 of flags have no dedicated getter and are tested through
     * isFlagExist.
     */
    public static final long IGNORE_CHANGE_TYPE_ON_CANCEL = 0x400000;

    public static final long IGNORE_CHANGE_TYPE_ON_TIMEOUT = 0x800000;

    /**
     * {@code serialVersionUID=1632469991915762973}
     */
    static final long serialVersionUID = 1632469991915762973L;

    /**
     * The only input to equals and hashCode; two services with the same id are treated as equal
     * whatever else differs.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "code")
    private int code;

    /**
     * Bound from the XML attribute named barcode, not barcodePrefix.
     */
    @XmlAttribute(name = "barcode")
    private String barcodePrefix;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "pname")
    private String printName;

    @XmlAttribute(name = "altName")
    protected String altName;

    /**
     * invitation and text are child elements, while the name fields are attributes.
     */
    @XmlElement(name = "invitation")
    private String invitation;

    @XmlAttribute(name = "image")
    private String image;

    /**
     * The five Sum fields are the child elements mins, maxs, maxis, divs and multis; each stays
     * null when its element is absent.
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

    /**
     * Written as the enum constant name (Offline, Online or HalfOnline) and null when ptype is
     * absent.
     */
    @XmlAttribute(name = "ptype")
    private ProcessingType processingType;

    /**
     * Способы оплаты на данный момент:
     * <ul>
     * <li>cash</li>
     * <li>cbc</li>
     * <li>bank-card</li>
     * <li>keeper</li>
     * </ul>
     */

    @XmlElement(name = "pSource")
    private List<String> paymentSources;

    /**
     * A plain int attribute that defaults to 0 when missing; isPaymentSchemaOr does not read it.
     */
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

    /**
     * Null when the provider attribute is absent.
     */
    @XmlAttribute(name = "provider")
    private ProviderType providerType;

    @XmlElement(name = "text")
    private String printText;

    /**
     * One integer per repeated cs element; with no cs elements the list stays null rather than
     * empty.
     */
    @XmlElement(name = "cs")
    private List<Integer> childServices;

    @XmlElement(name = "prepaid")
    private int[] prepaidSteps;

    /**
     * commission and minComm are separate Commission objects, taken from the comm and minComm
     * elements.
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
     * provider and operator are both Dealer objects, taken from the prov and oper elements; the
     * copy constructor shares them with the source.
     */
    @XmlElement(name = "prov")
    private Dealer provider;

    @XmlElement(name = "oper")
    private Dealer operator;

    /**
     * Boxed, so null means the printCheck attribute was absent, which is distinct from false.
     */
    @XmlAttribute(name = "printCheck")
    private Boolean printCheckDialog;

    /**
     * One of three short change-type attributes, with cchanget and echanget further down; each is
     * 0 when absent.
     */
    @XmlAttribute(name = "changet")
    private short changeType;

    @XmlAttribute(name = "style")
    private String style;

    @XmlAttribute(name = "currency")
    private String currencyCode;

    @XmlAttribute(name = "togetherSID")
    private String togetherServicesId;

    @XmlAttribute(name = "oferta")
    private String oferta;

    /**
     * This and the other boxed types below stay null when their attribute is absent, unlike the
     * int and short fields, which fall back to 0.
     */
    @XmlAttribute(name = "ntmra")
    private Integer notTakeMoneyReachesAmount;

    @XmlElement(name = "modules")
    private ServiceModules modules;

    @XmlAttribute(name = "auto_process")
    private Integer autoProcessDueToInactivity;

    @XmlAttribute(name = "stid")
    private Short serviceTypeId;

    /**
     * The behaviour bit set tested by isFlagExist and the is... getters. It is a long, although
     * the constants shown go no higher than 0x800000.
     */
    @XmlAttribute(name = "flags")
    private long flags;

    @XmlAttribute(name = "lfuf")
    private int limitForUndrawnFunds;

    /**
     * A primitive boolean bound from firstBillEqMins; an absent attribute reads as false.
     */
    @XmlAttribute(name = "firstBillEqMins")
    private boolean firstBillEqualsMinSum;

    /**
     * Wrapped, so the XML has a limits element containing limit children; without that element the
     * list stays null.
     */
    @XmlElementWrapper(name = "limits")
    @XmlElement(name = "limit")
    private List<ServiceLimit> limits;

    @XmlAttribute(name = "successSms")
    private Boolean successSms;

    @XmlAttribute(name = "successSmsPhone")
    private String successSmsPhone;

    /**
     * The pSources wrapper keeps these pSource children apart from the unwrapped pSource elements
     * that fill paymentSources directly under the service element.
     */
    @XmlElementWrapper(name = "pSources")
    @XmlElement(name = "pSource")
    private List<PaymentSource> pSources;

    @XmlAttribute(name = "cchanget")
    private short cancelChangeType;

    @XmlAttribute(name = "echanget")
    private short errorChangeType;

    /**
     * Both maps start empty, so their getters return a map rather than null unless a setter stores
     * null. The copy constructor leaves them untouched, so a copy starts with empty maps.
     */
    private Map<String, ServiceLang> langs = new HashMap<>();
    private Map<String, String> properties = new HashMap<>();

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public Service() {
    }

    /**
     * Only id is set, which is already enough for the object to equal any Service of the same
     * class with that id.
     */
    public Service(int id) {
        this.id = id;
    }

    /**
     * Only the fields assigned below carry over; the rest, such as altName, divideSum, modules,
     * currencyCode and the change types, keep their defaults. Object references, including
     * childServices, limits, commission, the dealers and the prepaidSteps array, are shared with
     * oth.
     */
    public Service(Service oth) {
        this.id = oth.id;
        this.code = oth.code;
        this.name = oth.name;
        this.printName = oth.printName;
        this.invitation = oth.invitation;
        this.image = oth.image;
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
        // The two payment-source lists get new ArrayList copies, so adding or removing entries on
        // the copy leaves oth's lists unchanged, though the elements are shared; a null list stays
        // null.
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
     * Returns the stored map itself, so edits through it change this service.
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
     * Boxes the short from getPaperCondition, so the result is never null.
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
     * Returns true when any bit of the mask is set, not all of them; for example, flags 0x10000
     * with the mask FLAG_PAPER_NEED | FLAG_PAPER_SEND_SMS gives true. A mask of 0 always gives
     * false.
     */
    public boolean isFlagExist(long flag) {
        return (flags & flag) != 0;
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
     * This is the same test as isFlagExist(SHOW_CONFIRM); to change the bit, pass the whole new
     * value to setFlags.
     */
    public boolean isShowConfirm() {
        return (flags & SHOW_CONFIRM) != 0;
    }

    /**
     * Tests SHOW_ONLINE_CHECK_INFO (0x800), so flags 0x801 makes both this and isShowConfirm true.
     */
    public boolean isShowVerifyResult() {
        return (flags & SHOW_ONLINE_CHECK_INFO) != 0;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public void setCheckRender(String checkRender) {
        this.checkRender = checkRender;
    }

    public boolean isDisableExitOnCash() {
        return (flags & DISABLE_EXIT_ON_CASH) != 0;
    }

    public boolean isShowCashback() {
        return (flags & SHOW_CASHBACK) != 0;
    }

    public boolean isSendZeroAmount() {
        return (flags & ZERO_AMOUNT) != 0;
    }

    /**
     * May return null when printCheck was not given.
     */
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
        return (flags & USE_FOR_CHANGE) != 0;
    }

    public boolean isAutoFinishPayment() {
        return (flags & AUTO_FINISH_PAYMENT) != 0;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isPaymentSameDetails() {
        return (flags & PAYMENT_SAME_DETAILS) != 0;
    }

    public String getTogetherServicesId() {
        return togetherServicesId;
    }

    public void setTogetherServicesId(String togetherServicesId) {
        this.togetherServicesId = togetherServicesId;
    }

    public boolean isUseInAdSending() {
        return (flags & USE_IN_AD_SENDING) != 0;
    }

    public boolean isFiscalService() {
        return (flags & FISCAL_SERVICE) != 0;
    }

    public boolean isNotFiscal() {
        return (flags & NOT_FISCAL) != 0;
    }

    public boolean isPrintSingleCheckOnMobileChange() {
        return (flags & PRINT_SINGLE_CHECK_ON_MOB_CHANGE) != 0;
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
     * Reads PAYMENT_SCHEMA_OR from flags, not from paymentSchemaFlags.
     */
    public boolean isPaymentSchemaOr() {
        return (flags & PAYMENT_SCHEMA_OR) != 0;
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

    /**
     * Returns the live list, or null if it was never set.
     */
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
     * Two services are equal when they share id and have the same runtime class, and every other
     * field is ignored. Because of the getClass check, a subclass instance never equals a plain
     * Service with the same id.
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
     * Uses only id, which keeps it consistent with equals: hash = 97 * 5 + id, so id 10 gives 495.
     * Large ids wrap around in int arithmetic, and equal ids still get equal hashes.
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

    /**
     * Tests bit 0x1000 of flags.
     */
    public boolean isGroupPaymentDividedCommission() {
        return (this.flags & GROUP_PAYMENT_DIVIDED_COMMISSION) != 0;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String,String> properties) {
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
     * FLAG_PAPER_NEED set gives PAPER_REQUIRED, or PAPER_NOT_REQUIRED_SEND_SMS with
     * FLAG_PAPER_SEND_SMS and PAPER_REQUIRED_SEND_SMS with FLAG_PAPER_SEND_SMS_IF_ABSENT.
     * Otherwise, FLAG_PAPER_SHOW_WARNING set gives
     * PAPER_NOT_REQUIRED, and neither bit gives PAPER_IGNORE. For example, flags 0x20000 gives
     * PAPER_NOT_REQUIRED and 0x30000 gives PAPER_REQUIRED.
     */
    public short getPaperCondition() {
        // Branch order matters. With FLAG_PAPER_NEED set, FLAG_PAPER_SEND_SMS is checked before
        // FLAG_PAPER_SEND_SMS_IF_ABSENT, so flags 0xD0000 give PAPER_NOT_REQUIRED_SEND_SMS, while
        // 0x90000 gives PAPER_REQUIRED_SEND_SMS. Without FLAG_PAPER_NEED the SMS bits are not
        // examined, so 0x60000 gives PAPER_NOT_REQUIRED.
        if(!isFlagExist(FLAG_PAPER_NEED) && isFlagExist(FLAG_PAPER_SHOW_WARNING)) {
            return PAPER_NOT_REQUIRED;
        } else if(isFlagExist(FLAG_PAPER_NEED) && isFlagExist(FLAG_PAPER_SEND_SMS)) {
            return PAPER_NOT_REQUIRED_SEND_SMS;
        } else if(isFlagExist(FLAG_PAPER_NEED) && isFlagExist(FLAG_PAPER_SEND_SMS_IF_ABSENT)) {
            return PAPER_REQUIRED_SEND_SMS;
        } else if(isFlagExist(FLAG_PAPER_NEED)) {
            return PAPER_REQUIRED;
        } else if(!isFlagExist(FLAG_PAPER_NEED) && !isFlagExist(FLAG_PAPER_SHOW_WARNING)) {
            return PAPER_IGNORE;
        }
        return PAPER_IGNORE;
    }

    public String getBankName() {
        return this.bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBik() {
        return this.bankBik;
    }

    public void setBankBik(String bankBik) {
        this.bankBik = bankBik;
    }

    public String getBankRs() {
        return this.bankRs;
    }

    public void setBankRs(String bankRs) {
        this.bankRs = bankRs;
    }

    public String getBankKs() {
        return this.bankKs;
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
     * Boxed, so null means successSms was absent rather than false.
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

    @Override
    public String toString() {
        // Prints a selected set of fields; childServices, langs, divideSum and modules go through
        // their own toString, while limits, commissions, sources and bank details are left out.
        return "Service[" + id + ",code=" + code + ", name=" + name + ",print-name="
                + printName + ",child="+ childServices + ",langs="+ langs +",limitForUndrawnFunds="
                + limitForUndrawnFunds+",flags="+flags+",div-sum="+divideSum + ",modules=" + modules + ",auto-process=" + autoProcessDueToInactivity + "]";
    }
}
