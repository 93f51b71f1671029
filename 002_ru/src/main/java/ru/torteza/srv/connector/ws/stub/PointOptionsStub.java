/*
 * Defines a JAXB-bound transfer object that carries a sales point's option set over the
 * web-service connector, mostly as short XML attributes with nested elements for cash units,
 * locking actions, the cash-unit profile, Z-report times and schedule, fiscal departments and tax
 * rates. A point is built either by JAXB through the no-arg constructor while unmarshalling, or
 * from a domain PointOptions object through the copying constructor before marshalling. JAXB reads
 * and writes the private fields directly, so the accessors serve only Java callers on either side
 * of the exchange.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.torteza.reference.point.DeviceLockingAction;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.TransportType;
import ru.torteza.srv.connector.ws.util.TimeAdapter;

/**
 * FIELD access makes JAXB bind the annotated fields themselves, not the getters and setters.
 * Renaming a Java field leaves the XML unchanged, but editing any name attribute changes the wire
 * format both peers must agree on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointOptions")
public class PointOptionsStub {

	/**
	 * The initializer value 100 survives unmarshalling when the incoming XML has no "qs"
	 * attribute, because JAXB leaves fields for absent attributes untouched. The PointOptions
	 * constructor overwrites it.
	 */
	@XmlAttribute(name = "qs")
	private int queueSize = 100;

	/**
	 * As with queueSize, 30 is the value kept when "qt" is missing from unmarshalled XML.
	 */
	@XmlAttribute(name = "qt")
	private int queueTimeout = 30;

	@XmlAttribute(name = "qst")
	private int queueScanTimeout;

	@XmlAttribute(name = "ps")
	private boolean playSound;

	/**
	 * Without a wrapper, each array element is written as its own repeated "units" element. A null
	 * array produces no "units" elements at all.
	 */
	@XmlElement(name = "units")
	private CashUnitStub[] units;

	@XmlAttribute(name = "sc")
	private boolean showCommission;

	@XmlAttribute(name = "so")
	private boolean showOutcome;

	@XmlAttribute(name = "pw2")
	private short paperWarning;

	/**
	 * The enum is written as a single attribute value, which by JAXB default is the constant's
	 * name unless the enum maps it otherwise.
	 */
	@XmlAttribute(name = "tt")
	private TransportType transportType;

	@XmlAttribute(name = "balt")
	private int balanceTimeout;

	@XmlAttribute(name = "cont")
	private int connectTimeout;

	@XmlAttribute(name = "disct")
	private int disconnectTimeout;

	@XmlAttribute(name = "reboott")
	private int rebootTimeout;

	@XmlAttribute(name = "night")
	private boolean useNightMode;

	@XmlAttribute(name = "language")
	private String language;

	@XmlAttribute(name = "languages")
	private String languages;

	@XmlAttribute(name = "collection")
	private int collectionStrategy;

	@XmlAttribute(name = "collection2")
	private int collectionStrategy2;

	@XmlAttribute(name = "workWithBF")
	private boolean workWithBrokenFiscal;

	@XmlAttribute(name = "render")
	private String checkRender;

	@XmlAttribute(name = "inkass")
	private String inkassRender;

	@XmlAttribute(name = "useFD")
	private boolean useFiscalDepartments;

	@XmlAttribute(name = "guiMT")
	private int guiMenuTimeout;

	@XmlAttribute(name = "guiPT")
	private int guiProcessTimeout;

	@XmlAttribute(name = "mps")
	private int maxPackageSize;

	/**
	 * Defaults to true, so XML lacking "showCB" yields a point that shows cashback, unlike the
	 * other booleans, which default to false.
	 */
	@XmlAttribute(name = "showCB")
	private boolean showCashback = true;

	@XmlAttribute(name = "checkTouchScreen")
	private boolean checkTouchScreen;

	@XmlAttribute(name = "printWhileFull")
	private boolean printZreportWhileBufferIsFull;

	@XmlAttribute(name = "printWhileNo")
	private boolean printZreportWhileBufferIsNotSupported;

	@XmlAttribute(name = "changeLimit")
	private short changeCoinLimit;

	/**
	 * Boxed so that null can stand for "not given". A null Integer attribute is left out of the
	 * XML, which keeps it distinct from an explicit 0.
	 */
	@XmlAttribute(name = "changeRLimit")
	private Integer changeRestLimit;

	@XmlAttribute(name = "changeRPercent")
	private Integer changeRestPercent;

	@XmlAttribute(name = "notConnectedTry")
	private int notConnectedTry;

	@XmlAttribute(name = "notConnectedMinute")
	private int notConnectedMinute;

	@XmlAttribute(name = "notPaymentRebootTimeout")
	private int notPaymentRebootTimeout;

	/**
	 * Each action is marshalled as a repeated "lockingAction" element, binding the reference type
	 * DeviceLockingAction directly instead of through a stub.
	 */
	@XmlElement(name = "lockingAction")
	private DeviceLockingAction[] lockingActions;

	@XmlElement(name = "unitProfile")
	private CashUnitProfileStub cashUnitProfile;

	/**
	 * With required and nillable both true, a null Date is still written as an empty "zTimeBlock"
	 * element marked xsi:nil rather than being omitted. TimeAdapter converts between Date and the
	 * schema "time" text form.
	 */
	@XmlElement(name = "zTimeBlock", required = true, nillable = true)
	@XmlSchemaType(name = "time")
	@XmlJavaTypeAdapter(TimeAdapter.class)
	private Date zReportTimeBlock;

	/**
	 * Same null handling and time conversion as zReportTimeBlock.
	 */
	@XmlElement(name = "zTimeCreate", required = true, nillable = true)
	@XmlSchemaType(name = "time")
	@XmlJavaTypeAdapter(TimeAdapter.class)
	private Date zReportTimeCreate;

	/**
	 * Items are nested as "zDayTime" children inside one "zSched" element. A null list writes no
	 * wrapper at all, and a list read from XML without "zSched" stays null.
	 */
	@XmlElementWrapper(name = "zSched")
	@XmlElement(name = "zDayTime")
	private List<ZReportDayTimeStub> zReportSchedule;

	@XmlAttribute(name = "zSyncTime")
	private boolean zReportSyncTime;

	@XmlAttribute(name = "isot")
	private boolean ignoreStackOutTimeout;

	@XmlAttribute(name = "fiscalDefaultDep")
	private short fiscalDefaultDep;

	@XmlAttribute(name = "fiscalCommissionDep")
	private short fiscalCommissionDep;

	@XmlAttribute(name = "useFiscalDirectRates")
	private boolean useFiscalDirectRates;

	/**
	 * Same wrapper layout as the Z-report schedule, with "fiscalDepartment" children under
	 * "fiscalDepartments".
	 */
	@XmlElementWrapper(name = "fiscalDepartments")
	@XmlElement(name = "fiscalDepartment")
	private List<FiscalDepartmentStub> fiscalDepartments;

	/**
	 * Same wrapper layout, with "taxRate" children under "taxRates".
	 */
	@XmlElementWrapper(name = "taxRates")
	@XmlElement(name = "taxRate")
	private List<TaxRateStub> taxRates;

	/**
	 * JAXB needs this no-arg constructor to instantiate the class during unmarshalling. Field
	 * initializers then supply the queue and cashback defaults.
	 */
	public PointOptionsStub() {
	}

	/**
	 * The argument is dereferenced on the first line, so a null PointOptions throws
	 * NullPointerException before any field is set. Scalar and String values are copied one by one
	 * from the matching getters.
	 */
	public PointOptionsStub(PointOptions po) {
		queueSize = po.getQueueSize();
		queueTimeout = po.getQueueTimeout();
		queueScanTimeout = po.getQueueScanTimeout();
		playSound = po.isPlaySound();
		// A null units array leaves units null, so no "units" elements are emitted. Otherwise the
		// stub array has the same length and order; for example, three domain units give a
		// three-element array whose index 1 wraps po.getUnits()[1].
		if (po.getUnits() != null) {
			units = new CashUnitStub[po.getUnits().length];
			for (int i = 0; i < po.getUnits().length; i++) {
				units[i] = new CashUnitStub(po.getUnits()[i]);
			}
		}
		showCommission = po.isShowCommission();
		showOutcome = po.isShowOutcome();
		paperWarning = po.getPaperWarning();
		transportType = po.getTransportType();
		balanceTimeout = po.getBalanceTimeout();
		connectTimeout = po.getConnectTimeout();
		disconnectTimeout = po.getDisconnectTimeout();
		rebootTimeout = po.getRebootTimeout();
		useNightMode = po.isUseNightMode();
		language = po.getLanguage();
		languages = po.getLanguages();
		collectionStrategy = po.getCollectionStrategy();
		collectionStrategy2 = po.getCollectionStrategy2();
		workWithBrokenFiscal = po.isWorkWithBrokenFiscal();
		checkRender = po.getCheckRender();
		inkassRender = po.getInkassRender();
		useFiscalDepartments = po.isUseFiscalDepartments();
		guiMenuTimeout = po.getGuiMenuTimeout();
		guiProcessTimeout = po.getGuiProcessTimeout();
		maxPackageSize = po.getMaxPackageSize();
		showCashback = po.isShowCashback();
		checkTouchScreen = po.isCheckTouchScreen();
		printZreportWhileBufferIsFull = po.isPrintZreportWhileBufferIsFull();
		printZreportWhileBufferIsNotSupported = po.isPrintZreportWhileBufferIsNotSupported();
		changeCoinLimit = po.getChangeCoinLimit();
		changeRestLimit = po.getChangeRestLimit();
		changeRestPercent = po.getChangeRestPercent();
		notPaymentRebootTimeout = po.getNotPaymentRebootTimeout();
		// Assigns the same array reference, so later changes to the domain object's array elements
		// also show up in this stub's XML.
		lockingActions = po.getLockingActions();
		// A new CashUnitProfileStub is created whatever the domain profile holds, so
		// cashUnitProfile is set whenever this constructor is used.
		cashUnitProfile = new CashUnitProfileStub(po.getCashUnitProfile());
		// Date is mutable and the reference is shared with the domain object, not cloned.
		zReportTimeBlock = po.getzReportTimeBlock();
		zReportTimeCreate = po.getzReportTimeCreate();
		zReportSyncTime = po.iszReportSyncTime();
	}

	public short getChangeCoinLimit() {
		return changeCoinLimit;
	}

	public void setChangeCoinLimit(short changeCoinLimit) {
		this.changeCoinLimit = changeCoinLimit;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isShowCashback() {
		return showCashback;
	}

	public void setShowCashback(boolean showCashback) {
		this.showCashback = showCashback;
	}

	public int getGuiMenuTimeout() {
		return guiMenuTimeout;
	}

	public void setGuiMenuTimeout(int guiMenuTimeout) {
		this.guiMenuTimeout = guiMenuTimeout;
	}

	public int getGuiProcessTimeout() {
		return guiProcessTimeout;
	}

	public void setGuiProcessTimeout(int guiProcessTimeout) {
		this.guiProcessTimeout = guiProcessTimeout;
	}

	public int getMaxPackageSize() {
		return maxPackageSize;
	}

	public void setMaxPackageSize(int maxPackageSize) {
		this.maxPackageSize = maxPackageSize;
	}

	public String getLanguages() {
		return languages;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}

	public int getRebootTimeout() {
		return rebootTimeout;
	}

	public void setRebootTimeout(int rebootTimeout) {
		this.rebootTimeout = rebootTimeout;
	}

	public boolean isUseNightMode() {
		return useNightMode;
	}

	public void setUseNightMode(boolean useNightMode) {
		this.useNightMode = useNightMode;
	}

	public int getBalanceTimeout() {
		return balanceTimeout;
	}

	public void setBalanceTimeout(int balanceTimeout) {
		this.balanceTimeout = balanceTimeout;
	}

	public boolean isPlaySound() {
		return playSound;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getQueueTimeout() {
		return queueTimeout;
	}

	public boolean isShowCommission() {
		return showCommission;
	}

	public boolean isShowOutcome() {
		return showOutcome;
	}

	/**
	 * Returns the internal array itself, so a caller that edits its elements changes what will be
	 * marshalled.
	 */
	public CashUnitStub[] getUnits() {
		return units;
	}

	public int getQueueScanTimeout() {
		return queueScanTimeout;
	}

	public short isPaperWarning() {
		return paperWarning;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public void setTransportType(TransportType transportType) {
		this.transportType = transportType;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getCollectionStrategy() {
		return collectionStrategy;
	}

	public void setCollectionStrategy(int collectionStrategy) {
		this.collectionStrategy = collectionStrategy;
	}

	public boolean isWorkWithBrokenFiscal() {
		return workWithBrokenFiscal;
	}

	public void setWorkWithBrokenFiscal(boolean workWithBrokenFiscal) {
		this.workWithBrokenFiscal = workWithBrokenFiscal;
	}

	public String getCheckRender() {
		return checkRender;
	}

	public void setCheckRender(String checkRender) {
		this.checkRender = checkRender;
	}

	public String getInkassRender() {
		return inkassRender;
	}

	public void setInkassRender(String inkassRender) {
		this.inkassRender = inkassRender;
	}

	public int getDisconnectTimeout() {
		return disconnectTimeout;
	}

	public void setDisconnectTimeout(int disconnectTimeout) {
		this.disconnectTimeout = disconnectTimeout;
	}

	public boolean isUseFiscalDepartments() {
		return useFiscalDepartments;
	}

	public void setUseFiscalDepartments(boolean useFiscalDepartments) {
		this.useFiscalDepartments = useFiscalDepartments;
	}

	public boolean isCheckTouchScreen() {
		return checkTouchScreen;
	}

	public void setCheckTouchScreen(boolean checkTouchScreen) {
		this.checkTouchScreen = checkTouchScreen;
	}

	public boolean isPrintZreportWhileBufferIsFull() {
		return printZreportWhileBufferIsFull;
	}

	public void setPrintZreportWhileBufferIsFull(boolean printZreportWhileBufferIsFull) {
		this.printZreportWhileBufferIsFull = printZreportWhileBufferIsFull;
	}

	public boolean isPrintZreportWhileBufferIsNotSupported() {
		return printZreportWhileBufferIsNotSupported;
	}

	public void setPrintZreportWhileBufferIsNotSupported(boolean printZreportWhileBufferIsNotSupported) {
		this.printZreportWhileBufferIsNotSupported = printZreportWhileBufferIsNotSupported;
	}

	public int getCollectionStrategy2() {
		return collectionStrategy2;
	}

	public void setCollectionStrategy2(int collectionStrategy2) {
		this.collectionStrategy2 = collectionStrategy2;
	}

	/**
	 * Null means the "changeRLimit" attribute was absent, or that the domain value was null.
	 */
	public Integer getChangeRestLimit() {
		return changeRestLimit;
	}

	public void setChangeRestLimit(Integer changeRestLimit) {
		this.changeRestLimit = changeRestLimit;
	}

	public Integer getChangeRestPercent() {
		return changeRestPercent;
	}

	public void setChangeRestPercent(int changeRestPercent) {
		this.changeRestPercent = changeRestPercent;
	}

	/**
	 * No setter exists, so within this class the value arrives only from the unmarshalled
	 * "notConnectedTry" attribute. Otherwise it stays 0.
	 */
	public int getNotConnectedTry() {
		return notConnectedTry;
	}

	/**
	 * Like notConnectedTry, the value is filled only by JAXB from "notConnectedMinute".
	 */
	public int getNotConnectedMinute() {
		return notConnectedMinute;
	}

	public int getNotPaymentRebootTimeout() {
		return notPaymentRebootTimeout;
	}

	public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout) {
		this.notPaymentRebootTimeout = notPaymentRebootTimeout;
	}

	public DeviceLockingAction[] getLockingActions() {
		return lockingActions;
	}

	public void setLockingActions(DeviceLockingAction[] lockingActions) {
		this.lockingActions = lockingActions;
	}

	public CashUnitProfileStub getCashUnitProfile() {
		return cashUnitProfile;
	}

	public void setCashUnitProfile(CashUnitProfileStub cashUnitProfile) {
		this.cashUnitProfile = cashUnitProfile;
	}

	public Date getzReportTimeBlock() {
		return zReportTimeBlock;
	}

	public void setzReportTimeBlock(Date zReportTimeBlock) {
		this.zReportTimeBlock = zReportTimeBlock;
	}

	public Date getzReportTimeCreate() {
		return zReportTimeCreate;
	}

	public void setzReportTimeCreate(Date zReportTimeCreate) {
		this.zReportTimeCreate = zReportTimeCreate;
	}

	/**
	 * Returns the live list, or null. It has no setter, so only JAXB fills it when reading a
	 * "zSched" element.
	 */
	public List<ZReportDayTimeStub> getzReportSchedule() {
		return zReportSchedule;
	}

	public boolean iszReportSyncTime() {
		return zReportSyncTime;
	}

	public void setzReportSyncTime(boolean zReportSyncTime) {
		this.zReportSyncTime = zReportSyncTime;
	}

	public boolean isIgnoreStackOutTimeout() {
		return ignoreStackOutTimeout;
	}

	public void setIgnoreStackOutTimeout(boolean ignoreStackOutTimeout) {
		this.ignoreStackOutTimeout = ignoreStackOutTimeout;
	}

	public short getFiscalDefaultDep() {
		return fiscalDefaultDep;
	}

	public void setFiscalDefaultDep(short fiscalDefaultDep) {
		this.fiscalDefaultDep = fiscalDefaultDep;
	}

	public short getFiscalCommissionDep() {
		return fiscalCommissionDep;
	}

	public void setFiscalCommissionDep(short fiscalCommissionDep) {
		this.fiscalCommissionDep = fiscalCommissionDep;
	}

	public boolean isUseFiscalDirectRates() {
		return useFiscalDirectRates;
	}

	public void setUseFiscalDirectRates(boolean useFiscalDirectRates) {
		this.useFiscalDirectRates = useFiscalDirectRates;
	}

	/**
	 * Returns the live list, so adding to it changes the marshalled "fiscalDepartments" content.
	 */
	public List<FiscalDepartmentStub> getFiscalDepartments() {
		return fiscalDepartments;
	}

	public void setFiscalDepartments(List<FiscalDepartmentStub> fiscalDepartments) {
		this.fiscalDepartments = fiscalDepartments;
	}

	/**
	 * Returns the live list. Null here means no "taxRates" wrapper is written.
	 */
	public List<TaxRateStub> getTaxRates() {
		return taxRates;
	}

	public void setTaxRates(List<TaxRateStub> taxRates) {
		this.taxRates = taxRates;
	}

}
