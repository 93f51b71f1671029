/*
 * Mutable, serialisable settings bag for how a cash terminal works: queue sizes and timeouts,
 * display flags, transport choice, collection and Z-report rules, change limits, locking actions,
 * fiscal departments and tax rates. Callers build it either with the no-argument constructor,
 * which fills a few defaults, or with the nine-argument constructor, which checks three queue
 * values. The nine fields that constructor takes have getters but no setters, so they are fixed
 * once built, while every other field is read and written through plain accessors with no checks.
 * Arrays, lists, the map and Date values are stored and handed out by reference, so changes made
 * through a returned object show up here.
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

/**
 * Данные о режиме работы кассы
 */
public class PointOptions implements Serializable {
    /**
     * Codes for collectionStrategy, one value at a time; the field starts at 0 under both
     * constructors, so a new instance reads as COLLECTION_PRINT_ON_REMOVE until
     * setCollectionStrategy is called. Nothing here rejects other numbers.
     */
    public static final int COLLECTION_PRINT_ON_REMOVE = 0;
    public static final int COLLECTION_QUESTION_ON_REMOVE = 1;
    public static final int COLLECTION_DONOTHING_ON_REMOVE = 2;
    public static final int COLLECTION_QUESTION_ZREPORT_ON_REMOVE = 3;
    /**
     * Codes for paperWarning. The no-argument constructor picks PAPER_WARNING_DIALOG, while the
     * nine-argument constructor stores whatever short it is given without comparing it to these
     * three.
     */
    public static final short PAPER_WARNING_NONE = 0;
    public static final short PAPER_WARNING_DIALOG = 1;
    public static final short PAPER_WARNING_SUM_SCREEN = 2;
    /**
     * Bit constants, each a distinct power of two so several can be combined with OR: for example
     * COLLECTION2_COLLECT_CASHIN | COLLECTION2_ZREPOT gives 1 + 16 = 17, and (17 & 16) != 0 shows
     * the second bit is set. The eight constants together fill the low byte, 255.
     */
    public static final int COLLECTION2_COLLECT_CASHIN = 1;
    public static final int COLLECTION2_QUESTION_COLLECT_CASHIN = 2;
    public static final int COLLECTION2_COLLECT_COIN = 4;
    public static final int COLLECTION2_QUESTION_COLLECT_COIN = 8;
    public static final int COLLECTION2_ZREPOT = 16;
    public static final int COLLECTION2_QUESTION_ZREPORT = 32;
    public static final int COLLECTION2_TO_SERVICE = 64;
    public static final int COLLECTION2_QUESTION_TO_SERVICE = 128;
    
    /**
     * Fixed stream version; changing it makes streams written with the old value fail to
     * deserialise with InvalidClassException.
     */
    static final long serialVersionUID = 4691422305759510231L;

    /**
     * queueSize, queueTimeout and queueScanTimeout have getters only, so their values come from a
     * constructor: 100, 30 and 0 from the no-argument one, or checked positive values from the
     * other.
     */
    private int queueSize;
    private int queueTimeout;
    private int queueScanTimeout;
    private boolean playSound;
    /**
     * Held by reference: getUnits hands back this same array, so edits to its elements reach this
     * object.
     */
    private CashUnit[] units;
    private boolean showCommission;
    private boolean showOutcome;
    /**
     * Initialised here rather than in a constructor, so it starts true under both constructors
     * while the other boolean flags start false.
     */
    private boolean showCashback = true;
    private short paperWarning;
    /**
     * Https from the no-argument constructor; the other constructor accepts null here unchecked.
     */
    private TransportType transportType;

    /**
     * balanceTimeout is 24 only after the no-argument constructor and 0 after the other; the
     * connect, disconnect and reboot timeouts start at 0 under both.
     */
    private int balanceTimeout;
    private int connectTimeout;
    private int disconnectTimeout;
    private int rebootTimeout;
    private boolean useNightMode;
    private String language;
    /**
     * Kept as a single String alongside language; no parsing or splitting is done in this class.
     */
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
    /**
     * changeCoinLimit is a primitive short that defaults to 0, whereas the two Integer limits
     * below stay null until set, so callers must handle null before unboxing their getters'
     * results.
     */
    private short changeCoinLimit;
    private Integer changeRestLimit;
    private Integer changeRestPercent;
    private int notConnectedTry;
    private int notConnectedMinute;
    private int notPaymentRebootTimeout;
    /**
     * The array and the profile are kept by reference through their accessors; the setters do not
     * copy.
     */
    private DeviceLockingAction[] lockingActions;
    private CashUnitProfile cashUnitProfile;

    /**
     * A single blocking and creation time plus a per-day map of ZReportDayTime values keyed by
     * Integer; all stay null until their setters run.
     */
    private Date zReportTimeBlock;
    private Date zReportTimeCreate;
    private Map<Integer, ZReportDayTime> zRepSchedule;
    private boolean zReportSyncTime;
    
    private boolean ignoreStackOutTimeout;
    
    /**
     * Department numbers kept as short and 0 by default; nothing here checks them against
     * fiscalDepartments.
     */
    private short fiscalDefaultDep;
    private short fiscalCommissionDep;
    private boolean useFiscalDirectRates;
    
    /**
     * Lists are stored and returned as given, null until set; toString prints them through their
     * own toString.
     */
    private List<FiscalDepartment> fiscalDepartments;
    private List<TaxRate> taxRates;

    /**
     * Fills five defaults: a queue of 100, a queue timeout of 30, the dialog paper warning, Https
     * transport and a balance timeout of 24. Every other field keeps its Java default, 0, false or
     * null, except showCashback, which is true.
     */
    public PointOptions() {
        this.queueSize = 100;
        this.queueTimeout = 30;
        this.paperWarning = PAPER_WARNING_DIALOG;
        this.transportType = TransportType.Https;
        this.balanceTimeout = 24;
    }

    /**
     * Checks queueSize, queueTimeout and queueScanTimeout in that order and throws
     * IllegalArgumentException with a Russian message at the first one that is zero or negative;
     * for example (0, -1, 5, ...) fails on queueSize alone. units, paperWarning and transportType
     * are taken unchecked, and balanceTimeout stays 0 rather than the 24 set by the other
     * constructor.
     */
    public PointOptions(int queueSize, int queueTimeout, int queueScanTimeout,
            boolean playSound, CashUnit[] units, boolean showCommission, boolean showOutcome, 
            short paperWarning, TransportType transportType) {
        if (queueSize <= 0) {
            throw new IllegalArgumentException("Размер очереди должен быть положительным");
        }
        if (queueTimeout <= 0) {
            throw new IllegalArgumentException("Таймаут очереди должен быть положительным");
        }
        if (queueScanTimeout <= 0) {
            throw new IllegalArgumentException("Таймаут сканирования очереди должен быть положительным");
        }

        // Assignments come after all three checks, so a rejected call never yields a half-filled
        // object.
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

    public int getRebootTimeout() {
        return rebootTimeout;
    }

    public void setRebootTimeout(int rebootTimeout) {
        this.rebootTimeout = rebootTimeout;
    }

    public boolean isUseFiscalDepartments() {
        return useFiscalDepartments;
    }

    public void setUseFiscalDepartments(boolean useFiscalDepartments) {
        this.useFiscalDepartments = useFiscalDepartments;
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

    public int getQueueScanTimeout() {
        return queueScanTimeout;
    }
    /**
     * Static, so it returns the class's stream version without needing an instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public boolean isShowCommission() {
        return showCommission;
    }

    public boolean isShowOutcome() {
        return showOutcome;
    }

    /**
     * Returns the stored array itself, so callers can change the elements this object sees.
     */
    public CashUnit[] getUnits() {
        return units;
    }

    public short getPaperWarning() {
        return paperWarning;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public int getBalanceTimeout() {
        return balanceTimeout;
    }

    public void setBalanceTimeout(int balanceTimeout) {
        this.balanceTimeout = balanceTimeout;
    }

    public int getDisconnectTimeout() {
        return disconnectTimeout;
    }

    public void setDisconnectTimeout(int disconnectTimeout) {
        this.disconnectTimeout = disconnectTimeout;
    }

    public boolean isUseNightMode() {
        return useNightMode;
    }

    public void setUseNightMode(boolean useNightMode) {
        this.useNightMode = useNightMode;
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

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public int getMaxPackageSize() {
        return maxPackageSize;
    }

    public void setMaxPackageSize(int maxPackageSize) {
        this.maxPackageSize = maxPackageSize;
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

    public short getChangeCoinLimit() {
        return changeCoinLimit;
    }

    public void setChangeCoinLimit(short changeCoinLimit) {
        this.changeCoinLimit = changeCoinLimit;
    }

    /**
     * May return null, since the field is an Integer with no default.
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

    public void setChangeRestPercent(Integer changeRestPercent) {
        this.changeRestPercent = changeRestPercent;
    }

    public int getNotConnectedTry() {
        return notConnectedTry;
    }

    public void setNotConnectedTry(int notConnectedTry) {
        this.notConnectedTry = notConnectedTry;
    }

    public int getNotConnectedMinute() {
        return notConnectedMinute;
    }

    public void setNotConnectedMinute(int notConnectedMinute) {
        this.notConnectedMinute = notConnectedMinute;
    }

    public int getNotPaymentRebootTimeout() {
        return notPaymentRebootTimeout;
    }

    public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout) {
        this.notPaymentRebootTimeout = notPaymentRebootTimeout;
    }

    /**
     * The same array that was stored; null until setLockingActions is called.
     */
    public DeviceLockingAction[] getLockingActions() {
        return lockingActions;
    }

    public void setLockingActions(DeviceLockingAction[] lockingActions) {
        this.lockingActions = lockingActions;
    }

    public CashUnitProfile getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfile cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }


	
	/**
	 * The lowercase z after get and set makes JavaBeans introspection derive property names such
	 * as zReportTimeBlock that match the fields.
	 */
	public Date getzReportTimeBlock() {
		return zReportTimeBlock;
	}

	/**
	 * Keeps the Date object passed in, so later changes to that object show through the getter.
	 */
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
	 * Returns the live map; entries added through it change this object's schedule.
	 */
	public Map<Integer, ZReportDayTime> getzRepSchedule() {
		return zRepSchedule;
	}

	public void setzRepSchedule(Map<Integer, ZReportDayTime> zRepSchedule) {
		this.zRepSchedule = zRepSchedule;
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

	public List<FiscalDepartment> getFiscalDepartments() {
		return fiscalDepartments;
	}

	public void setFiscalDepartments(List<FiscalDepartment> fiscalDepartments) {
		this.fiscalDepartments = fiscalDepartments;
	}

	public List<TaxRate> getTaxRates() {
		return taxRates;
	}

	public void setTaxRates(List<TaxRate> taxRates) {
		this.taxRates = taxRates;
	}

	/**
	 * Prints only some fields, including null for an unset profile or lists; units, language,
	 * transport, the connect, disconnect and reboot timeouts, and the Z-report dates are left out.
	 */
	@Override
    public String toString() {
        return "PointOptions[qsize=" + queueSize + ",qtime=" + queueTimeout + ",qscan=" + queueScanTimeout 
                + ",papWarn=" + paperWarning + ",balance-timeout=" + balanceTimeout
                + ",night-mode=" + useNightMode + ",showcbc=" + showCashback + ",cashUnitProfile=" + cashUnitProfile
                + ",ignoreStackOutTimeout=" + ignoreStackOutTimeout + ",fiscalDefaultDep=" + fiscalDefaultDep
                + ",fiscalCommissionDep=" + fiscalCommissionDep + ",useFiscalDirectRates=" + useFiscalDirectRates
                + ",fiscalDepartments=" + fiscalDepartments + ",taxRates=" + taxRates + "]";
    }

}
