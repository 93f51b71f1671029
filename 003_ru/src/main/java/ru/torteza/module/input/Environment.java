/*
 * Mutable holder of one payment's context: where it was started (menu item, dealer, point, payment
 * system, service type), the locale, promos and bonuses, accepted notes and coins, the data for
 * the first module, and one reference per module step. Every field but the start time has a plain
 * setter with no checks, so any object field may be null. Getters hand back the stored objects
 * themselves, not copies. ScreenActionHandler reads the locale, menu item and point from it and
 * writes the locale back when the user changes language.
 */
package ru.torteza.module.input;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.module.Executable;
import ru.torteza.module.completion.EnvironmentModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.payback.ReinitableModule;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.Presentable;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ServiceType;

/**
 * What a payment started from a menu item runs in: the locale, the menu item and the point's
 * references, the cash units allowed, the data handed to the first module, and the modules that
 * take the payment through its steps. PaymentOperations fills it; the input modules read it.
 */
public class Environment {

    /**
     * Taken once when the Environment is created and never reset, so it marks when this payment
     * began rather than when any field was set.
     */
    private final Date dateOfStartPayment = new Date();
    /**
     * The payment's display language. ScreenActionHandler.onLocale overwrites it on each language
     * change, and its dialogs read it anew each time one is built.
     */
    private Locale locale;
    private MenuItem menuItem;
    private Dealer dealer;
    private Point point;
    private PaymentSystem paymentSystem;
    /**
     * The promos and bonuses arrays are stored and returned as given, so changing an element
     * through any reference changes what every other reader sees.
     */
    private Promo[] promos;
    private Bonus[] bonuses;
    /**
     * Starts false and is only changed by its setter; as a primitive it is the one field here that
     * is never null.
     */
    private boolean printerError;
    private ServiceType serviceType;
    /**
     * Notes and coins are kept in separate sets; null and empty are both possible, since the
     * setter stores whatever it is given.
     */
    private Set<CashUnit> allowedNotes;
    private Set<CashUnit> allowedCoins;
    /**
     * The map passed in, not a copy: what one module adds or removes is seen by every later reader
     * of the environment.
     */
    private Map<String, Object> initData;
    /**
     * The redirect proxy and the module fields below only hold references for the payment's steps;
     * nothing in this class calls them.
     */
    private Executable redirectProxy;
    private InputModule inputModule;
    private TemplateModule templateModule;
    private PaymentScreenHandler paymentModule;
    private PayoutStarter payoutModule;
    private SmsAgreeModule processingModule;
    private ModuleEnvironmentHandler printModule;
    private EndingModule endingModule;
    private ReinitableModule reinitModule;
    private Presentable presentModule;
    private EnvironmentModule completiveModule;
    private Operation printOperation;
    /**
     * Boxed, so null is possible besides every int value; a reader must check for null before
     * unboxing.
     */
    private Integer targetServiceId;
    private Integer targetGroupLabel;

    /**
     * Returns the Date object itself, so calling setTime on it would change the recorded start.
     */
    public Date getDateOfStartPayment() {
        return dateOfStartPayment;
    }

    public Integer getTargetServiceId() {
        return targetServiceId;
    }

    public void setTargetServiceId(Integer targetServiceId) {
        this.targetServiceId = targetServiceId;
    }

    public Integer getTargetGroupLabel() {
        return targetGroupLabel;
    }

    public void setTargetGroupLabel(Integer targetGroupLabel) {
        this.targetGroupLabel = targetGroupLabel;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Promo[] getPromos() {
        return promos;
    }

    public void setPromos(Promo[] promos) {
        this.promos = promos;
    }

    public Bonus[] getBonuses() {
        return bonuses;
    }

    public void setBonuses(Bonus[] bonuses) {
        this.bonuses = bonuses;
    }

    public boolean isPrinterError() {
        return printerError;
    }

    public void setPrinterError(boolean printerError) {
        this.printerError = printerError;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public Set<CashUnit> getAllowedNotes() {
        return allowedNotes;
    }

    public void setAllowedNotes(Set<CashUnit> allowedNotes) {
        this.allowedNotes = allowedNotes;
    }

    public Set<CashUnit> getAllowedCoins() {
        return allowedCoins;
    }

    public void setAllowedCoins(Set<CashUnit> allowedCoins) {
        this.allowedCoins = allowedCoins;
    }

    public Map<String, Object> getInitData() {
        return initData;
    }

    public void setInitData(Map<String, Object> initData) {
        this.initData = initData;
    }

    public Executable getRedirectProxy() {
        return redirectProxy;
    }

    public void setRedirectProxy(Executable redirectProxy) {
        this.redirectProxy = redirectProxy;
    }

    public InputModule getInputModule() {
        return inputModule;
    }

    public void setInputModule(InputModule inputModule) {
        this.inputModule = inputModule;
    }

    public TemplateModule getTemplateModule() {
        return templateModule;
    }

    public void setTemplateModule(TemplateModule templateModule) {
        this.templateModule = templateModule;
    }

    public PaymentScreenHandler getPaymentModule() {
        return paymentModule;
    }

    public void setPaymentModule(PaymentScreenHandler paymentModule) {
        this.paymentModule = paymentModule;
    }

    public PayoutStarter getPayoutModule() {
        return payoutModule;
    }

    public void setPayoutModule(PayoutStarter payoutModule) {
        this.payoutModule = payoutModule;
    }

    public SmsAgreeModule getProcessingModule() {
        return processingModule;
    }

    public void setProcessingModule(SmsAgreeModule processingModule) {
        this.processingModule = processingModule;
    }

    public ModuleEnvironmentHandler getPrintModule() {
        return printModule;
    }

    public void setPrintModule(ModuleEnvironmentHandler printModule) {
        this.printModule = printModule;
    }

    public EndingModule getEndingModule() {
        return endingModule;
    }

    public void setEndingModule(EndingModule endingModule) {
        this.endingModule = endingModule;
    }

    public ReinitableModule getReinitModule() {
        return reinitModule;
    }

    public void setReinitModule(ReinitableModule reinitModule) {
        this.reinitModule = reinitModule;
    }

    public Presentable getPresentModule() {
        return presentModule;
    }

    public void setPresentModule(Presentable presentModule) {
        this.presentModule = presentModule;
    }

    public EnvironmentModule getCompletiveModule() {
        return completiveModule;
    }

    public void setCompletiveModule(EnvironmentModule completiveModule) {
        this.completiveModule = completiveModule;
    }

    public Operation getPrintOperation() {
        return printOperation;
    }

    public void setPrintOperation(Operation printOperation) {
        this.printOperation = printOperation;
    }
}
