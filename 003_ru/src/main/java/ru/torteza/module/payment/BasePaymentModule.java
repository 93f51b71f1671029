/*
 * Common entry logic for payment modules: onEnter logs, registers the module with the application
 * context, resets the session's queued flag, then either sends a zero-amount payment straight to
 * the processing module or hands off to the subclass's runPayment. Subclasses supply runPayment
 * and may override canRedirect, isAvailable and getType, which also keys the inactivity timeout
 * lookup. redirectToService moves the user to another service, preferring the environment's
 * redirect proxy, otherwise searching the menu tree, and shows an error dialog when nothing
 * matches.
 */
package ru.torteza.module.payment;

import i18n.LocalizedMessages;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.LogChannels;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleTimeouts;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public abstract class BasePaymentModule implements Module, PaymentScreenHandler
{
    public AppContext context;
    /**
     * Not assigned by onEnter, which uses its parameter instead; redirectToService reads it and
     * copes with it being null.
     */
    public Environment environment;

    public BasePaymentModule(AppContext context)
    {
        this.context = context;
    }

    @Override
    public int getInactivityTimeout()
    {
        // The timeout comes from the shared ModuleTimeouts table keyed by getType, so a subclass
        // that overrides getType also gets its own timeout.
        return ModuleTimeouts.getInstance().getTimeout(getType());
    }
    
    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    public final void onEnter(Environment environment, CommonSumScreen sumScreen)
    {
        Session session = Session.getInstance();
        LogChannels.payLogger.info(LocalizedMessages.get("Module.payment", environment.getLocale()));
        context.addModuleListener(this);

        // Cleared on every entry so that a value left by an earlier payment does not carry over
        // into this one.
        session.setPaymentAddedToQueue(false);

        MenuItem menuItem = environment.getMenuItem();
        Service service = menuItem.getService();

        // A service that sends a zero amount skips runPayment entirely: the pack gets a keeper if
        // it lacks one, is marked zero amount, and the processing module opens at once.
        if (service.isSendZeroAmount())
        {
            LogChannels.payLogger.info(LocalizedMessages.get("Module.payment.sendzeroamount", environment.getLocale()));
                                       
            Pack pack = session.getPack();
            
            // An existing keeper is kept as it is; a new one is created only when the pack has
            // none.
            if (pack.getKeeper() == null)
            {
                pack.setKeeper(new Keeper());
            }
            pack.setZeroAmount(true);
            environment.getProcessingModule().open(environment);
            return; // на экран обработки             
        }
        else
        {
            runPayment(environment, sumScreen, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLeave(Environment environment, CommonSumScreen sumScreen)
    {
    }

    /**
     * Subclass hook that starts accepting money; onEnter passes a null externalObserver, while
     * PaymentDispatcher passes its own wrapping observer.
     */
    protected abstract void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver);
    
    protected void runPayout(Environment environment)
    {
        environment.getPayoutModule().start(environment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        return false;
    }
    
    /**
     * Returns false here, so redirectToService stops at its first check unless a subclass
     * overrides this.
     */
    public boolean canRedirect()
    {
        LogChannels.payLogger.info("BasePaymentModule: canRedirect: false");
        return false;
    }
    
    /**
     * Переход на другой сервис
     * @param serviceId номер сервиса на который нужно перейти
     */
    protected final void redirectToService(int serviceId)
    {
        Logger log = LogChannels.payLogger;
        
        if (!canRedirect())
        {
            log.info("Redirect is disable. CashKeeper is not empty");
            return;
        }
        
        log.info("Requested redirect to service: " + serviceId);
        
        // When a redirect proxy is present, it replaces the menu search entirely, and serviceId is
        // then only logged.
        if (environment != null && environment.getRedirectProxy() != null)
        {
            environment.getRedirectProxy().execute();
        }
        else
        {
            MenuItem foundMenuItem = null;
            try
            {
                // Searches the menu for the service id, passing the Module.input.redirect.childs
                // property (true by default) to the visitor; any exception is logged and leaves
                // foundMenuItem null, which leads to the not-found dialog.
                MenuByServiceIdVisitor visitor =
                        new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty(
                                "Module.input.redirect.childs", true));
                MenuUtils.processMenu(visitor);
                foundMenuItem = visitor.getMenuItem();
            }
            catch (Exception e)
            {
                log.error(e, e);
            }

            if (foundMenuItem != null)
            {
                log.info("Found service: " + foundMenuItem.getService().getName());

                Keeper keeper = Session.getInstance().getPack().getKeeper();
                log.info("Redirect with keeper: " + keeper);

                AppEnvironment.getInstance().open(foundMenuItem, null);

            }
            else
            {
                ProblemNotifier.notifyProblemOnce("Redirect to service " + serviceId + " not found");
                
                log.info("Service not found, show dialog");
                // Without an environment, a null locale goes to both LocalizedMessages.get and DC.cases.
                Locale currentLocale = environment != null ? environment.getLocale() : null;
                
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.redirect.notfound", currentLocale),
                        10, DC.cases(8, currentLocale), UserCase.Ok);
                
                context.showDialog(ds);
            }
        }
    }
}
