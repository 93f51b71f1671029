/*
 * Routes a payment between cash acceptance and a card terminal. runPayment picks a plain and a
 * currency cash module. When a card module exists and the service allows it, it opens a card
 * session and waits for a card while cash is also accepted. dispatch then starts whichever cash
 * module fits the service currency. The inner listeners tie the two paths together: inserted cash
 * cancels the card operation, a presented card starts the card module, and a card error or an
 * unavailable cash module closes the card session.
 */
package ru.torteza.module.payment;

import ru.torteza.module.e.CardPaymentModule;
import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardWaitListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.OutCancelListener;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public final class PaymentDispatcher extends PaymentModule2
{

    private BasePaymentModule cashModule;
    private BasePaymentModule cardModule;

    private BasePaymentModule currencyCashModule;

    /**
     * The cash module that dispatch last started; cancel and the card-wait listener consult it,
     * and it stays null until dispatch runs.
     */
    private BasePaymentModule activeModule;

    private Logger log = Logger.getLogger("pay");

    public PaymentDispatcher(AppContext context)
    {
        super(context);

        // cardModule is created only when the card store has a manager; any Throwable here leaves
        // it null, and runPayment then takes the cash-only path.
        try
        {
            if (CardModuleStore.getInstance().hasManager())
            {
                cardModule = new CardPaymentModule(context);
            }
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public final void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver)
    {
        this.environment = environment;
        this.sumScreen = sumScreen;

        // The service stored in the session pack takes precedence over the menu item's; dispatch
        // resolves it the same way.
        Service service = Session.getInstance().getPack().getService();
        if (service == null)
        {
            service = environment.getMenuItem().getService();
        }
       
        log.info("Start cash-and-card dispatcher paument module");
        
        // Both cash modules are selected before any branch, so they are set even on the cash-only
        // path.
        cashModule = PaymentModuleFactory.selectCashModule(context, environment.getMenuItem(), new PaymentModule2(context));
        currencyCashModule = PaymentModuleFactory.selectCashCurrencyModule(context, environment.getMenuItem(), new PaymentModule(context));
        
        // Cash only, when there is no card module or the service's schema flags lack the value 4.
        if (cardModule == null || (service.getPaymentSchemaFlags() & 4) <= 0)
        {
            dispatch(environment, sumScreen, externalObserver);
            return;
        }

        CardModule session = CardModuleStore.getInstance().getSession();
        // Only a session opened here leads to cash dispatch below; if a card session already
        // existed, this call only installs the cancel listener and starts another card wait.
        boolean created = session == null;

        // инициализируем сессию терминал-карта
        if (created)
        {
            try
            {
                CardModuleStore.getInstance().openSession(new CardEventListener(context, environment, log));
            }
            catch (Exception e)
            {
                log.error(e, e);
            }
        }

        // Checked again because openSession may have failed and only been logged.
        if (CardModuleStore.getInstance().getSession() != null)
        {
            CardModuleStore.getInstance().setOutCancelListener(new CardCancelListener());
            CardModuleStore.getInstance().getSession().waitCard(new CardWaitListener());
        }

        // отправляем в обработчик купюроприемника только если создали сессию
        if (created)
        {
            // The external observer is wrapped so that money in the keeper cancels the pending
            // card operation before the observer is told.
            dispatch(environment, sumScreen, new CashKeeperObserver(externalObserver));
        }

    }

    @Override
    public final void onLeave(Environment environment, CommonSumScreen sumScreen)
    {
        // Leaving the screen dispatches again with no observer, which calls runPayment on the
        // matching cash module.
        dispatch(environment, sumScreen, null);
    }

    private void dispatch(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver)
    {
        // The currency module is used only when the service names a non-empty currency code that
        // differs from the configured cash scheme's code; otherwise the plain cash module runs,
        // and activeModule is set before runPayment in both branches.
        MenuItem menuItem = environment.getMenuItem();

        Service service =
                Session.getInstance().getPack().getService() == null ? menuItem.getService() : Session.getInstance()
                        .getPack().getService();

        // обрабатываем оплату для валютного купюроприемника
        if (service.getCurrencyCode() != null && !service.getCurrencyCode().isEmpty()
                && !CashSchemeRegistry.forConfiguredCurrency().getCurrencyCode().equals(service.getCurrencyCode()))
        {
            log.info("Dispathcher: open currency cash payment module");

            activeModule = currencyCashModule;
            currencyCashModule.runPayment(environment, sumScreen, externalObserver);
        }
        else
        {
            log.info("Dispathcher: open simple cash payment module");

            activeModule = cashModule;
            cashModule.runPayment(environment, sumScreen, externalObserver);
        }
    }

    @Override
    public final void cancel(Action2 intent)
    {
        // activeModule is set only by dispatch; without it the intent is run directly.
        if (activeModule != null)
        {
            activeModule.cancel(intent);
        }
        else if (intent != null)
        {
            intent.execute();
        }
    }

    // инициализация сессии с данными по карте
    final class CardEventListener extends CardEventHandler
    {
        public CardEventListener(AppContext app, Environment environment, Logger l)
        {
            super(app, environment, l);
        }

        /**
         * A session close or a card request calls UserAction.update and runs the callback if
         * present; every other event goes to CardEventHandler.
         */
        @Override
        public void onEvent(UserInterfaceEvent e, Runnable callback)
        {
            switch (e)
            {
                // заметить интересное событие
                case SESSION_CLOSED:
                {
                    UserAction.getInstance().update();
                    PaymentDispatcher.this.log.info("SESSION_CLOSED");
                    PaymentHelper.runIfPresent(callback);
                    return;
                }
                case CARD_REQUIRE:
                {
                    UserAction.getInstance().update();
                    PaymentDispatcher.this.log.info(">>>onCardRequire");
                    PaymentHelper.runIfPresent(callback);
                    return;
                }
                default:
                {
                    super.onEvent(e, callback);
                    return;
                }
            }
        }
        
        /**
         * Overridden with an empty body, so a session close does nothing in this listener.
         */
        @Override
        public synchronized void closeSession()
        {
        }
    }

    // получение данных оплаты по карте
    final class CardWaitListener implements CardModuleCardWaitListener
    {
        @Override
        public void onError(CardModuleError e, String description)
        {
            CardModuleStore.getInstance().closeSessionQuietly(true);
        }

        @Override
        public void onCard()
        {
            // If a cash module has already started and reports itself unavailable, the card
            // session is closed instead of starting the card payment; with no active module, the
            // card module runs.
            if (activeModule != null && !activeModule.isAvailable())
            {
                CardModuleStore.getInstance().closeSessionQuietly(true);
            }
            else
            {
                cardModule.runPayment(environment, sumScreen, null);
            }
        }

    }

    // отмена платежа
    final class CardCancelListener implements OutCancelListener
    {

        @Override
        public void onOutCancel(Action2 intent)
        {
            // The caller's intent runs first, then the current card session's operation is
            // cancelled.
            if (intent != null)
            {
                intent.execute();
            }
            CardModuleStore.getInstance().getSession().cancelOperation();
        }
    }

    // Проверка состояния купюроприемика и щавершение операции в карт-модуле
    final class CashKeeperObserver implements KeeperListener
    {
        private final KeeperListener externalObserver;

        CashKeeperObserver(KeeperListener externalObserver)
        {
            this.externalObserver = externalObserver;
        }

        @Override
        public void update(Keeper keeper, Sum s)
        {
            // A non-empty keeper sum with a card session still open cancels the card operation;
            // any failure in this check is ignored so that the external observer is still updated.
            try
            {
                if (keeper != null && !keeper.getSum().isEmpty()
                        && CardModuleStore.getInstance().getSession() != null)
                {
                    CardModuleStore.getInstance().getSession().cancelOperation();
                }

            }
            catch (Throwable t)
            {
            }
            if (externalObserver != null)
            {
                externalObserver.update(keeper, s);
            }
        }
        
        @Override
        public void notifyNoMoreNeed()
        {
            if (externalObserver != null)
            {
                externalObserver.notifyNoMoreNeed();
            }
        }
        
    }

}
