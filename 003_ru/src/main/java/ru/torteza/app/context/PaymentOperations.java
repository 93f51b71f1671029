/*
 * Starts an input module for a chosen service and turns the session's current pack into operations
 * for the server. runModuleByMenuItem and runModuleByProvider choose the modules and call
 * buildEnvironment, which resets the session pack through createEnvironment and works out which
 * banknotes and coins are allowed. They then start the module and show an error dialog if that
 * fails. buildOperation and buildGroupOperation convert a finished pack. processFaultPayment,
 * processCancelPayment and doDeferredPayback handle an interrupted or cancelled pack as change,
 * payback or safe change. All of them share state through the Session, ReferenceManager and
 * AppDefaults singletons.
 */
package ru.torteza.app.context;

import i18n.LocalizedMessages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitGroup;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.Executable;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.Restorable;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.completion.EnvironmentModule;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.fiscal.FiscalCheckModule;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.module.input.ntscoffee.CoffeeBonusPresenter;
import ru.torteza.module.input.sequence.SequenceProcessingModule;
import ru.torteza.module.payback.ReinitableModule;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.payout.PayoutProcessor;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.Presentable;
import ru.torteza.module.processing.CreditOptionProcessingModule;
import ru.torteza.module.processing.SmartCardBaseModule;
import ru.torteza.module.processing.SmartCardPayment;
import ru.torteza.module.processing.SmartcardProcessingModule;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.processing.VirtualProcessingModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.module.utils.DialogCloseListener;
import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.BannerNotifier;
import ru.torteza.system.util.PinGenerator;

public final class PaymentOperations {

  /**
   * Used only by isGroupActiveOn. Formatting a date as HH:mm:ss and parsing it back reduces it to
   * its time of day, so 14:05:00 on any calendar day becomes the same instant.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  /**
   * Source of check numbers in the range 0..31999 for buildPaybackOperation, buildOperation and
   * buildGroupOperation; processFaultPayment and buildFaultOperation create their own local Random
   * instead.
   */
  private static final Random random = new Random();
  private static String barcode = "barcode";
  private static String cardType = "card";
  private static Logger log = Logger.getLogger("pay");


  // Executables =============================================================

  /**
   * Run module
   *
   * @param menuItem  item
   * @param context   context
   * @param locale    locale
   * @param parent    parent
   * @param paymentModule payment module
   * @param payoutModule payout module
   * @param processingModule processing module
   * @param printModule print module
   * @param endingModule ending module
   * @param reinitModule re-init module
   * @param presentModule presentation module
   * @param completiveModule completive module
   * @param printerError printer error
   * @param initData      init
   */
  public static Environment runModuleByMenuItem(
      MenuItem menuItem,
      AppContext context,
      Locale locale,
      Restorable parent,
      PaymentScreenHandler paymentModule,
      PayoutStarter payoutModule,
      SmsAgreeModule processingModule,
      ModuleEnvironmentHandler printModule,
      EndingModule endingModule,
      ReinitableModule reinitModule,
      Presentable presentModule,
      EnvironmentModule completiveModule,
      boolean printerError,
      Map<String, Object> initData,
      Executable redirectProxy) {

    // The input module is looked up by the service's provider type. A null result is not thrown:
    // it is reported below as a creation failure with its own event and message key.
    log.info("Try to run module: " + menuItem.getService().getProviderType());

    InputModule im = InputModuleFactory.getModule(menuItem.getService().getProviderType());
    // Only AbstractInputModule subclasses get the ManagerPL and banner listeners and the context;
    // any other InputModule implementation is started without them.
    if (im instanceof AbstractInputModule) {
      AbstractInputModule bim = (AbstractInputModule)im;

      bim.addListener(ManagerPL.getInstance());
      bim.addListener(BannerNotifier.getDefaultInstance());
      bim.setContext(context);
    }

    // The payment and ending modules come from PaymentModuleFactory, which receives the caller's
    // modules as the current choice, so the parameters act as defaults.
    paymentModule = PaymentModuleFactory.selectPaymentModule(context, menuItem, paymentModule);
    endingModule = PaymentModuleFactory.selectEndingModule(context, menuItem, endingModule);

    // Set processing module
    processingModule = selectProcessingModule(menuItem, context, processingModule);

    // Reinit module: the configured name is read, the given module is kept
    AppDefaults.getInstance().getProperty("Module.reinit.name");

    // Set payout module
    payoutModule = selectPayoutModule(menuItem, context, payoutModule);

    // Set present module
    presentModule = selectPresentModule(menuItem, context, presentModule);

    printModule = PaymentModuleFactory.selectPrintModule(context, menuItem, printModule);

    Environment env = null;
    // Prefix for every fault event of this method; for example, a service named Mobile with id 12
    // produces "Mobile,12->InitError: ...".
    String srvId = menuItem.getService().getName() + "," + menuItem.getService().getId();
    String messageId = null;

    // messageId stays null only when the module was created and started without throwing. Every
    // other path sets a localized message key, which the error dialog below displays.
    if (im != null) {
      try {

        // env is assigned before start. If start throws, the built environment is still returned;
        // if buildEnvironment itself throws, null is returned.
        env = buildEnvironment(menuItem, locale, printerError, paymentModule, payoutModule, processingModule, printModule, endingModule, reinitModule, presentModule,completiveModule,initData, redirectProxy);
        im.start(env, parent);

      } catch (DescriptionException ex) {
        log.error("Can't run module", ex);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, srvId + "->DescriptionError: " + ex.getMessage()));
        messageId = "Module.entry.create.desc";
      } catch (ModuleInitException ex) {
        log.error("Can't run module", ex);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, srvId + "->InitError: " + ex.getMessage()));
        messageId = "Module.entry.create.init";
      } catch(Throwable ex) {
        log.error("Unknown error", ex);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, srvId + "->Unknown: " + ex.getMessage()));
        messageId = "Module.entry.create.init";
      }
    } else {
      log.error("Can't create module");
      context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, srvId + "->Create: " + menuItem.getService().getProviderType()));
      messageId = "Module.entry.create.error";
    }

    if (messageId != null) {
      // The error dialog shows the localized text for messageId with a single Ok case. A
      // DialogCloseListener bound to the same context handles its closing.
      DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
          LocalizedMessages.get(messageId, locale),
          10,
          DC.cases(1, locale),
          UserCase.Ok
      );
      dlg.addListener(new DialogCloseListener(context));
      context.showDialog(dlg);
    }

    return env;
  }

  /**
   * Takes the module name from the service's process entry when that entry is non-empty, and
   * otherwise from the Module.processing.name default. Known names map to a new module instance on
   * every call, and two of the names both map to SmartcardProcessingModule. An unknown or null
   * name returns the caller's current module unchanged.
   */
  private static SmsAgreeModule selectProcessingModule(
      MenuItem item, AppContext context, SmsAgreeModule current) {
    String moduleName;
    // Each link of the chain is null-checked, so a menu item without a service or without module
    // settings falls back to the configured default.
    if (item != null && item.getService() != null && item.getService().getModules() != null
        && item.getService().getModules().getProcess() != null
        && !item.getService().getModules().getProcess().isEmpty()) {
      moduleName = item.getService().getModules().getProcess();
    } else {
      moduleName = AppDefaults.getInstance().getProperty("Module.processing.name");
    }

    SmsAgreeModule res = null;
    // The constant is on the left of each equals call, so a null moduleName falls through to the
    // else branch instead of throwing.
    if ("sequence".equals(moduleName)) {
      res = new SequenceProcessingModule(context);
    } else if ("ncp-fiscal".equals(moduleName)) {
      res = new FiscalCheckModule(context);
    } else if ("exbank".equals(moduleName)) {
      res = new CreditOptionProcessingModule(context);
    } else if ("SmartCardProcessingModule".equals(moduleName)) {
      res = new SmartcardProcessingModule(context);
    } else if ("virtual".equals(moduleName)) {
      res = new VirtualProcessingModule(context);
    } else if ("AzersuCardProcessingModule".equals(moduleName)) {
      res = new SmartCardBaseModule(context);
    } else if ("AzerigasCardProcessingModule".equals(moduleName)) {
      res = new SmartCardPayment(context);
    } else if ("NaxchevanCardProcessingModule".equals(moduleName)) {
      res = new SmartcardProcessingModule(context);
    } else {
      res = current;
    }
    return res;
  }

  /**
   * Same lookup as selectProcessingModule, for the payout slot. Only "v2" yields a new
   * PayoutProcessor; any other value, including null, returns current.
   */
  private static PayoutStarter selectPayoutModule(
      MenuItem item, AppContext context, PayoutStarter current) {
    String moduleName;
    if (item != null && item.getService() != null && item.getService().getModules() != null
        && item.getService().getModules().getPayout() != null
        && !item.getService().getModules().getPayout().isEmpty()) {
      moduleName = item.getService().getModules().getPayout();
    } else {
      moduleName = AppDefaults.getInstance().getProperty("Module.payout.name");
    }

    PayoutStarter res = null;
    if ("v2".equals(moduleName)) {
      res = new PayoutProcessor(context);
    } else {
      res = current;
    }
    return res;
  }

  /**
   * Same lookup, for the present slot. Only "nts-pay-coffee" yields a new CoffeeBonusPresenter;
   * any other value returns current.
   */
  private static Presentable selectPresentModule(
      MenuItem item, AppContext context, Presentable current) {
    String moduleName;
    if (item != null && item.getService() != null && item.getService().getModules() != null
        && item.getService().getModules().getPresent() != null
        && !item.getService().getModules().getPresent().isEmpty()) {
      moduleName = item.getService().getModules().getPresent();
    } else {
      moduleName = AppDefaults.getInstance().getProperty("Module.present.name");
    }

    Presentable res = null;
    if ("nts-pay-coffee".equals(moduleName)) {
      res = new CoffeeBonusPresenter(context);
    } else {
      res = current;
    }
    return res;
  }

  /**
   * Run module
   *
   * @param type      provider type
   * @param context   context
   * @param locale    locale
   * @param parent    parent
   * @param paymentModule payment module
   * @param payoutModule payout module
   * @param processingModule processing module
   * @param printModule print module
   * @param endingModule ending module
   * @param reinitModule re-init module
   * @param presentModule presentation module
   * @param completiveModule completive module
   * @param printerError printer error
   * @param initData      init
   */
  public static Environment runModuleByProvider(
      ProviderType type,
      AppContext context,
      Locale locale,
      Restorable parent,
      PaymentScreenHandler paymentModule,
      PayoutStarter payoutModule,
      SmsAgreeModule processingModule,
      ModuleEnvironmentHandler printModule,
      EndingModule endingModule,
      ReinitableModule reinitModule,
      Presentable presentModule,
      EnvironmentModule completiveModule,
      boolean printerError,
      Map<String, Object> initData,
      Executable redirectProxy) {

    // Same flow as runModuleByMenuItem, but without a menu item. No module selection happens, so
    // the caller's modules are used as given, and the input module does not receive the context.
    // Only the two checked failures are caught here, so any other exception from buildEnvironment
    // or start reaches the caller.
    log.info("Try to run module: " + type);

    InputModule im = InputModuleFactory.getModule(type);
    if (im instanceof AbstractInputModule) {
      ((AbstractInputModule)im).addListener(ManagerPL.getInstance());
      ((AbstractInputModule)im).addListener(BannerNotifier.getDefaultInstance());
    }

    Environment env = null;
    String messageId = null;

    if (im != null) {
      try {

        // A menu item holding a new empty Service and Commission(1) is built so that
        // buildEnvironment has a non-null item with a service for its group and cash-unit lookups.
        Service tmpService = new Service();
        Commission tmpCommission = new Commission(1);
        MenuItem tmpMenuItem = new MenuItem();
        tmpMenuItem.setService(tmpService);
        tmpMenuItem.setCommission(tmpCommission);
        env = buildEnvironment(tmpMenuItem, locale, printerError, paymentModule, payoutModule, processingModule, printModule, endingModule, reinitModule, presentModule,completiveModule, initData, redirectProxy);
        im.start(env, parent);

      } catch (DescriptionException ex) {
        log.error("Can't run module", ex);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, type + "->DescriptionError: " + ex.getMessage()));
        messageId = "Module.entry.create.desc";
      } catch (ModuleInitException ex) {
        log.error("Can't run module", ex);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, type + "->InitError: " + ex.getMessage()));
        messageId = "Module.entry.create.init";
      }
    } else {
      log.error("Can't create module");
      // Without a menu item, the event carries only the provider type after "Create: ".
      context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, "Create: " + type));
      messageId = "Module.entry.create.error";
    }

    if (messageId != null) {
      DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
          LocalizedMessages.get(messageId, locale),
          10,
          DC.cases(1, locale),
          UserCase.Ok
      );
      dlg.addListener(new DialogCloseListener(context));
      context.showDialog(dlg);
    }

    return env;
  }

  /**
   * Creates the base environment through createEnvironment, which also replaces the session pack.
   * It then adds the menu item, its service group, and the banknotes and coins allowed at this
   * moment. When this returns, the session already holds a new pack, so anything read through
   * Session.getPack afterwards belongs to the new flow.
   */
  public static Environment buildEnvironment(MenuItem menuItem, Locale locale, boolean printerError, 
      PaymentScreenHandler paymentModule, PayoutStarter payoutModule, SmsAgreeModule processingModule,
      ModuleEnvironmentHandler printModule, EndingModule endingModule, ReinitableModule reinitModule,
      Presentable presentModule, EnvironmentModule completiveModule,
      Map<String, Object> initData, Executable redirectProxy) {

    Environment env = createEnvironment(locale, printerError, paymentModule, payoutModule, processingModule, printModule, endingModule, reinitModule, presentModule,completiveModule, initData, redirectProxy);
    log.debug("Build enviroment");

    // The visitor walks the whole menu to find this item's group; its service type becomes the
    // environment's service type.
    GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(menuItem);
    MenuUtils.processMenu(gbmiv);
    log.info("Group: " + gbmiv.getServiceType());

    log.debug("Get units");

    // One timestamp serves both unit lookups, so banknotes and coins are checked against the same
    // time of day.
    Date now = new Date();

    // Units: 3 - banknotes, 4 - coins
    Set<CashUnit> cash = getAllowedCashUnits(menuItem, 3, now);
    Set<CashUnit> coin = getAllowedCashUnits(menuItem, 4, now);


    env.setMenuItem(menuItem);
    env.setServiceType(gbmiv.getServiceType());

    env.setAllowedNotes(cash);
    env.setAllowedCoins(coin);

    log.debug("Done");
    return env;
  }

  /**
   * Loads the reference data, resets the session pack and assembles an Environment from the given
   * modules. All five reference lookups share one try. If one throws, it and every later lookup
   * stay null while earlier ones are kept. For example, a failure in getPaymentSystem leaves
   * dealer and point set, and paymentSystem, promos and bonuses null.
   */
  private static Environment createEnvironment(Locale locale, boolean printerError, 
      PaymentScreenHandler paymentModule, PayoutStarter payoutModule, SmsAgreeModule processingModule,
      ModuleEnvironmentHandler printModule, EndingModule endingModule, ReinitableModule reinitModule,
      Presentable presentModule, EnvironmentModule completiveModule, 
      Map<String, Object> initData, Executable redirectProxy) {

    log.debug("Get references");

    // References

    Dealer dealer = null;
    Point point = null;
    PaymentSystem paymentSystem = null;
    Promo[] promos = null;
    Bonus[] bonuses = null;

    try {
      dealer = ReferenceManager.getInstance().getDealer();
      point = ReferenceManager.getInstance().getPoint();
      paymentSystem = ReferenceManager.getInstance().getPaymentSystem();
      promos = ReferenceManager.getInstance().getPromos();
      bonuses = ReferenceManager.getInstance().getBonuses();
    } catch (ReferenceException ex) {
      log.error(ex);
    }

    // The new pack starts with the current keeper, so money already inserted carries into the next
    // flow.
    Pack pkg = new Pack();
    pkg.setKeeper(Session.getInstance().getCurrentKeeper());

    // The previous pack is read before it is replaced below. Only when its keeper still holds a
    // non-empty sum are its service and commission copied. With an empty or absent keeper, the new
    // pack has neither.
    Pack sPkg = Session.getInstance().getPack();
    Sum change = sPkg.getKeeper() == null ? null : sPkg.getKeeper().getSum();
    if (change != null && !change.isEmpty()) {
      pkg.setService(sPkg.getService());
      pkg.setCommission(sPkg.getCommission());
    }

    Environment env = new Environment();
    env.setLocale(locale);
    env.setDealer(dealer);
    env.setPoint(point);
    env.setPaymentSystem(paymentSystem);
    env.setPromos(promos);
    env.setBonuses(bonuses);
    env.setPrinterError(printerError);

    // The queued flag is cleared together with the pack swap, so the new pack counts as not yet
    // added to the queue.
    Session.getInstance().setPack(pkg);
    Session.getInstance().setPaymentAddedToQueue(false);

    env.setPaymentModule(paymentModule);
    env.setPayoutModule(payoutModule);
    env.setProcessingModule(processingModule);
    env.setPrintModule(printModule);
    env.setEndingModule(endingModule);
    env.setReinitModule(reinitModule);
    env.setPresentModule(presentModule);
    env.setCompletiveModule(completiveModule);
    
    // A null initData becomes an empty HashMap, so modules can read init values without checking
    // for null.
    env.setInitData(initData != null ? initData : new HashMap<String, Object>());
    env.setRedirectProxy(redirectProxy);

    log.debug("Done");
    return env;
  }

  /**
   * Equivalent to getAllowedCashUnits with no date, so profile time windows are never checked
   * through this path.
   */
  @Deprecated
  private static Set<CashUnit> getCashUnits(MenuItem menuItem, int type) {
    return getAllowedCashUnits(menuItem, type, null);
  }

  /**
   * Chooses between the profile rules and the older unit-list rules by whether the point options
   * carry a CashUnitProfile. Any exception while reading them counts as no profile. Because only
   * the point's profile is checked, a menu item's own profile is applied only when the point also
   * has one.
   */
  public static Set<CashUnit> getAllowedCashUnits(MenuItem menuItem, int type, Date date) {
    CashUnitProfile cup = null;
    try {cup = ReferenceManager.getInstance().getPointOptions().getCashUnitProfile();} catch(Exception ex) {}

    if(cup != null) {
      log.info("Use new method");
      return collectAllowedUnitsByProfile(menuItem, type, date);
    } else {
      log.info("Use old method");
      return collectAllowedUnits(menuItem, type);
    }
  }

  private static Set<CashUnit> collectAllowedUnits(MenuItem menuItem, int type) {

    // 4 - coins, 3 - banknotes
    if(type != 4 && type != 3) {
      throw new IllegalArgumentException("Type is wrong");
    }

    // Get allowed units of point
    CashUnit[] pointUnits = null;
    // A failure while reading the point options leaves pointUnits null, which isUnitAllowed treats
    // as allowing every unit.
    try {pointUnits = ReferenceManager.getInstance().getPointOptions().getUnits();} catch(Exception ex) {}

    // Get allowed units of menu item
    CashUnit[] menuUnits = menuItem != null ? menuItem.getUnits() : null;

    // A non-empty unit list on the menu item replaces the point's list entirely; the two lists are
    // never merged.
    CashUnit[] units = (menuUnits == null || menuUnits.length == 0) ? pointUnits : menuUnits;
    CashUnit[] currUnits;
    if(type == 4)
      currUnits = CashSchemeRegistry.forConfiguredCurrency().getCoins();
    else
      currUnits = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();

    // The TreeSet orders the result by CashUnit's natural ordering and drops duplicates.
    Set<CashUnit> allowed = new TreeSet<CashUnit>();
    for(CashUnit cu : currUnits)
      if(isUnitAllowed(cu, units))
        allowed.add(cu);

    // If we has no allowed units - allow all
    if(allowed.isEmpty() && hasNoUnitOfType(type, units))
      allowed.addAll(Arrays.asList(currUnits));

    log.info("Allowed " + (type == 4 ? "coins" : "banknotes") + ": " + allowed);
    return allowed;
  }

  /**
   * An absent or empty list allows every unit. Otherwise the unit must equal one of the listed
   * units, and a null unit is rejected.
   */
  private static boolean isUnitAllowed(CashUnit cu, CashUnit[] units) {
    boolean result = false;
    if(units == null || units.length == 0) result = true;
    else if(cu == null) result = false;
    else for(CashUnit unit : units)
      if(cu.equals(unit)) {result = true; break;}
    return result;
  }


  /**
   * Profile variant of collectAllowedUnits, with the same type check, currency scheme and TreeSet
   * ordering.
   */
  private static Set<CashUnit> collectAllowedUnitsByProfile(MenuItem menuItem, int type, Date date) {

    // 4 - coins, 3 - banknotes
    if(type != 4 && type != 3) {
      throw new IllegalArgumentException("Type is wrong");
    }

    // Get from point
    CashUnitProfile cupPoint = null;
    try {cupPoint = ReferenceManager.getInstance().getPointOptions().getCashUnitProfile();} catch(Exception ex) {}

    // Get from menu item
    CashUnitProfile cupMenuItem = (menuItem != null) ? menuItem.getCashUnitProfile() : null;
    // The menu item's profile wins whenever it is non-null, even if it has no groups, and the
    // point's profile is then ignored entirely.
    CashUnitProfile cup = (cupMenuItem == null) ? cupPoint : cupMenuItem;

    CashUnit[] currUnits;
    if(type == 4)
      currUnits = CashSchemeRegistry.forConfiguredCurrency().getCoins();
    else
      currUnits = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();

    Set<CashUnit> allowed = new TreeSet<CashUnit>();
    for(CashUnit cu : currUnits)
      if(isUnitAllowedByProfile(cu, cup, date))
        allowed.add(cu);

    // If we has no allowed units - allow all
    if(allowed.isEmpty() && isTypeEnabledByProfile(type, cup)) {
      log.info("Cash unit profile is empty. Enable all units");
      allowed.addAll(Arrays.asList(currUnits));
    }

    log.info("Allowed " + (type == 4 ? "coins" : "banknotes") + ": " + allowed);
    return allowed;
  }

  /**
   * Decides one unit. No profile allows everything, and a missing type flag rejects the unit.
   * Without groups, every unit of an enabled type passes. A unit named in a group follows that
   * group, with the time window applied when flag 4 is set and a date is given. A unit named in no
   * group passes.
   */
  private static boolean isUnitAllowedByProfile(CashUnit cu, CashUnitProfile cup, Date date) {
    if(cup == null) return true;
    if(cu == null) return false;

    // Check unit's type: flag 2 enables coins, flag 1 enables banknotes
    if((cu.getType() == 4 && !cup.hasFlag((short) 2)) ||
       (cu.getType() == 3 && !cup.hasFlag((short) 1))) {
      return false;
    }

    // Cash unit group is absent
    if(cup.getCashUnitGroups() == null || cup.getCashUnitGroups().length == 0) {
      return true;
    }

    // Has group -> check enabled (flag 4 turns on the time interval check)
    for(CashUnitGroup cug : cup.getCashUnitGroups()) {
      // Only the first group whose unit equals cu decides; later groups for the same unit are
      // never consulted.
      if(cu.equals(cug.getCashUnit())) {
        if(cup.hasFlag((short) 4) && date != null)
          return isGroupActiveOn(cug, date);
        return cug.isEnable();
      }
    }

    return true;
  }

  /**
   * True when the group is enabled and the time of day of date lies within the group's start and
   * end times, both inclusive. A missing start means 00:00:00 and a missing end means 23:59:59, so
   * a group with neither is active all day. Example: start 08:00:00, end 20:00:00 and a date at
   * 21:15:00 gives false; at exactly 20:00:00 it gives true, because end.before(date) is false.
   */
  private static boolean isGroupActiveOn(CashUnitGroup cug, Date date) {
    if(!cug.isEnable()) return false;

    try {
      Calendar now = Calendar.getInstance();
      // The calendar is moved to midnight today for the default start and later to 23:59:59 for
      // the default end; only the time of day survives formatting.
      now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0); now.set(Calendar.SECOND, 0);
      Date start = cug.getStartTime() == null ? now.getTime() : cug.getStartTime();
      now.set(Calendar.HOUR_OF_DAY, 23); now.set(Calendar.MINUTE, 59); now.set(Calendar.SECOND, 59);
      Date end = cug.getEndTime() == null ? now.getTime() : cug.getEndTime();

      // Formatting to HH:mm:ss and parsing back drops the date part, placing all three values on
      // the same base day so the calendar date plays no part in the comparison.
      date = timeFormat.parse(timeFormat.format(date));
      start = timeFormat.parse(timeFormat.format(start));
      end = timeFormat.parse(timeFormat.format(end));

      // A ParseException skips the window check, leaving the result to the enabled flag alone.
      if(start.after(date) || end.before(date)) return false;
    } catch(ParseException ex) {}

    return cug.isEnable();
  }


  /**
   * Builds a menu item with a new empty Service and Commission(1), the same shape that
   * runModuleByProvider builds inline.
   */
  private static MenuItem createEmptyMenuItem() {
    Service tmpService = new Service();
    Commission tmpCommission = new Commission(1);
    MenuItem tmpMenuItem = new MenuItem();
    tmpMenuItem.setService(tmpService);
    tmpMenuItem.setCommission(tmpCommission);

    return tmpMenuItem;
  }

  /**
   * True when units is null, empty, or holds no unit of the given type; this decides the allow-all
   * fallback in collectAllowedUnits.
   */
  private static boolean hasNoUnitOfType(int type, CashUnit[] units) {
    if(units != null && units.length != 0)
      for(CashUnit cu : units)
        if(cu.getType() == type) return false;

    return true;
  }

  /**
   * Decides whether the allow-all fallback applies to a type. With no profile it applies. The
   * profile must carry the type flag (2 for coins, 1 for banknotes). Any group whose unit is of
   * this type turns the fallback off.
   */
  private static boolean isTypeEnabledByProfile(int type, CashUnitProfile cup) {
    if(cup == null) return true;

    // Check unit's type
    if((type == 4 && !cup.hasFlag((short) 2)) ||
       (type == 3 && !cup.hasFlag((short) 1))) {
      return false;
    }

    // Cash unit group is absent
    if(cup.getCashUnitGroups() == null || cup.getCashUnitGroups().length == 0) {
      return true;
    }

    // Has groups
    for(CashUnitGroup cug : cup.getCashUnitGroups()) {
      if(cug.getCashUnit().getType() == type) return false;
    }

    return true;
  }

  /**
   * Sends the current payment as a fault payment.
   *
   * @return true if the payment was moved to the safe change service
   */
  public static boolean processFaultPayment(QueuedServerConnector ci, boolean mainPaymentToChange) {
    // toSave becomes true only in the safe-change branch; every early return and every caught
    // exception yields false, or the value reached before the exception.
    boolean toSave=false;

    // From Current
    Pack pack = Session.getInstance().getCorrectPack();
    Operation operation = new Operation();

    try {
      Random random = new Random();

      if (pack == null) {
        pack = Session.getInstance().getPack();
      }
      List<Payment> payments = pack == null ? null : pack.getPayments();
      Keeper keeper = Session.getInstance().getCurrentKeeper();

      Operation lastPayment = Session.getInstance().getLastPayment();

      Map<String, String> forms = new LinkedHashMap<String, String>();
      Map<String, String> views = new LinkedHashMap<String, String>();
      Map<String, String> titles = new LinkedHashMap<String, String>();
      Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

      // Input fields come from the first payment of the pack after StoreHelper.clear, or otherwise
      // from the last sent operation; with neither, the maps stay empty. LinkedHashMap keeps the
      // field order of the source.
      if (payments != null && !payments.isEmpty()) {
        for (InputElement ie : StoreHelper.clear(payments.get(0).getData()).values()) {
          forms.put(ie.getKey(), ie.getValue());
          views.put(ie.getKey(), ie.getValueTitle());
          titles.put(ie.getKey(), ie.getKeyTitle());
          inputElements.put(ie.getKey(), ie);
        }
      } else if (lastPayment != null) {
        // These maps belong to the last payment. They are only read below, through putAll into the
        // new operation.
        forms = lastPayment.getForm();
        views = lastPayment.getViews();
        titles = lastPayment.getTitles();
        inputElements = lastPayment.getInputElements();
      }

      // The sequence value is reduced modulo 32000 when it becomes the operation id; for example,
      // 64005 becomes 5.
      int id = SequenceManager.nextValue("operation-id");

      Service service = null;
      Commission commission = null;
      CashlessData cashlessData = null;
      Keeper changePayedKeeper = new Keeper();

      // Without a pack, service, commission and cashless data stay null, and the operation is
      // described by the keeper and the last payment alone.
      if (pack != null) {
        PackPayments.logPack("Processing pack", pack);

        // Service and commission each fall back to the last payment. If neither source has one,
        // the fault payment is abandoned and false is returned without sending anything.
        if (pack.getService() != null) {
          service = pack.getService();
        } else if (lastPayment != null && lastPayment.getService() != null) {
          service = lastPayment.getService();
        } else {
          log.error("Incorrect service. Cancel payment process");

          return false;
        }

        if (pack.getCommission() != null) {
          commission = pack.getCommission();
        } else if (lastPayment != null && lastPayment.getCommission() != null) {
          commission = lastPayment.getCommission();
        } else {
          log.error("Incorrect commission. Cancel payment process");

          return false;
        }

        cashlessData = getCashlessData(pack, lastPayment);

        // The change keeper is taken from the pack. A differing session pack's change takes
        // precedence, and payback type 3 clears the change. getChangeKeeper applies the same rule.
        if (pack.getChange() != null) {
          changePayedKeeper = pack.getChange();

          Pack sPack = Session.getInstance().getPack();

          if(sPack != null && !sPack.equals(pack)) {
            changePayedKeeper = sPack.getChange();
          }

          if(pack.getPaybackType()==3) {
            changePayedKeeper=new Keeper();
          }
        }
      }

      // sPack.getChange() may return null, so the keeper is replaced by an empty one before its
      // sum is subtracted below.
      if(changePayedKeeper==null) {
        changePayedKeeper=new Keeper();
      }

      PaymentSystem ps;
      Dealer d;
      Point p;

      // Missing reference data aborts the fault payment with false, unlike createEnvironment,
      // which continues with nulls.
      try {
        ps = ReferenceManager.getInstance().getPaymentSystem();
        d = ReferenceManager.getInstance().getDealer();
        p = ReferenceManager.getInstance().getPoint();
      } catch (Exception ex) {
        log.error("Can't generate fault payment", ex);
        return false;
      }

      operation.setFeHash(getDeviceHash());
      operation.setIdOperation(id % 32000);
      // In old-check mode, a keeper holding no cash reuses the last payment's check number, and
      // its cheque_number element when the complex cheque format is on. Otherwise the check number
      // is random in 0..31999, and in the complex format the next value from ChequeNumbers is
      // used.
      if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
        Operation lastPaymentSession = Session.getInstance().getLastPayment();

        if (keeper.getCashSum().isEmpty() && lastPaymentSession != null) {
          operation.setCheckNumber(lastPaymentSession.getCheckNumber());

          if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
            operation.getInputElements().put("cheque_number", lastPaymentSession.getInputElements().get("cheque_number"));
        } else {
          operation.setCheckNumber(random.nextInt(32000));
          if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
            operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
                ChequeNumbers.getInstance().nextChequeNumber()));
        }
      } else {
        operation.setCheckNumber(random.nextInt(32000));
        if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
          operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
              ChequeNumbers.getInstance().nextChequeNumber()));
      }
        operation.setDate(new Date());
      operation.setService(service);
      operation.setCommission(commission);
      operation.setDealer(d);
      operation.setPoint(p);
      operation.setPaymentSystem(ps);
      operation.setCashlessData(cashlessData);

      if (pack != null) {
        operation.setPaymentTool(pack.getPaymentTool());
        if (pack.isFixedSum()) {
          // A fixed-sum pack gets bit 0x800, the same bit calcOperationFlags sets for it.
          operation.setFlags(operation.getFlags() | 0x800);
        }
      }

      // mainPaymentSum is the part of the keeper already spent on the main payment (out plus
      // commission). It stays zero unless the first branch below fills it.
      Sum mainPaymentSum = new Sum();

      // When the main payment is not turned into change and a sum result exists, or there is no
      // pack, the reported amounts are what remains after the main payment. Example: keeper 500,
      // out 300, commission 10 gives 190. Otherwise the keeper's cash and cashless parts are
      // reported, with its whole sum in the sixth amount.
      if (!mainPaymentToChange && (pack == null || pack.getSumResult() != null)) {
        Pack sPack = Session.getInstance().getPack();

        // If the session has already moved on to another pack, the main payment sum stays zero and
        // the paid change is reset, so the whole keeper sum counts.
        if(sPack != null && !sPack.equals(pack)) {
          changePayedKeeper = new Keeper();
        } else {
          if (pack != null) mainPaymentSum = pack.getSumResult().getOut().add(pack.getSumResult().getCommission());
        }

        operation.setSumResult(new SumResult(
            new Sum(), keeper.getSum().sub(mainPaymentSum), new Sum(),
            new Sum(), new Sum(), keeper.getSum().sub(mainPaymentSum), null, null));
      } else {
        operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), pack!=null ? pack.getProviderFee() : null, null));
      }

      // Hold sessions, when present, replace the PIN. Otherwise a new PIN is issued whose nominal
      // is the keeper sum minus change already paid out and minus the main payment. For example,
      // keeper 500, paid change 50 and main 300+10 give a nominal of 140.
      if(pack != null && pack.getHoldSessions() != null) {
        operation.setHoldSessions(pack.getHoldSessions());
      } else {
        operation.setPinCode(PinGenerator.generate());
        operation.setPinCodeNominal(keeper.getSum().sub(changePayedKeeper.getSum()).sub(mainPaymentSum));
      }


      operation.getForm().putAll(forms);
      operation.getViews().putAll(views);
      operation.getTitles().putAll(titles);
      operation.getInputElements().putAll(inputElements);

      if (lastPayment != null) {
        operation.setChangeDate(lastPayment.getDate());
      }

      operation.setLocale(Locale.getDefault());
      operation.setKeeper(keeper);
      operation.setChange(changePayedKeeper);
      operation.setChangeDate(Session.getInstance().getChangeDate());

      // The pack is marked as timed out and not cancelled before PaymentHelper inspects it below.
      if (pack != null) {
        pack.setTimeout(true);
        pack.setCancel(false);
      }

      // The change is redirected only when PaymentHelper finds no cancel or timeout flag. The
      // recommended code then chooses a phone payout, a keeper payout or, for services with the
      // cash-back flag, the safe change service.
      if(!PaymentHelper.hasCancelOrTimeoutFlag(pack, service)){
        int recommendedCT = PaymentHelper.getChangeResultCode(pack);

        log.info("Recommended change type: " + PackPayments.getPaybackTypeMessage(recommendedCT));

        // 6 - payout to phone, 8 - payout to keeper
        if (recommendedCT == 6) {
          // A null result from a payout helper keeps the fault operation built above, so a failed
          // redirect still sends that operation.
          Operation tmp = payoutToMobile(pack, d, p, ps);
          if(tmp != null)
          	operation = tmp;
        } else if (recommendedCT == 8) {
          Operation tmp = payoutToKeeper(pack, d, p, ps);
          if(tmp != null)
          	operation = tmp;
        } else if(PaymentHelper.hasCashBackFlag(service)) {
          log.info("Set payment to safe change service");

          toSave = true;

          // Safe change: bit 0x100 is added and payback type 5 is set. All amounts after the first
          // three are zeroed, the PIN is cleared, the commission becomes Commission(1) and the
          // change keeper is emptied.
          operation.setFlags(operation.getFlags() | 0x100);

          operation.setPaybackType(5);
          SumResult sumRes = operation.getSumResult();
          operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), sumRes.getProviderFee(), sumRes.getCommService()));
          operation.setPinCode(null);
          operation.setPinCodeNominal(null);
          operation.setCommission(new Commission(1));
          operation.setChange(new Keeper());
        }
      }

      if (pack != null) {
        operation.setFraudControlRule(pack.getFraudControlRule());
      }

      // The operation goes to the connector once; its processing result is only logged.
      log.info("Process fault payment " + operation + " with result: " + ci.process(operation));

    } catch (Exception ex) {
      log.error(ex, ex);
    }
    return toSave;
  }

  /**
   * Builds a payback operation that sends the change to the number stored in the first payment
   * under the pack's change number key. When isBdpnEnabled is false, the provider is found from
   * the number. Otherwise a configured service id is tried first, then the mobile menu items. When
   * the number, provider or service is missing, it logs, raises a one-time problem notice and
   * returns null.
   */
  private static Operation payoutToMobile(Pack pack, Dealer d, Point p, PaymentSystem ps){
	  Operation tmp = null;
	  
	  if(pack == null) return null;
	  
	  log.info("Payout to mobile");

      InputElement chnum = null;
      Service changesrv = null;
      // A missing entry, or one that is not an InputElement, leaves chnum null and leads to the
      // error branch below.
      Object objchnum = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
      if(objchnum instanceof InputElement)
        chnum = (InputElement)objchnum;

      Integer idprov = null;
      
      // The else belongs to the inner if, so the whole provider search is skipped when chnum is
      // null.
      if(chnum != null) if (!MobileCapacities.getInstance().isBdpnEnabled()) {
        idprov = MobileCapacities.getInstance().findProvider(chnum.getValue());
        if(idprov != null) {
          MobileSearchVisitor msv = new MobileSearchVisitor(idprov.intValue());
          MenuUtils.processMenu(msv);
          if(msv.getMenuItem() != null)
          	changesrv = msv.getMenuItem().getService();
        }
      } else {
        // The configured id is accepted only if a menu item with that id is found; otherwise
        // isProperties stays false and the general search runs.
        idprov = AppDefaults.getInstance().getIntegerValue("provider.mobile.change.service.id");

        boolean isProperties = false;

        if(idprov != null) {
          MobileSearchVisitor msv = new MobileSearchVisitor(idprov.intValue());
          MenuUtils.processMenu(msv);
          if(msv.getMenuItem() != null) {
          	changesrv = msv.getMenuItem().getService();
            isProperties = true;
          }
        }

        // Fallback search: mobile candidates are collected and their menu items found. The first
        // item whose commission id is not 1 is preferred, otherwise the first item at all. The
        // chosen service's code becomes the provider id.
        if (!isProperties) {
          idprov = null;
          SearchMobileVisitor viz = new SearchMobileVisitor(ProviderType.Mobile);
          MenuUtils.processMenu(viz);

          MenuByServiceIdSetVisitor viz1 = new MenuByServiceIdSetVisitor(viz.getCandidates());
          MenuUtils.processMenu(viz1);

          List<MenuItem> menuItems = viz1.getMenuItem();

          // Prefer an item whose commission id is not 1
          for (MenuItem item : menuItems) {
            if (item.getCommission().getId() != 1) {
              changesrv = item.getService();
              break;
            }
          }

          if (changesrv == null && !menuItems.isEmpty()) {
        	  changesrv = menuItems.get(0).getService();
          }

          if (changesrv != null) {
            idprov = changesrv.getCode();
          }
        }
      }

      if(chnum == null) {
        log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
        ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
      } else if(idprov == null) {
        log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
        ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
      } else if(changesrv != null) {
        log.info("Need's to make payback");
        pack.setPaybackType(6);
        pack.setPaybackData(chnum);
        pack.setPaybackService(changesrv);
        tmp = buildPaybackOperation(pack, d, p, ps);
      } else {
        log.error("Can not transfer change to mobile. Service is not found");
        ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
      }
    
      return tmp;
  }

  /**
   * Keeper variant of payoutToMobile. The account comes from the same change number field, and the
   * target service id from the payment system's keeper change service. On success the pack becomes
   * a type 8 payback; otherwise null is returned after a logged problem.
   */
  private static Operation payoutToKeeper(Pack pack, Dealer d, Point p, PaymentSystem ps){
	  Operation tmp = null;
	  
	  if(pack == null) return null;
	  
	  log.info("Payout to keeper");
	  
      InputElement chnum = null;
      Short idKeeper = null;
      Object objchnum = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
      if(objchnum instanceof InputElement)
        chnum = (InputElement)objchnum;
      if(ps != null && ps.getKeeperChangeService()!=null) idKeeper = ps.getKeeperChangeService();

      if(chnum == null) {
        log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
        ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
      } else if(idKeeper != null){
        pack.setPaybackType(8);
        pack.setPaybackData(chnum);
        // The keeper service is referenced only by its id, through new Service(int).
        pack.setPaybackService(new Service(idKeeper.intValue()));
        tmp = buildPaybackOperation(pack, d, p, ps);
      } else {
        log.error("Can not transfer change to keeper. Service keeper is not found");
        ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
      }
      
      return tmp;
  }



  /**
   * Builds an operation that pays the whole current keeper to the pack's payback service, with the
   * payback data as the single field id1. It relies on setPaybackData and setPaybackService having
   * been called first, as payoutToMobile and payoutToKeeper do. The change keeper is empty, and
   * this is the only operation here marked offline.
   */
  private static Operation buildPaybackOperation(Pack pack, Dealer d, Point p, PaymentSystem ps) {
	Operation operation;
    // The cast needs the payback data to be an InputElement; both callers store the chnum element
    // there.
    InputElement phone = (InputElement) pack.getPaybackData();

    // Build payback operation

    int id = SequenceManager.nextValue("operation-id");

    operation = new Operation();

    operation.setFeHash(getDeviceHash());
    operation.setIdOperation(id % 32000);
    operation.setCheckNumber(random.nextInt(32000));
    if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
      operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
          ChequeNumbers.getInstance().nextChequeNumber()));
    operation.setDate(new Date());
    operation.setService(pack.getPaybackService());
    operation.setCommission(new Commission(1));
    operation.setDealer(d);
    operation.setPoint(p);
    operation.setPaymentSystem(ps);

    // id1 is the only form field, so the key under which the number was entered is not carried
    // over.
    operation.getForm().put("id1", phone.getValue());
    operation.getViews().put("id1", phone.getValueTitle());
    operation.getTitles().put("id1", phone.getKeyTitle());
    operation.getInputElements().put("id1", new InputElement("id1", phone.getKeyTitle(), phone.getValue(), phone.getValueTitle(), 0));

    // Add keeper

    Keeper keeper = Session.getInstance().getCurrentKeeper();

    // The keeper sum fills the out-side amounts, while commission and change stay zero.
    operation.setSumResult(new SumResult(
        keeper.getCashSum(), keeper.getCashlessSum(), keeper.getSum(),
        keeper.getSum(), new Sum(), new Sum(), null, null));

    Operation lastPayment = Session.getInstance().getLastPayment();

    if (lastPayment != null) {
        operation.setChangeDate(Session.getInstance().getChangeDate());
    }

    operation.setLocale(Locale.getDefault());
    operation.setKeeper(keeper);
    operation.setChange(new Keeper());
    operation.setChangeDate(Session.getInstance().getChangeDate());

    operation.setOfflinePayment(true);
    operation.setFraudControlRule(pack.getFraudControlRule());

    return operation;
  }
  
  /**
   * Same change rule as in processFaultPayment: the pack's change, replaced by a differing session
   * pack's change, emptied for payback type 3, and never null. A pack without change yields an
   * empty keeper.
   */
  private static Keeper getChangeKeeper(Pack pack){
	  Keeper changePayedKeeper = new Keeper();
	  if (pack.getChange() != null) {
	        changePayedKeeper = pack.getChange();

	        Pack sPack = Session.getInstance().getPack();

	        if(sPack != null && !sPack.equals(pack)) {
	          changePayedKeeper = sPack.getChange();
	        }

	        if(pack.getPaybackType() == 3)
	          changePayedKeeper=new Keeper();
	      }


	      if(changePayedKeeper==null) {
	        changePayedKeeper=new Keeper();
	      }
	      return changePayedKeeper;
  }
  
  /**
   * The pack's data comes first, then the last payment's. Null is returned, after logging, only
   * when neither has any.
   */
  private static CashlessData getCashlessData(Pack pack, Operation lastPayment){
	  if (pack.getCashlessData() != null) {
	      return pack.getCashlessData();
	    } else if (lastPayment != null && lastPayment.getCashlessData() != null){
	      return lastPayment.getCashlessData();
	    } else {
	      log.error("Incorrect cashlessdata.");
	      return null;
	    }
  }
  
  /**
   * Handles a cancelled flow in up to two sends. First, the last sent operation is resent with the
   * pack's payment turned into a PIN payback. Then, if the pack has a payback type, a fault
   * operation for the rest of the keeper is sent. Nothing happens without a pack, and every
   * exception is logged and swallowed.
   */
  public static void processCancelPayment(QueuedServerConnector ci) {
	    try {

	      // From Current
	      Pack pack = Session.getInstance().getCorrectPack();

	      if(pack == null) {
	        pack = Session.getInstance().getPack();
	      }

	      if(pack == null) {
	        return;
	      }

	      List<Payment> payments = pack.getPayments();
	      Keeper keeper = Session.getInstance().getCurrentKeeper();

	      Operation lastPayment = Session.getInstance().getLastPayment();

	      boolean sendedLastPayment = false;

	      if (lastPayment != null) {
	          sendedLastPayment = true;
	          lastPayment.setLastProcess(System.currentTimeMillis() - 240 * 1000);
	          
	          Keeper keeperOfLast = null;
	        	if(lastPayment == null){
	        		throw new IllegalArgumentException("Operation не может быть null");
	        	}
	        	// Only a last payment with a keeper is rewritten. If the pack's out plus
	        	// commission is zero, nothing was paid, so the last payment is not resent and
	        	// buildFaultOperation later uses the full session keeper.
	        	if((keeperOfLast = lastPayment.getKeeper()) != null){
	        		Pack packCopy = pack;
	        		SumResult sumResult = null;
	        		if ((sumResult = packCopy.getSumResult()).getOut().add(sumResult.getCommission()).isEmpty()){
		        		sendedLastPayment = false;
	        		}
	        		else{
	        			// The last payment becomes a change payment for out plus commission. A PIN
	        			// is generated if it has none, and the amount becomes the nominal and the
	        			// sixth sum. A payback keeper with that amount and the old keeper's
	        			// protection flag replaces its change. For example, out 300 and commission
	        			// 10 give 310.
	        			if(lastPayment.getPinCode() == null)
	        				lastPayment.setPinCode(PinGenerator.generate());
	        			lastPayment.setPinCodeNominal(sumResult.getOut().add(sumResult.getCommission()));
	        			lastPayment.setSumResult(new SumResult(
	        					new Sum(0), new Sum(0), new Sum(0),
	        					new Sum(0), new Sum(0), sumResult.getOut().add(sumResult.getCommission()), null, null));
	        			Keeper paybackKeeper = new Keeper();
	        			paybackKeeper.addPayback(sumResult.getOut().add(sumResult.getCommission()), keeperOfLast.isProtected());
	        			lastPayment.setChange(paybackKeeper);
	        		}
	        	}
	        	if(sendedLastPayment){
		          ProcessingResult result = ci.process(lastPayment);
		          log.info("Process fault cancel - payment " + lastPayment + " with result: " + result);
	        	}
	      }

	      // Payback type 0 means no second operation. Otherwise the remaining money is sent as the
	      // operation built by buildFaultOperation.
	      if (pack.getPaybackType() != 0) {

	        Map<String, String> forms = new LinkedHashMap<String, String>();
	        Map<String, String> views = new LinkedHashMap<String, String>();
	        Map<String, String> titles = new LinkedHashMap<String, String>();
	        Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

	        if (payments != null && !payments.isEmpty()) {
	          for (InputElement ie : StoreHelper.clear(payments.get(0).getData()).values()) {
	            forms.put(ie.getKey(), ie.getValue());
	            views.put(ie.getKey(), ie.getValueTitle());
	            titles.put(ie.getKey(), ie.getKeyTitle());
	            inputElements.put(ie.getKey(), ie);
	          }
	        } else if (lastPayment != null) {
	          forms = lastPayment.getForm();
	          views = lastPayment.getViews();
	          titles = lastPayment.getTitles();
	          inputElements = lastPayment.getInputElements();
	        }

	        int id = SequenceManager.nextValue("operation-id");

	        // From parameters
	        PackPayments.logPack("Processing pack", pack);

	        Service service = null;
	        Commission commission = null;

	        if (pack.getService() != null) {
	          service = pack.getService();
	        } else if (lastPayment != null && lastPayment.getService() != null) {
	          service = lastPayment.getService();
	        } else {
	          log.error("Incorrect service. Cancel payment process");

	          return;
	        }

	        if (pack.getCommission() != null) {
	          commission = pack.getCommission();
	        } else if (lastPayment != null && lastPayment.getCommission() != null) {
	          commission = lastPayment.getCommission();
	        } else {
	          log.error("Incorrect commission. Cancel payment process");

	          return;
	        }

	        PaymentSystem ps;
	        Dealer d;
	        Point p;

	        try {
	          ps = ReferenceManager.getInstance().getPaymentSystem();
	          d = ReferenceManager.getInstance().getDealer();
	          p = ReferenceManager.getInstance().getPoint();
	        } catch (Exception ex) {
	          log.error("Can't generate fault payment", ex);
	          return;
	        }

	        // Commission, dealer and point are applied after buildFaultOperation returns, and the
	        // processing result is only logged.
	        Operation operation = buildFaultOperation(id, keeper, service, ps, pack, lastPayment, forms, views, titles, inputElements, sendedLastPayment);
	        operation.setCommission(commission);
	        operation.setDealer(d);
	        operation.setPoint(p);
	        ProcessingResult result = ci.process(operation);
	        log.info("Process fault payment " + operation + " with result: " + result);
	      }
	    } catch (Exception ex) {
	      log.error(ex, ex);
	    }
  }
  
	/**
	 * Builds the change operation for a cancelled pack. The change is the keeper sum minus out
	 * plus commission, minus any type 2 payback already given, and it is issued under a new PIN.
	 * For example, keeper 500, out 300, commission 10 and a type 2 payback of 50 give 140. The
	 * pack must have a sum result.
	 */
	private static Operation buildFaultOperation(int id, Keeper keeper, Service service, PaymentSystem ps, Pack pack, Operation lastPayment,
			Map<String, String> forms, Map<String, String> views, Map<String, String> titles, Map<String, InputElement> inputElements,
			boolean sendedLastPayment) {
		Operation operation = new Operation();

		Random random = new Random();

		operation.setFeHash(getDeviceHash());
		operation.setIdOperation(id % 32000);
		if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
			Operation lastPaymentNow = Session.getInstance().getLastPayment();

			// In old-check mode with no cash in the keeper, the check number and the cheque_number
			// element are taken from the last payment whatever the complex-format setting is.
			if (keeper.getCashSum().isEmpty() && lastPaymentNow != null) {
				operation.setCheckNumber(lastPaymentNow.getCheckNumber());

				operation.getInputElements().put("cheque_number",
						lastPaymentNow.getInputElements().get("cheque_number"));
			} else {
				operation.setCheckNumber(random.nextInt(32000));
				if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
					operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
							ChequeNumbers.getInstance().nextChequeNumber()));
			}
		} else {
			operation.setCheckNumber(random.nextInt(32000));
			if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
				operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
						ChequeNumbers.getInstance().nextChequeNumber()));
		}
		operation.setDate(new Date());
		operation.setService(service);
		operation.setPaymentSystem(ps);
		operation.setPaymentTool(pack.getPaymentTool());
		operation.setCashlessData(getCashlessData(pack, lastPayment));

		if (pack.isFixedSum()) {
			operation.setFlags(operation.getFlags() | 0x800);
		}

		Sum mainPaymentSum = pack.getSumResult().getOut().add(pack.getSumResult().getCommission());
		Sum payback = new Sum();

		if (pack.getPaybackType() == 2 && pack.getChange() != null) {
			payback = pack.getChange().getSum();
		}

		Sum change = keeper.getSum().sub(mainPaymentSum).sub(payback);
		operation.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), change, null, null));

		operation.setPinCode(PinGenerator.generate());
		operation.setPinCodeNominal(change);

		operation.getForm().putAll(forms);
		operation.getViews().putAll(views);
		operation.getTitles().putAll(titles);
		operation.getInputElements().putAll(inputElements);

		operation.setLocale(Locale.getDefault());

		operation.setChange(getChangeKeeper(pack));

		// If the last payment was already resent, the keeper becomes one holding only the change
		// as payback, and the change date comes from that last payment. Otherwise the session
		// keeper and the session change date are used.
		if (sendedLastPayment) {
			Keeper newKeeper = new Keeper();
			newKeeper.addPayback(change, keeper.isProtected());
			operation.setKeeper(newKeeper);
			operation.setChangeDate(lastPayment.getDate());
		} else {
			operation.setKeeper(keeper);
			operation.setChangeDate(Session.getInstance().getChangeDate());
		}

		// Safe change applies only when the service has the cash-back flag and lacks flag 8388608.
		// Like in processFaultPayment, it zeroes the later amounts, drops the PIN and clears the
		// change keeper.
		if (service != null && !service.isFlagExist(8388608L) && PaymentHelper.hasCashBackFlag(service)) {
			operation.setFlags(operation.getFlags() | 0x100);
			log.info("Set payment to safe change service");

			SumResult sumRes = operation.getSumResult();
			operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(),
					new Sum(), new Sum(), new Sum(), sumRes.getProviderFee(), sumRes.getCommService()));
			operation.setPinCode(null);
			operation.setPinCodeNominal(null);
			operation.setCommission(new Commission(1));
			operation.setChange(new Keeper());
		}

    operation.setFraudControlRule(pack.getFraudControlRule());

    return operation;
	}

  
  /**
   * Replaces the session pack with a payout pack of payment type 2 whose keeper holds only the old
   * pack's change as payback. Service, commission, change number and the first payment's data are
   * kept for the later payout. The old pack must have a sum result; without a keeper, its
   * protection flag counts as false.
   */
  public static void doDeferredPayback() {
    final Pack pack = Session.getInstance().getPack();
    if(pack == null) return;

    log.info("Do deferred payback");

    final Pack pb = new Pack();
    pb.setPaymentType(2);

    Payment payment = new Payment();
    // Only the first payment's data carries over, and the new payment's out sum is empty.
    if (pack.getPayments() != null && pack.getPayments().get(0) != null) {
      payment.setData(pack.getPayments().get(0).getData());
    }
    payment.setSumOut(new Sum());
    pb.getPayments().add(payment);
    pb.setService(pack.getService());
    pb.setCommission(pack.getCommission());
    pb.setChangeNumber(pack.getChangeNumber());
    final Keeper keeper = new Keeper();
    keeper.addPayback(pack.getSumResult().getChange(), (pack.getKeeper() != null) && pack.getKeeper().isProtected());
    pb.setKeeper(keeper);
    // The payback is reported as change, split into cash and cashless by the new keeper, with no
    // out amount.
    pb.setSumResult(new SumResult(
        keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null, null));
    Session.getInstance().setPack(pb);

    PackPayments.logPack("Deferred payout pack", pb);
  }

  /**
   * Identifies the cash-in hardware. Vendor, model, serial, port and protocol of the banknote
   * validator and then the coin validator are concatenated and hashed with SHA-256, and the result
   * is returned as Base64. An absent device, or one without info, adds nothing. A null field is
   * appended as the text "null".
   */
  public static String getDeviceHash() {
    StringBuilder sb = new StringBuilder();

    // Get cashin device info

    if (ValidatorRegistry.getInstance().getCashValidator() != null) {
      DeviceInfo info = ValidatorRegistry.getInstance().getCashValidator().getDeviceInfo();

      if (info != null) {
        sb.append(info.getVendor());
        sb.append(info.getModel());
        sb.append(info.getSerial());
        sb.append(info.getPort());
        sb.append(info.getProto());
      }
    }

    // Get coinin device info
    if (ValidatorRegistry.getInstance().getCoinValidator() != null) {
      DeviceInfo info = ValidatorRegistry.getInstance().getCoinValidator().getDeviceInfo();

      if (info != null) {
        sb.append(info.getVendor());
        sb.append(info.getModel());
        sb.append(info.getSerial());
        sb.append(info.getPort());
        sb.append(info.getProto());
      }
    }

    try {
      String text = sb.toString();
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

      messageDigest.reset();
      // getBytes uses the platform default charset, so non-ASCII device data hashes differently
      // under different charsets.
      messageDigest.update(text.getBytes());

      byte[] hash = messageDigest.digest();

      return new String(Base64.encodeBase64(hash));
    } catch (NoSuchAlgorithmException ex) {
      log.error(ex, ex);
      return null;
    }
  }

  /**
   * Same digest as getDeviceHash, applied to any string and returning the raw bytes.
   */
  private static byte[] sha256Bytes(String source) throws NoSuchAlgorithmException {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

      messageDigest.reset();
      messageDigest.update(source.getBytes());

      return messageDigest.digest();
  }

  /**
   * Turns bytes into Base64 text with commons-codec, the same encoding getDeviceHash returns.
   */
  private static String encodeBase64(byte[] source) {
      return new String(Base64.encodeBase64(source));
  }
  
  /**
   * Converts a finished pack into the Operation sent for processing. Only the first payment is
   * used: it receives the new id, check number and date, and its data fills the form maps. The
   * pack itself is changed too, because a zero-amount or safe-change pack gets its sum result
   * replaced to match the operation.
   */
  public static Operation buildOperation(Pack pack, Environment env, AppContext context) {
    Operation operation;
    
    // The pack must hold at least one payment.
    Payment payment = pack.getPayments().get(0);

    // Set id of process
    int id = SequenceManager.nextValue("operation-id");
    payment.setId(id % 32000);
    // Old-check mode reuses the last check number only when the pack's keeper holds no cash;
    // otherwise the check number is random in 0..31999.
    if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
      Operation lastPaymentNow = Session.getInstance().getLastPayment();

      if (pack.getKeeper().getCashSum().isEmpty() && lastPaymentNow != null)
        payment.setDoc(lastPaymentNow.getCheckNumber());
      else
        payment.setDoc(random.nextInt(32000));
    } else
      payment.setDoc(random.nextInt(32000));
    payment.setDate(new Date());

    // Dump input data
    PackPayments.logPack("Processing pack", pack);

    operation = new Operation();
    

    operation.setFeHash(getDeviceHash());

    operation.setService(pack.getService());
    operation.setCommission(pack.getCommission());
    operation.setIdOperation(payment.getId());
    operation.setCheckNumber(payment.getDoc());
    operation.setDate(payment.getDate());

    operation.setDealer(env.getDealer());
    operation.setPoint(env.getPoint());
    operation.setPaymentSystem(env.getPaymentSystem());
    operation.setServiceType(env.getServiceType());
    operation.setPaymentTool(pack.getPaymentTool());
    operation.setCashlessData(pack.getCashlessData());
    operation.setPaybackType(pack.getPaybackType());
    operation.setChangeDispenseError(pack.isChangeDispenseError());
    operation.setFraudControlRule(pack.getFraudControlRule());

    // When the pack carries a Cbc object, its PIN code and nominal are copied to the operation.
    if(pack.getCbc() != null){
      operation.setPinCode(pack.getCbc().getPincode());
      operation.setPinCodeNominal(pack.getCbc().getNominal());
    }

    operation.setLocale(env.getLocale());

    // Copy data from payment
    for (InputElement ie : StoreHelper.clear(payment.getData()).values()) {
      operation.getForm().put(ie.getKey(), ie.getValue());
      operation.getViews().put(ie.getKey(), ie.getValueTitle());
      operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
      operation.getInputElements().put(ie.getKey(), ie);
    }


    if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false))
      operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number",
          ChequeNumbers.getInstance().nextChequeNumber()));

    // A zero-amount pack reports all six amounts as zero with an empty keeper, and the same zeroed
    // result is written back into the pack. Otherwise the pack's result is copied, with the out
    // amount taken from the first payment.
    if (pack.isZeroAmount()) {
    	Sum s0 = new Sum();
      SumResult voidSumResult = new SumResult(s0, s0, s0, s0, s0, s0, null, null);
      operation.setSumResult(voidSumResult);
      operation.setKeeper(new Keeper());
      pack.setSumResult(voidSumResult);
    } else {
      SumResult sr = pack.getSumResult();
      SumResult sumResult = new SumResult(
          sr.getCash(), sr.getCashLess(), payment.getSumOut(), sr.getOutProv(),
          sr.getCommission(), sr.getChange(), sr.getProviderFee(), sr.getCommService(), sr.getDistributed());
      operation.setSumResult(sumResult);
      operation.setKeeper(pack.getKeeper());
    }

    // Flags are computed from the sum result set above. The safe-change step below only ORs 0x100
    // into them.
    int flags = calcOperationFlags(pack, env, operation.getSumResult(), context);

    operation.setChange(pack.getChange());

    // Payback type 5 - safe change
    SumResult sumRes = operation.getSumResult();
    // Safe change means payback type 5 with nothing paid out. Bit 0x100 is added, the amounts
    // after the first three and the provider fee are reset, and the pack's sum result is replaced
    // the same way.
    if(sumRes.getOut().isEmpty() && pack.getPaybackType() == 5) {
      flags |= 0x100;
      log.info("Set payment to safe change service");
      operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), null, sumRes.getCommService()));
      operation.setCommission(new Commission(1));
      operation.setChange(new Keeper());
      pack.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), null, sumRes.getCommService()));
    }

    // A keeper with a non-empty virtual sum carries the session's change date, when one is set.
    if(!operation.getKeeper().getVirtualSum().isEmpty() && Session.getInstance().getChangeDate() != null) {
      operation.setChangeDate(Session.getInstance().getChangeDate());
    }

    operation.setFlags(flags);
    operation.setHoldSessions(pack.getHoldSessions());

    return operation;
  }

  /**
   * Builds one GroupOperation for a multi-payment pack, with one ChildOperation per payment. With
   * isPrintByOne false, the first child shares the group's id and check number and each later
   * child draws its own. With isPrintByOne true, children have no id or number. The group's form
   * data is copied from the first child, so the pack needs at least one payment.
   */
  public static GroupOperation buildGroupOperation(Pack pack, Environment env) {
    // Set id of process
    int id = SequenceManager.nextValue("operation-id") % 32000;
    int doc = random.nextInt(32000);

    Date date = new Date();

    GroupOperation go = new GroupOperation();
    go.setFeHash(getDeviceHash());
    List<ChildOperation> opers = new LinkedList<ChildOperation>();
    boolean commInChild = false;
    boolean isFirst = true;

    for(Payment p : pack.getPayments()) {
      // Each child gets a new Service built from the pack's service. Its print name is set from
      // the payment's "name" title when that title is not blank.
      Service service = new Service(pack.getService());
      Object name;

      if((name = p.getData().get("name")) instanceof InputElement) {
        InputElement ie = (InputElement) name;
        if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
          service.setPrintName(ie.getValueTitle());
        }
      }

      ChildOperation cho = null;

      if(!pack.isPrintByOne()) {
         if(isFirst) {
            cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(),
              id, doc);
            isFirst = false;
          } else {
            cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(),
              SequenceManager.nextValue("operation-id") % 32000 ,
              random.nextInt(32000));
        	  }
      } else {
    	  cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), null, null);
      }

      for(InputElement element : StoreHelper.clear(p.getData()).values()) {
          cho.getForm().put(element.getKey(), element.getValue());
          cho.getViews().put(element.getKey(), element.getValueTitle());
          cho.getTitles().put(element.getKey(), element.getKeyTitle());
        cho.getInputElements().put(element.getKey(), element);
      }

      opers.add(cho);

      // Once any payment has a non-empty commission, the group-level commission is zeroed below.
      if(p.getSumСomm() != null && !p.getSumСomm().isEmpty())
        commInChild = true;
    }

    go.setChildOperations(opers);

    go.setService(pack.getService());
    go.setCommission(pack.getCommission());
    go.setIdOperation(id);
    go.setCheckNumber(doc);
    go.setSingleCheck(pack.isPrintByOne());
    go.setKeeper(pack.getKeeper());
    // The group shows the first child's fields as its own.
    go.getForm().putAll(opers.get(0).getForm());
    go.getViews().putAll(opers.get(0).getViews());
    go.getTitles().putAll(opers.get(0).getTitles());
    go.getInputElements().putAll(opers.get(0).getInputElements());
    go.setDate(date);
    go.setChange(pack.getChange());

    go.setSumResult(pack.getSumResult());

    if(pack.getCbc() != null){
      go.setPinCode(pack.getCbc().getPincode());
      go.setPinCodeNominal(pack.getCbc().getNominal());
    }

    if(commInChild)
      go.getSumResult().setCommission(new Sum());

    go.setHoldSessions(pack.getHoldSessions());
    go.setDealer(env.getDealer());
    go.setLocale(env.getLocale());
    go.setServiceType(env.getServiceType());
    go.setPaymentTool(pack.getPaymentTool());
    go.setCashlessData(pack.getCashlessData());

    // Only bit 4096 (0x1000, as in calcOperationFlags) is set for groups; the other flags are not
    // computed here.
    int flags = 0;
    if(pack.isUndrawnFundsSum())
      flags = 4096;
    go.setFlags(flags);

    return go;
  }

  /**
   * Combines the flag bits for one operation. The base value depends on the printer. With a
   * printer error it is 1, or 513 when the paper requirement is 4 or the service has flag 524288.
   * Without one it is 32768 when a print is required or the service is fiscal, unless the service
   * is non-fiscal and the printer has no status or has run out of paper. Example: no print needed,
   * online service, fixed sum gives 0x10 | 0x800 = 0x810.
   */
  private static int calcOperationFlags(Pack pack, Environment env, SumResult sr, AppContext context) {
    int flags = 0;

    if (env.isPrinterError()) {
      flags = 1;
      if(pack.getService().getPaperRequire().shortValue() == 4 ||
          pack.getService().isFlagExist(524288L))
        flags = 513;
    } else {
      PrinterStatus lastStatus = context.getPrinterQueue().getLastResult();
      PrinterType printerType = context.getPrinterQueue().getPrinterType();
      if ((isPrintRequired(pack, printerType,
              AppDefaults.getInstance().getBooleanProperty("Module.present.gift-payment.no-print", false)) || pack.getService().isFiscalService()) &&
              (!pack.getService().isNotFiscal() || (lastStatus != null && !lastStatus.isPaperEnd())))
        flags = 32768;
    }

    // Paper requirement 3 adds 0x200, the bit that the base value 513 already contains.
    if (pack.getService().getPaperRequire().shortValue() == 3) {
      flags |= 0x200;
    }

    // Keeper paybacks (type 8) also get 0x200 when verify-keeper-exist-cb is enabled.
    if((pack.getPaybackType() == 8) &&
            (AppDefaults.getInstance().getBooleanProperty("verify-keeper-exist-cb", false))) {
      flags |= 0x200;
    }

    if (pack.getService().isFiscalService()) {
      flags |= 0x20;
    }

    ProcessingType processingType = pack.getService().getProcessingType();
    // Both Online and HalfOnline processing add 0x10.
    if (processingType == ProcessingType.Online || processingType == ProcessingType.HalfOnline) {
      flags |= 0x10;
    }

    if (pack.isFraud()) {
      flags |= 0x40;
    }

    if(pack.isZeroAmount()) {
      flags |= 0x400;
    }

    if(pack.isFixedSum()) {
      flags |= 0x800;
    }

    if(pack.isUndrawnFundsSum()) {
      flags |= 0x1000;
    }

    if(pack.isPersonalComm()) {
      flags |= 0x4000;
    }

    // The sms-agree field of the first payment adds 0x80 only when its value is exactly "1".
    Payment payment = pack.getPayments().get(0);
    Object smsAgree = payment.getData().get("sms-agree");
    if (smsAgree instanceof InputElement) {
      InputElement ie = (InputElement) smsAgree;
      if ("1".equals(ie.getValue())) {
        flags |= 0x80;
      }
    }

    // Bit 4 is set whenever the sum result carries a service commission.
    if(sr.getCommService() != null) {
      flags |= 4;
    }

    return flags;
  }
  
  /**
   * Printing is required only for the Kkm and KkmOnline printer types. Even then it is not
   * required when the pack is cancelled or has payback type 3, if gift payments are configured as
   * no-print or the pack's payment type is 1.
   */
  public static boolean isPrintRequired(Pack pack, PrinterType printerType, boolean noPrintGiftPayment) {
    if (!(PrinterType.Kkm.equals(printerType) || PrinterType.KkmOnline.equals(printerType))) {
      return false;
    }

    if ((noPrintGiftPayment || pack.getPaymentType() == 1) && (pack.isCancel() || pack.getPaybackType() == 3)) {
      return false;
    }

    return true;
  }

}
