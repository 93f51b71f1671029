/*
 * Completes a card-to-card transfer whose result is already known. runPayment takes the transfer
 * result, card info and both sums out of the environment's init data. It writes fee, card and
 * masked recipient fields into the first payment of the session pack, then fills the pack's
 * keeper, sum result, payment tool and cashless data. Finally it opens the processing module,
 * either as a task on the cheque context or as the intent that the CardTransferTask listener runs
 * on closeSession.
 */
package ru.torteza.module.payment;

import ru.torteza.module.e.CardPaymentModule;
import i18n.LocalizedMessages;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.CashlessData;
import ru.torteza.service.comission.SumResult;

public final class CardTransferModule extends CardPaymentModule
{
    private final static Logger log = Logger.getLogger("pay");
    
    /**
     * Registered with CardModuleStore in runPayment, this holds the intent that opens processing
     * once the card session is closed.
     */
    private CardTransferTask cardObserver;
    
    private Sum outcomeSum;

    private Sum incomeSum;

    /**
     * Card session listener whose closeSession runs a one-shot intent, falling back to a
     * ContextAction on the module's context when none has been set.
     */
    final class CardTransferTask extends CardEventHandler
    {
        /**
         * Действие, которое необходимо выполнить при закрытии сессии.
         */
        private Action2 intent;

        public CardTransferTask(AppContext app, Environment environment, Logger l)
        {
            super(app, environment, l);
        }
        
        public final void setIntent(Action2 intent)
        {
            this.intent = intent;
        }

        /**
         * Закрыть сессию.
         */
        @Override
        public final synchronized void closeSession()
        {
            // The intent is read once and cleared after it runs, so a later close runs the
            // ContextAction fallback; the method is synchronized so two concurrent closes cannot
            // both run the same intent.
            Action2 i = intent;
            if (i == null)
            {
                i = new ContextAction(CardTransferModule.this.context);
            }
            i.execute();
            intent = null;
        }

    }

    public CardTransferModule(AppContext context)
    {
        super(context);
    }

    @Override
    protected final void runPayment(final Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver)
    {
        this.cardObserver = new CardTransferTask(context, environment, log);
        CardModuleStore.getInstance().setUserInterfaceListener(cardObserver);

        Pack pack = Session.getInstance().getPack();

        Map<String, Object> initData = environment.getInitData();

        // The entries are removed rather than read, so the init data no longer holds them after
        // this payment; the keys, including TRANSFER_RESUALT, must match the ones used to store
        // them.
        OperationTransferResult r = (OperationTransferResult) initData.remove("TRANSFER_RESUALT");
        CardInfo cardInfo = (CardInfo) initData.remove("CARD_INFO");
        this.incomeSum = (Sum) initData.remove("SUM_INCOME");
        this.outcomeSum = (Sum) initData.remove("SUM_OUTCOME");

        Payment payment = pack.getPayments().get(0);
        
        Amount fee = r.getAcquireFee();
        // The fee line is added only for a non-null, non-zero acquire fee. The currency label is
        // looked up by a key built from the currency, with the currency's alpha code as the
        // default text, or an empty default when the currency is null.
        if (fee != null && fee.getValue() != 0L)
        {
            Currency currency = fee.getCurrency();
            InputElement acquireFee =
                    new InputElement("acquireFee", LocalizedMessages.get("Module.card.deposit.fee.title",
                            environment.getLocale()),
                            SumFormatter.format(fee.getValue()) +
                            " " + 
                            LocalizedMessages.get("Module.card.currency.code." + currency, environment.getLocale(), currency == null ? "" : currency.getAlphaCode()));
            payment.getData().put("acquireFee", acquireFee);
        }

        UserAction.getInstance().update();

        context.showWait(null);

        // Reuses the pack's keeper when there is one; the income sum is added to it as payback,
        // using the keeper's own protected flag.
        Keeper keeper = new Keeper();
        if (pack.getKeeper() != null)
        {
            keeper = pack.getKeeper();
        }

        keeper.addPayback(incomeSum, keeper.isProtected());

        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(incomeSum);

        payment.setSumOut(outcomeSum);

        putCardInfo(payment.getData(), cardInfo, environment.getLocale());

        // The id1 field carries the masked recipient number from getServiceProperty; recipientPan
        // below keeps both the raw and the masked number and is given four flags.
        InputElement recipientId = new InputElement("id1", LocalizedMessages.get("Module.card.recipient",
                environment.getLocale(), "id1"), getServiceProperty(r.getPanRecipient()));
        payment.getData().put("id1", recipientId);
        
        InputElement recipientPan =
                new InputElement("recipientPan", LocalizedMessages.get("Module.card.recipient",
                        environment.getLocale(), "recipient-pan"), r.getPanRecipient(),
                        getServiceProperty(r.getPanRecipient()), 0);

        recipientPan.addFlag(1);
        recipientPan.addFlag(2);
        recipientPan.addFlag(4);
        recipientPan.addFlag(2048);
        payment.getData().put("recipientPan", recipientPan);

        // The fifth and sixth arguments are differences: with income 1000 and outcome 950 the
        // fifth is 50, and with a keeper sum of 1000 the sixth is 0.
        SumResult sumResult =
                new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), outcomeSum, outcomeSum, incomeSum
                        .sub(outcomeSum), keeper.getSum().sub(incomeSum), pack.getProviderFee(), null);

        pack.setSumResult(sumResult);

        pack.setKeeper(keeper);
        
        pack.setPaymentTool(cardInfo.isIinCard() ? 2 : 3);

        // The cardholder name falls back to "-" when missing, the point id is turned into a
        // string, and the three fields after it are empty.
        CashlessData cashlessData =
                new CashlessData(cardInfo.getPan(),
                        cardInfo.getCardholderName() == null ? "-" : cardInfo.getCardholderName(), environment.getPoint().getId()+"", "", "", "", r
                                .getRrn(), r.getAuthIdentResponse());

        pack.setCashlessData(cashlessData);

        // With card reversal enabled, processing opens through the cheque context's executor;
        // otherwise opening it is stored as cardObserver's intent and the card session is closed
        // quietly.
        if (PaymentHelper.isRevertCardEnabled())
        {
            context.getChequeContext().submit(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    environment.getProcessingModule().open(environment);
                    return null;
                }
            });
        }
        else
        {
            Action2 intent = new Action2()
            {
                @Override
                public final int getType()
                {
                    return 1;
                }

                @Override
                public void execute()
                {
                    environment.getProcessingModule().open(environment);
                }
            };

            cardObserver.setIntent(intent);

            CardModuleStore.getInstance().closeSessionQuietly(true);
        }
    }

    /**
     * Masks a card number by keeping the first six and last four digits and turning each digit
     * between them into an asterisk, so 1234567890123456 gives 123456******3456. Input that is not
     * all digits or has fewer than eleven digits yields a fixed placeholder, and null yields null.
     */
    private static String getServiceProperty(String pan)
    {
        if (pan != null)
        {
            Pattern pattern = Pattern.compile("(\\d{6})(\\d+)(\\d{4})$");
            Matcher matcher = pattern.matcher(pan);
            if (matcher.matches())
            {
                return matcher.group(1) + matcher.group(2).replaceAll(".", "*") + matcher.group(3);
            }
            return "***SECURE****";
        } else
        {
            return null;
        }
    }
}
