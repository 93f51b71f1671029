/*
 * Holds a point's configuration values as a serializable bean with plain getters and setters. It
 * covers queue sizes and timeouts, display flags, collection codes, Z-report times and schedule,
 * and fiscal department and tax-rate lists. Queue, sound, unit, commission, outcome, paper warning
 * and transport values are set only by a constructor and have no setters, so they stay fixed for
 * the life of an instance, while every other field is mutable. The no-argument constructor fills a
 * few defaults without checks, and the full constructor rejects non-positive queue values. Arrays,
 * dates, maps and lists are stored and returned by reference and never copied here.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.reference.fiscal.FiscalDepartment;
import ru.torteza.reference.fiscal.TaxRate;

public class PointOptions implements Serializable
{

	/**
	 * Four distinct plain codes from 0 to 3, not bits, so an int holding one of them can express
	 * only one choice at a time, unlike the COLLECTION2 group below.
	 */
	public final static int COLLECTION_PRINT_ON_REMOVE = 0;
	public final static int COLLECTION_QUESTION_ON_REMOVE = 1;
	public final static int COLLECTION_DONOTHING_ON_REMOVE = 2;
	public final static int COLLECTION_QUESTION_ZREPORT_ON_REMOVE = 3;

	/**
	 * Short codes from 0 to 2; the value 1 that the no-argument constructor puts in paperWarning
	 * equals PAPER_WARNING_DIALOG.
	 */
	public final static short PAPER_WARNING_NONE = 0;
	public final static short PAPER_WARNING_DIALOG = 1;
	public final static short PAPER_WARNING_SUM_SCREEN = 2;

	/**
	 * Each COLLECTION2 constant is a distinct single bit from 1 to 128, so any subset fits in one
	 * int: for example COLLECTION2_COLLECT_CASHIN | COLLECTION2_ZREPOT is 0b10001 = 17, and value
	 * & COLLECTION2_ZREPOT is non-zero exactly when that bit is set.
	 */
	public final static int COLLECTION2_COLLECT_CASHIN = 0b1;
	public final static int COLLECTION2_QUESTION_COLLECT_CASHIN = 0b10;
	public final static int COLLECTION2_COLLECT_COIN = 0b100;
	public final static int COLLECTION2_QUESTION_COLLECT_COIN = 0b1000;
	public final static int COLLECTION2_ZREPOT = 0b10000;
	public final static int COLLECTION2_QUESTION_ZREPORT = 0b100000;
	public final static int COLLECTION2_TO_SERVICE = 0b1000000;
	public final static int COLLECTION2_QUESTION_TO_SERVICE = 0b10000000;

	/**
	 * Fixed stream version, so serialized instances stay readable while this value is unchanged;
	 * changing it makes earlier serialized objects fail to deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = 4691422305759510231L;

	// Размер очереди, таймаут, таймаут сканирования
	private int queueSize;
	private int queueTimeout;
	private int queueScanTimeout;
	// Проигрывать ли звук
	private boolean playSound;
	// Список обрабатываемых купюроприемников
	private CashUnit units[];
	private boolean showCommission;
	private boolean showOutcome;
	// Режим предупреждения о бумаге
	private short paperWarning;
	private TransportType transportType;
	private int balanceTimeout;
	private int connectTimeout;
	/**
	 * The initializer runs before either constructor body, so both constructors leave this true
	 * unless setShowCashback(false) is called later.
	 */
	private boolean showCashback = true;

	private int disconnectTimeout;
	private int rebootTimeout;
	private boolean useNightMode;
	private String language;
	private String languages;

	private int collectionStrategy;
	private int collectionStrategy2;
	private boolean workWithBrokenFiscal;

	private boolean useFiscalDepartments;
	private String checkRender;

	private String inkassRender;

	private int guiMenuTimeout;
	private int guiProcessTimeout;
	private int maxPackageSize;
	private boolean checkTouchScreen;
	private boolean printZreportWhileBufferIsFull;
	private boolean printZreportWhileBufferIsNotSupported;
	private short changeCoinLimit;
	/**
	 * These are boxed, so they default to null when unset, and code that unboxes them to int
	 * throws NullPointerException in that case.
	 */
	private Integer changeRestLimit;
	private Integer changeRestPercent;
	private int notConnectedTry;
	private int notConnectedMinute;
	private int notPaymentRebootTimeout;
	/**
	 * The array is kept by reference, so the setter and getter share the caller's array and later
	 * writes to its elements show through here.
	 */
	private DeviceLockingAction[] lockingActions;


	private CashUnitProfile cashUnitProfile;

	private Date zReportTimeBlock;
	private Date zReportTimeCreate;
	/**
	 * Keyed by Integer, while each ZReportDayTime value also carries its own day; the map is
	 * stored as given, without any check of keys against those days.
	 */
	private Map<Integer, ZReportDayTime> zRepSchedule;
	private boolean zReportSyncTime;
	private boolean ignoreStackOutTimeout;

	private short fiscalDefaultDep;
	private short fiscalCommissionDep;

	private boolean useFiscalDirectRates;
	private List<FiscalDepartment> fiscalDepartments;
	private List<TaxRate> taxRates;

	/**
	 * Sets a queue of 100, a queue timeout of 30, paperWarning 1, TransportType.Https and a
	 * balance timeout of 24, with no validation. Every other field keeps its Java default of 0,
	 * false or null, except showCashback, which is true.
	 */
	public PointOptions()
	{
		queueSize = 100;
		queueTimeout = 30;
		paperWarning = 1;
		transportType = TransportType.Https;
		balanceTimeout = 24;
	}

	/**
	 * Sets the nine values that have no setters. Unlike the no-argument constructor, it leaves
	 * balanceTimeout at 0, and it stores units and transportType as given, null included.
	 */
	public PointOptions(int queueSize, int queueTimeout, int queueScanTimeout, boolean playSound, CashUnit[] units, boolean showCommission, boolean showOutcome, short paperWarning, TransportType transportType)
	{
		// Only the three queue numbers are checked, and each must be at least 1; for example,
		// queueScanTimeout = 0 throws IllegalArgumentException before any field is assigned.
		if (queueSize <= 0)
			throw new IllegalArgumentException("Размер очереди должен быть положительным");

		if (queueTimeout <= 0)
			throw new IllegalArgumentException("Таймаут очереди должен быть положительным");

		if (queueScanTimeout <= 0)
			throw new IllegalArgumentException("Таймаут сканирования очереди должен быть положительным");

		this.queueSize = queueSize;
		this.queueTimeout = queueTimeout;
		this.queueScanTimeout = queueScanTimeout;
		this.playSound = playSound;
		this.units = units;
		this.showCommission = showCommission;
		this.showOutcome = showOutcome;
		this.paperWarning = paperWarning;
		this.transportType = transportType;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public boolean isShowCashback()
	{
		return showCashback;
	}

	public void setShowCashback(boolean showCashback)
	{
		this.showCashback = showCashback;
	}

	public int getRebootTimeout()
	{
		return rebootTimeout;
	}

	public void setRebootTimeout(int rebootTimeout)
	{
		this.rebootTimeout = rebootTimeout;
	}

	public boolean isUseFiscalDepartments()
	{
		return useFiscalDepartments;
	}

	public void setUseFiscalDepartments(boolean useFiscalDepartments)
	{
		this.useFiscalDepartments = useFiscalDepartments;
	}

	/**
	 * @return the playSound
	 */
	public boolean isPlaySound()
	{
		return this.playSound;
	}

	/**
	 * @return the queueSize
	 */
	public int getQueueSize()
	{
		return this.queueSize;
	}

	/**
	 * @return the queueTimeout
	 */
	public int getQueueTimeout()
	{
		return this.queueTimeout;
	}

	/**
	 * @return the queueScanTimeout
	 */
	public int getQueueScanTimeout()
	{
		return this.queueScanTimeout;
	}

	/**
	 * @return the serialVersionUID
	 */
	public static long getSerialVersionUID()
	{
		// Returns the class-wide stream version constant, the same value Java serialization
		// records for this class.
		return PointOptions.serialVersionUID;
	}

	/**
	 * @return the showCommission
	 */
	public boolean isShowCommission()
	{
		return this.showCommission;
	}

	/**
	 * @return the showOutcome
	 */
	public boolean isShowOutcome()
	{
		return this.showOutcome;
	}

	/**
	 * @return the units
	 */
	public CashUnit[] getUnits()
	{
		// Returns the constructor's array itself, not a copy, so callers that change its elements
		// change this configuration; it is null after the no-argument constructor.
		return this.units;
	}

	/**
	 * @return the paperWarning
	 */
	public short getPaperWarning()
	{
		return this.paperWarning;
	}

	public TransportType getTransportType()
	{
		return transportType;
	}

	public int getBalanceTimeout()
	{
		return balanceTimeout;
	}

	public void setBalanceTimeout(int balanceTimeout)
	{
		this.balanceTimeout = balanceTimeout;
	}

	public int getDisconnectTimeout()
	{
		return disconnectTimeout;
	}

	public void setDisconnectTimeout(int disconnectTimeout)
	{
		this.disconnectTimeout = disconnectTimeout;
	}

	public boolean isUseNightMode()
	{
		return useNightMode;
	}

	public void setUseNightMode(boolean useNightMode)
	{
		this.useNightMode = useNightMode;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public int getCollectionStrategy()
	{
		return collectionStrategy;
	}

	public void setCollectionStrategy(int collectionStrategy)
	{
		this.collectionStrategy = collectionStrategy;
	}


	public boolean isWorkWithBrokenFiscal()
	{
		return workWithBrokenFiscal;
	}

	public void setWorkWithBrokenFiscal(boolean workWithBrokenFiscal)
	{
		this.workWithBrokenFiscal = workWithBrokenFiscal;
	}

	public String getCheckRender()
	{
		return checkRender;
	}

	public void setCheckRender(String checkRender)
	{
		this.checkRender = checkRender;
	}

	public String getInkassRender()
	{
		return inkassRender;
	}

	public void setInkassRender(String inkassRender)
	{
		this.inkassRender = inkassRender;
	}

	public int getGuiMenuTimeout()
	{
		return guiMenuTimeout;
	}

	public void setGuiMenuTimeout(int guiMenuTimeout)
	{
		this.guiMenuTimeout = guiMenuTimeout;
	}

	public int getGuiProcessTimeout()
	{
		return guiProcessTimeout;
	}

	public void setGuiProcessTimeout(int guiProcessTimeout)
	{
		this.guiProcessTimeout = guiProcessTimeout;
	}

	public String getLanguages()
	{
		return languages;
	}

	public void setLanguages(String languages)
	{
		this.languages = languages;
	}

	public int getMaxPackageSize()
	{
		return maxPackageSize;
	}

	public void setMaxPackageSize(int maxPackageSize)
	{
		this.maxPackageSize = maxPackageSize;
	}

	public boolean isCheckTouchScreen()
	{
		return checkTouchScreen;
	}

	public void setCheckTouchScreen(boolean checkTouchScreen)
	{
		this.checkTouchScreen = checkTouchScreen;
	}

	public boolean isPrintZreportWhileBufferIsFull()
	{
		return printZreportWhileBufferIsFull;
	}

	public void setPrintZreportWhileBufferIsFull(boolean printZreportWhileBufferIsFull)
	{
		this.printZreportWhileBufferIsFull = printZreportWhileBufferIsFull;
	}

	public boolean isPrintZreportWhileBufferIsNotSupported()
	{
		return printZreportWhileBufferIsNotSupported;
	}

	public void setPrintZreportWhileBufferIsNotSupported(boolean printZreportWhileBufferIsNotSupported)
	{
		this.printZreportWhileBufferIsNotSupported = printZreportWhileBufferIsNotSupported;
	}

	public int getCollectionStrategy2()
	{
		return collectionStrategy2;
	}

	public void setCollectionStrategy2(int collectionStrategy2)
	{
		this.collectionStrategy2 = collectionStrategy2;
	}

	public short getChangeCoinLimit()
	{
		return changeCoinLimit;
	}

	public void setChangeCoinLimit(short changeCoinLimit)
	{
		this.changeCoinLimit = changeCoinLimit;
	}

	public Integer getChangeRestLimit()
	{
		return changeRestLimit;
	}

	public void setChangeRestLimit(Integer changeRestLimit)
	{
		this.changeRestLimit = changeRestLimit;
	}

	public Integer getChangeRestPercent()
	{
		return changeRestPercent;
	}

	public void setChangeRestPercent(Integer changeRestPercent)
	{
		this.changeRestPercent = changeRestPercent;
	}

	public int getNotConnectedTry()
	{
		return notConnectedTry;
	}

	public void setNotConnectedTry(int notConnectedTry)
	{
		this.notConnectedTry = notConnectedTry;
	}

	public int getNotConnectedMinute()
	{
		return notConnectedMinute;
	}

	public void setNotConnectedMinute(int notConnectedMinute)
	{
		this.notConnectedMinute = notConnectedMinute;
	}

	public int getNotPaymentRebootTimeout()
	{
		return notPaymentRebootTimeout;
	}

	public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout)
	{
		this.notPaymentRebootTimeout = notPaymentRebootTimeout;
	}

	public DeviceLockingAction[] getLockingActions()
	{
		return lockingActions;
	}

	public void setLockingActions(DeviceLockingAction[] lockingActions)
	{
		this.lockingActions = lockingActions;
	}

	public CashUnitProfile getCashUnitProfile()
	{
		return cashUnitProfile;
	}

	public void setCashUnitProfile(CashUnitProfile cashUnitProfile)
	{
		this.cashUnitProfile = cashUnitProfile;
	}

	/**
	 * Date is mutable, and both accessors pass the same object, so changing a returned Date also
	 * changes this setting.
	 */
	public Date getzReportTimeBlock()
	{
		return zReportTimeBlock;
	}

	public void setzReportTimeBlock(Date zReportTimeBlock)
	{
		this.zReportTimeBlock = zReportTimeBlock;
	}

	public Date getzReportTimeCreate()
	{
		return zReportTimeCreate;
	}

	public void setzReportTimeCreate(Date zReportTimeCreate)
	{
		this.zReportTimeCreate = zReportTimeCreate;
	}

	/**
	 * Returns the stored map itself; it stays null until setzRepSchedule is called, since neither
	 * constructor sets it.
	 */
	public Map<Integer, ZReportDayTime> getzRepSchedule()
	{
		return zRepSchedule;
	}

	public void setzRepSchedule(Map<Integer, ZReportDayTime> zRepSchedule)
	{
		this.zRepSchedule = zRepSchedule;
	}

	public boolean iszReportSyncTime()
	{
		return zReportSyncTime;
	}

	public void setzReportSyncTime(boolean zReportSyncTime)
	{
		this.zReportSyncTime = zReportSyncTime;
	}

	public boolean isIgnoreStackOutTimeout()
	{
		return ignoreStackOutTimeout;
	}

	public void setIgnoreStackOutTimeout(boolean ignoreStackOutTimeout)
	{
		this.ignoreStackOutTimeout = ignoreStackOutTimeout;
	}

    public short getFiscalDefaultDep()
    {
        return fiscalDefaultDep;
	}

    public void setFiscalDefaultDep(short fiscalDefaultDep)
    {
        this.fiscalDefaultDep = fiscalDefaultDep;
	}

    public short getFiscalCommissionDep()
    {
        return fiscalCommissionDep;
	}

    public void setFiscalCommissionDep(short fiscalCommissionDep)
    {
        this.fiscalCommissionDep = fiscalCommissionDep;
	}

    public boolean isUseFiscalDirectRates()
    {
        return useFiscalDirectRates;
	}

    public void setUseFiscalDirectRates(boolean useFiscalDirectRates)
    {
        this.useFiscalDirectRates = useFiscalDirectRates;
	}

	/**
	 * The list reference passes through unchanged in both directions and is null until
	 * setFiscalDepartments is called.
	 */
	public List<FiscalDepartment> getFiscalDepartments()
	{
		return fiscalDepartments;
	}

	public void setFiscalDepartments(List<FiscalDepartment> fiscalDepartments)
	{
		this.fiscalDepartments = fiscalDepartments;
	}

	public List<TaxRate> getTaxRates()
	{
		return taxRates;
	}

	public void setTaxRates(List<TaxRate> taxRates)
	{
		this.taxRates = taxRates;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		// Prints the queue values, paper warning, balance timeout, night mode, cashback, profile
		// and fiscal settings, and leaves out units, transport, languages, collection codes,
		// Z-report times and most timeouts. Nested objects and lists print through their own
		// toString, and null ones print as null.
		return "PointOptions[qsize=" + queueSize + ",qtime=" + queueTimeout + ",qscan=" + queueScanTimeout + ",papWarn=" + paperWarning + ","
				+ "balance-timeout=" + balanceTimeout + ",night-mode=" + useNightMode + ",showcbc=" + showCashback + ",cashUnitProfile=" + cashUnitProfile +
				",ignoreStackOutTimeout=" + ignoreStackOutTimeout + ",fiscalDefaultDep=" + fiscalDefaultDep + ",fiscalCommissionDep=" + fiscalCommissionDep +
				",useFiscalDirectRates=" + useFiscalDirectRates + ",fiscalDepartments=" + fiscalDepartments + ",taxRates=" + taxRates + "]";
	}
}
