/*
 * Maps each ProviderType to a lazily created InputModule and returns that same instance for every
 * later request of the type. setContext must be called first. Each module is built with the
 * context current at its creation and keeps it even if setContext is called again later. Most
 * types map to a direct constructor call, while the Keeper module is found by class name through
 * reflection. A type with no case, or a module that fails to build, yields null; it is not cached
 * and is tried again on the next call.
 */
package ru.torteza.module.input;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.module.input.cardoperation.BalanceInputModule;
import ru.torteza.module.input.cardoperation.StatementInputModule;
import ru.torteza.module.input.cashtocard.CardTransferInputModule;
import ru.torteza.module.input.cashtocard.CashToCardInputModule;
import ru.torteza.module.input.card.CashToNoCardInputModule;
import ru.torteza.module.input.copy.CheckCopyModule;
import ru.torteza.module.input.convert.SessionModule;
import ru.torteza.module.input.ecard.CardModule2;
import ru.torteza.module.input.paystat.PayStatusInput;
import ru.torteza.module.input.paystat.PayStatusModule;
import ru.torteza.module.input.promo.PromoInput;
import ru.torteza.module.input.repeatpayment.RepeatPaymentModule;
import ru.torteza.module.input.snack.SnackSaleModule;
import ru.torteza.module.input.maximize.MaximizeModule;
import ru.torteza.module.input.coinhopper.CoinHopperModule;
import ru.torteza.module.input.siteprovider.SiteProviderModule;
import ru.torteza.module.input.exit.ExitModule;
import ru.torteza.module.input.mobile.MobileProvider;
import ru.torteza.module.input.ntscoffee.CoffeeSaleModule;
import ru.torteza.module.input.ntscoffee.CoffeeSaleModule2;
import ru.torteza.module.search.SearchProviderModule;
import ru.torteza.provider.ProviderType;

/**
 * "Магическая" фабрика для создания модулей ввода данных.
 */
public final class InputModuleFactory {
    /**
     * Holds only modules that were created successfully, one per provider type.
     */
    private static final Map<ProviderType, InputModule> modules = new EnumMap<ProviderType, InputModule>(ProviderType.class);

    /**
     * Static, and shared by every module the factory creates. It stays null until setContext is
     * called.
     */
    private static AppContext context;

    public static void setContext(final AppContext context) {
        InputModuleFactory.context = context;
    }

    public static InputModule getModule(final ProviderType type) {
        // The context is checked before the type, so even a null type throws while the factory has
        // no context.
        if (context == null) {
            throw new NullPointerException("Factory not init");
        }
        if (type == null) {
            return null;
        }
        // A cache hit returns the existing module without reading the context.
        InputModule im = modules.get(type);
        if (im != null) {
            return im;
        }
        switch (type) {
            case AdminProvider:
                im = new AdminInputModule(context);
                break;
            case UniversalProvider:
                // Fully qualified because form.InputModule has the same simple name as this
                // package's InputModule interface.
                im = new ru.torteza.module.input.form.InputModule(context);
                break;
            case AdvPaymentStatusProvider:
                im = new PayStatusModule(context);
                break;
            case PaymentStatusProvider:
                im = new PayStatusInput(context);
                break;
            case AdvancedProvider:
                im = new AdvancedInputModule(context);
                break;
            case ChCopyProvider:
                im = new CheckCopyModule(context);
                break;
            case PromoProvider:
                im = new PromoInput(context);
                break;
            case ExitInputModule:
                im = new ExitModule(context);
                break;
            case NtsSnackProvider:
                im = new SnackSaleModule(context);
                break;
            case NtsCoffeeBonusProvider:
                im = new CoffeeSaleModule(context);
                break;
            case NtsCoffeeProvider:
                im = new CoffeeSaleModule2(context);
                break;
            case RunExternal:
                im = new MaximizeModule(context);
                break;
            case SiteProvider:
                im = new SiteProviderModule(context);
                break;
            case SearchService:
                im = new SearchProviderModule(context);
                break;
            case EmptyInputModule:
                im = new EmptyInputModule(context);
                break;
            case CoinHopperProvider:
                im = new CoinHopperModule(context);
                break;
            case Mobile:
                im = new MobileProvider(context);
                break;
            case CardTransferProvider:
                im = new CardTransferInputModule(context);
                break;
            case LastPaymentRepeatProvider:
                im = new RepeatPaymentModule(context);
                break;
            case CardBalance:
                im = new BalanceInputModule(context);
                break;
            case CardReport:
                im = new StatementInputModule(context);
                break;
            case ECardsProvider:
                im = new CardModule2(context);
                break;
            case Keeper:
                try {
                    // Resolved by name at run time, so the class is loaded only when a Keeper
                    // module is requested. It needs a public constructor that takes an AppContext,
                    // because getConstructor finds only public constructors.
                    Class<?> cl = Class.forName("ru.torteza.module.input.keeper.KeeperInputModule");
                    Constructor<?> cn = cl.getConstructor(new Class<?>[]{AppContext.class});
                    im = (InputModule) cn.newInstance(context);
                } catch (Exception e) {
                    // Any failure here prints the stack trace and yields null. This covers a
                    // missing class, a missing constructor, a throwing constructor and a result
                    // that is not an InputModule.
                    e.printStackTrace();
                    im = null;
                }
                break;
            case CashToCard:
                im = new CashToCardInputModule(context);
                break;
            case DynamicForm:
                im = new SessionModule(context);
                break;
            case CashToNoCard:
                im = new CashToNoCardInputModule(context);
                break;
        }

        // Null results stay out of the cache, so unknown types and failed Keeper loads are retried
        // on every call.
        if (im != null) {
            modules.put(type, im);
        }

        return im;
    }
}
