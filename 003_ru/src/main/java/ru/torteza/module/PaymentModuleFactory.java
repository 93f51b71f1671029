/*
 * Chooses which module implementation the payment flow uses at each stage (ending, processing,
 * cash, payment screen, payout, present, print, idle), each selector returning a caller-supplied
 * default when no known name applies. Most selectors take the name from the menu item's service
 * module settings when that whole chain is non-null and the value non-empty, otherwise from an
 * AppDefaults property. selectEndingModule reads the property first and then lets the menu item
 * override it. Names are compared with equals against fixed string keys, so matching is
 * case-sensitive and a null or unknown name falls through to the default.
 */
package ru.torteza.module;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.MainContext;
import ru.torteza.module.completion.EnvironmentModule;
import ru.torteza.module.ending.CompleteModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SkipEndingModule;
import ru.torteza.module.input.fiscal.FiscalCheckModule;
import ru.torteza.module.input.ntscoffee.CoffeeBonusPresenter;
import ru.torteza.module.input.ntscoffee.ThankYouModule;
import ru.torteza.module.input.ntspay.NtsPayModule;
import ru.torteza.module.input.ntspay.PaymentModule;
import ru.torteza.module.input.sequence.SequenceProcessingModule;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.CashlessAutoPaymentModule;
import ru.torteza.module.payment.CreditPaymentModule;
import ru.torteza.module.payment.FiscalPaymentModule;
import ru.torteza.module.payment.PaymentDispatcher;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.e.hold.HoldPaymentModule;
import ru.torteza.module.payout.PayoutProcessor;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.Presentable;
import ru.torteza.module.receipt.DelayedPrintModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.module.receipt.SearchPrintModule;
import ru.torteza.module.processing.CreditOptionProcessingModule;
import ru.torteza.module.processing.OnlineErrorModule;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.module.processing.SmartCardBaseModule;
import ru.torteza.module.processing.SmartCardPayment;
import ru.torteza.module.processing.SmartcardProcessingModule;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.processing.VirtualProcessingModule;
import ru.torteza.module.payback.ReinitableModule;
import ru.torteza.reference.menu.MenuItem;

/**
 * Класс PaymentModuleFactory предназначен
 * для настройки списка модулей системы.
 */
public final class PaymentModuleFactory {

    /**
     * Property keys holding the fallback module name for each stage when the menu item names none.
     */
    private static final String ENDING_NAME = "Module.ending.name";
    private static final String PROCESSING_NAME = "Module.processing.name";
    private static final String REINIT_NAME = "Module.reinit.name";
    private static final String CARD_PROCESSING_NAME = "Module.cardprocessing.name";
    private static final String CARD_ENDING_NAME = "Module.cardending.name";
    private static final String CASH_CURRENCY_MODULE_NAME = "Module.cashcurrencymodule.name";
    private static final String CASH_MODULE_NAME = "Module.cashmodule.name";
    private static final String PAYMENT_MODULE_NAME = "Module.paymentmodule.name";
    private static final String PAYOUT_NAME = "Module.payout.name";
    private static final String PRESENT_NAME = "Module.present.name";
    private static final String PRINT_NAME = "Module.print.name";
    private static final String COMPLETIVE_NAME = "Module.completive.name";

    public static EndingModule selectEndingModule(AppContext context, MenuItem menuItem, EndingModule defaultModule) {
        String endingModuleName = AppDefaults.getInstance().getProperty(ENDING_NAME);
        // The menu item's ending name replaces the property only when every link is non-null and
        // the value non-empty; an empty string keeps the property value.
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getEnding() != null && !menuItem.getService().getModules().getEnding().isEmpty()) {
            endingModuleName = menuItem.getService().getModules().getEnding();
        }

        // Calling equals on the literal tolerates a null name. Example: no menu override and the
        // property set to "content" gives a CompleteModule; a menu ending of "skip" gives a
        // SkipEndingModule whatever the property says.
        if ("content".equals(endingModuleName)) return new CompleteModule(context);
        if ("nts-pay-coffee".equals(endingModuleName)) return new ThankYouModule(context);
        if ("skip".equals(endingModuleName)) return new SkipEndingModule(context);

        return defaultModule;
    }

    public static SmsAgreeModule selectProcessModule(AppContext context, MenuItem menuItem, SmsAgreeModule defaultModule) {
        String processModuleName;
        // Same precedence as the other selectors: a non-empty process name on the menu item wins,
        // otherwise the PROCESSING_NAME property is read.
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getProcess() != null && !menuItem.getService().getModules().getProcess().isEmpty()) {
            processModuleName = menuItem.getService().getModules().getProcess();
        } else {
            processModuleName = AppDefaults.getInstance().getProperty(PROCESSING_NAME);
        }

        if ("sequence".equals(processModuleName))
            return new SequenceProcessingModule(context);

        if ("ncp-fiscal".equals(processModuleName))
            return new FiscalCheckModule(context);

        if ("exbank".equals(processModuleName))
            return new CreditOptionProcessingModule(context);
        // This key and "NaxchevanCardProcessingModule" below both build a
        // SmartcardProcessingModule, so either setting selects the same class.
        if ("SmartCardProcessingModule".equals(processModuleName)) {
            return new SmartcardProcessingModule(context);
        }
        if ("virtual".equals(processModuleName)) {
            return new VirtualProcessingModule(context);
        }
        // The mapping is by exact key: this one builds a SmartCardBaseModule and the next a
        // SmartCardPayment.
        if ("AzersuCardProcessingModule".equals(processModuleName)) {
            return new SmartCardBaseModule(context);
        }
        if ("AzerigasCardProcessingModule".equals(processModuleName)) {
            return new SmartCardPayment(context);
        }
        if ("NaxchevanCardProcessingModule".equals(processModuleName)) {
            return new SmartcardProcessingModule(context);
        }

        return defaultModule;
    }

    public static ReinitableModule selectReinitModule(ReinitableModule defaultModule) {
        String moduleName = AppDefaults.getInstance().getProperty(REINIT_NAME);

        return defaultModule;
    }

    private static SmsAgreeModule selectCardProcessingModule(MenuItem menuItem, SmsAgreeModule defaultModule) {
        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getProcess() != null && !menuItem.getService().getModules().getProcess().isEmpty()) {
            moduleName = menuItem.getService().getModules().getProcess();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(CARD_PROCESSING_NAME);
        }


        return defaultModule;
    }

    private static EndingModule selectCardEndingModule(EndingModule defaultModule) {
        String moduleName = AppDefaults.getInstance().getProperty(CARD_ENDING_NAME);


        return defaultModule;
    }

    public static BasePaymentModule selectCashCurrencyModule(AppContext context, MenuItem menuItem, BasePaymentModule defaultModule) {
        String moduleName;
        // The payment setting read here is also read by selectCashModule and selectPaymentModule,
        // so one menu value feeds all three. Example: "ntspay" gives an NtsPayModule here but a
        // PaymentModule from selectCashModule.
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPayment() != null && !menuItem.getService().getModules().getPayment().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPayment();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(CASH_CURRENCY_MODULE_NAME);
        }

        if ("ntspay".equals(moduleName))
            return new NtsPayModule(context);

        return defaultModule;
    }

    public static BasePaymentModule selectCashModule(AppContext context, MenuItem menuItem, BasePaymentModule defaultModule) {
        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPayment() != null && !menuItem.getService().getModules().getPayment().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPayment();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(CASH_MODULE_NAME);
        }

        if ("ntspay".equals(moduleName))
            return new PaymentModule(context);

        if ("cashless-auto".equals(moduleName))
            return new CashlessAutoPaymentModule(context);

        // The fully qualified name is needed because the imported PaymentModule belongs to another
        // package; "ntspay" and "ntspay-snack" build two different classes.
        if ("ntspay-snack".equals(moduleName))
            return new ru.torteza.module.input.snack.PaymentModule(context);

        if ("make-credit".equals(moduleName))
            return new CreditPaymentModule(context);
        if ("FPPaymentReg".equals(moduleName)) {
            return new FiscalPaymentModule(context);
        }
        return defaultModule;
    }


    public static PaymentScreenHandler selectPaymentModule(AppContext context, MenuItem menuItem, PaymentScreenHandler defaultModule) {

        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPayment() != null && !menuItem.getService().getModules().getPayment().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPayment();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(PAYMENT_MODULE_NAME);
        }


        // Anything thrown while building the dispatcher, Errors included, is swallowed and
        // selection continues; since the name was "cash-and-card", the "lending" check then fails
        // and the default is returned.
        try {
            if ("cash-and-card".equals(moduleName))
                return new PaymentDispatcher(context);
        } catch (Throwable ignore) {
        }

        if ("lending".equals(moduleName))
            return new HoldPaymentModule(context);

        return defaultModule;
    }

    public static PayoutStarter selectPayoutModule(AppContext context, MenuItem menuItem, PayoutStarter defaultModule) {
        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPayout() != null && !menuItem.getService().getModules().getPayout().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPayout();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(PAYOUT_NAME);
        }

        // Only the exact key "v2" selects the PayoutProcessor; any other payout name keeps the
        // default.
        if ("v2".equals(moduleName))
            return new PayoutProcessor(context);

        return defaultModule;
    }

    public static Presentable selectPresentModule(AppContext context, MenuItem menuItem, Presentable defaultModule) {
        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPresent() != null && !menuItem.getService().getModules().getPresent().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPresent();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(PRESENT_NAME);
        }


        // The key "nts-pay-coffee" is also checked in selectEndingModule, but each reads its own
        // setting (present here, ending there), so the two choices are made separately.
        if ("nts-pay-coffee".equals(moduleName))
            return new CoffeeBonusPresenter(context);

        return defaultModule;
    }

    public static ModuleEnvironmentHandler selectPrintModule(AppContext context, MenuItem menuItem, ModuleEnvironmentHandler defaultModule) {
        String moduleName;
        if (menuItem != null && menuItem.getService() != null
                && menuItem.getService().getModules() != null && menuItem.getService().getModules().getPrint() != null && !menuItem.getService().getModules().getPrint().isEmpty()) {
            moduleName = menuItem.getService().getModules().getPrint();
        } else {
            moduleName = AppDefaults.getInstance().getProperty(PRINT_NAME);
        }

        // A failure constructing either print module is logged to the "pay" logger, and the
        // default is returned instead of the exception propagating.
        try {
            if ("ShowcasePrintModule".equals(moduleName)) {
                return new SearchPrintModule(context);
            } else {
                if ("DelayBunneredPrintModule".equals(moduleName)) {
                    return new DelayedPrintModule(context);
                }
                return defaultModule;
            }
        } catch (Throwable t) {
            Logger.getLogger("pay").error(t);
        }
        return defaultModule;
    }

    /**
     * No setting is consulted; the given module is returned as is.
     */
    public static EnvironmentModule selectCompletionModule(EnvironmentModule defaultModule) {
        return defaultModule;
    }

    /**
     * Выбирает модуль обработки для режима ожидания.
     *
     * @param context контекст приложения
     * @return модуль обработки
     */
    public static SmsAgreeModule createIdleModule(MainContext context) {
        try {
            // OnlineErrorModule is chosen only when card reverting is enabled and the card module
            // store reports a manager; otherwise, or if these checks return false,
            // PaymentProcessingModule is used.
            if (PaymentHelper.isRevertCardEnabled() && ru.torteza.module.card.CardModuleStore.getInstance().hasManager()) {
                return new OnlineErrorModule(context);

            } else {
                return new PaymentProcessingModule(context);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }

        // Reached only after the try caught a Throwable; this construction sits outside the try,
        // so an exception thrown by it reaches the caller.
        return new PaymentProcessingModule(context);
    }
}
