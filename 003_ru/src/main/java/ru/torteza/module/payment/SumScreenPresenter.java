/*
 * Keeps a sum screen in step with the money being accepted. Each keeper update goes through the
 * PaymentCalculator to produce a SumResult and sets whether the cash manager should stop taking
 * bills. It then posts a ScreenUpdateTask to the AWT event queue, which refreshes the screen's
 * sums and flags. When auto-finish is on and payment is possible, that task also posts a Next
 * action to the screen listener. The displayed commission is worked out once, on the first update.
 */
package ru.torteza.module.payment;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LogChannels;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public final class SumScreenPresenter implements KeeperListener
{
    private final static Logger log = LogChannels.payLogger;

    private final CommonSumScreen sumScreen;

    private Sum minLimit;

    private Sum maxLimit;

    private final Service service;

    private final PaymentCalculator detector;

    private final boolean autoFinishPayment;

    private final ScreenListener listener;

    private final AppContext context;
    
    private final Locale locale;
    
    /**
     * When true, the screen is told a return is allowed even if the sum result shows a non-empty
     * income.
     */
    private final boolean allowReturn;

    private Sum requiredSum;
    /**
     * Computed lazily in update and never recomputed, so a later setRequiredSum does not change
     * the commission shown.
     */
    private Sum commission;

    public SumScreenPresenter(AppContext con, Locale locale, CommonSumScreen css, Sum requireSum, Sum minLimit,
            Sum maxLimit, Service service, PaymentCalculator detector, boolean autoFinishPayment, ScreenListener listener,boolean allowReturn)
    {
        super();
        this.context = con;
        this.locale = locale;
        this.sumScreen = css;
        this.requiredSum = requireSum;
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
        this.service = service;
        this.detector = detector;
        this.autoFinishPayment = autoFinishPayment;
        this.listener = listener;
        this.allowReturn = allowReturn;
    }

    /**
     * Применяет лимиты на сумму и обновляет экран.
     *     
     * @param keeper текущее состояние приема денег
     * @param max максимальный лимит на сумму
     * @param min минимальный лимит на сумму
     * @param requireSum новая требуемая сумма, если задана
     */
    private void applyLimits(Keeper keeper, Sum max, Sum min, Sum requireSum)
    {
        if (requireSum != null)
        {
            this.requiredSum = requireSum;
        }
        
        // The limits are set on the calculator before the result is computed, so the new min and
        // max are the ones applied; part-payable keepers use calculateDirect and the others use
        // calculate.
        detector.setMax(max);
        detector.setMin(min);
        
        this.minLimit = min;

        SumResult sr = detector.isPartPayable(keeper) ? detector.calculateDirect(keeper) : detector.calculate(keeper);

        boolean p = detector.isOutEnough(sr);

        // Unlike update, the pay flag here is isOutEnough alone, without excluding part-payable
        // keepers.
        EventQueue.invokeLater(new ScreenUpdateTask(keeper, sr, p));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(Keeper keeper, Sum sum)
    {
        Session session = Session.getInstance();
        
        session.setCurrentKeeper(keeper);

        boolean p = detector.isPartPayable(keeper);

        // The commission is measured on a probe keeper holding one cashback card for requiredSum,
        // or for a Sum of 1000 when none is set, using the same direct-or-group choice as the real
        // result below.
        if (commission == null)
        {
            Keeper keeperNew = new Keeper();
            keeperNew.addCashBackCard(new CashBackCard(0, requiredSum == null ? new Sum(1000) : requiredSum));
            commission =
                    (detector.isPartPayable(keeperNew) ? detector.calculateDirect(keeperNew)
                            : detector.calculateGroup(keeperNew)).getCommission();
        }

        SumResult sr = p ? detector.calculateDirect(keeper) : detector.calculateGroup(keeper);

        if (!keeper.getSum().isEmpty())
        {
            log.info("--> Get sum : " + sum);
            log.info("Keeper      : " + keeper.getSum() + ", " + keeper);
            log.info("Amount      : " + sr);
        }

        // The cash manager's not-take-bills flag follows the result compared against the service's
        // not-take-money amount.
        CashManager.getInstance().setNotTakeBills(
                detector.isOutEnoughWithUse(sr, service.getNotTakeMoneyReachesAmount()));
        boolean isOutEnough = detector.isOutEnough(sr);
        // Part-payable keepers never enable paying from here: with p true, the flag passed is
        // false whatever isOutEnough says.
        EventQueue.invokeLater(new ScreenUpdateTask(keeper, sr, isOutEnough && !p));
    }

    /**
     * Сообщает, что вносить деньги больше не нужно.
     */
    @Override
    public final void notifyNoMoreNeed()
    {
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                AbstractComponentFactory f = ComponentFactory.getInstance();
                DialogScreen d = f.createDialog(DialogType.Info,
                        LocalizedMessages.get("Provider.payment.keeper.no-need-more", locale),
                        20, 
                        DC.cases(4, locale), UserCase.Ok);

                d.show(context.getShell());
            }            
        });
    }

    final class ScreenUpdateTask implements Runnable
    {
        private final Keeper keeper;
        private final SumResult sumResult;
        private final boolean canPay;

        public ScreenUpdateTask(Keeper keeper, SumResult sr, boolean canPay)
        {
            super();
            this.keeper = keeper;
            this.sumResult = sr;
            this.canPay = canPay;
        }

        @Override
        public final void run()
        {
            // The SMS sum is added to the required sum; it stays an empty Sum when the calculator
            // has none.
            Sum addReqSumm = new Sum();
            if (detector.getSmsSum() != null)
            {
                addReqSumm = detector.getSmsSum();
            }

            Sum maxDiffSum = detector.getMaxDiffSum();
            // A non-empty max difference sum, plus the SMS sum, replaces the required sum, and the
            // operation sum is shown as empty; otherwise the calculator's operation sum and
            // combineRequiredSum are used.
            if (maxDiffSum != null && !maxDiffSum.isEmpty())
            {
                sumScreen.updateSums(keeper.getSum(),
                      new Sum(),
                      maxDiffSum.add(addReqSumm),
                      minLimit,
                      maxLimit,
                      sumResult,
                      commission,
                      canPay,
                      sumResult.getIncome().isEmpty() || allowReturn,
                      PaymentSchemas.isCashSchemaApplicable(service, keeper != null && !keeper.getCashSum().isEmpty()));
            }
            else
            {
                // In both branches the return flag is true when income is empty or allowReturn is
                // set, and the cash flag comes from PaymentSchemas, given whether the keeper holds
                // cash.
                sumScreen.updateSums(keeper.getSum(),
                      detector.getOperationSum(),
                      combineRequiredSum(addReqSumm),
                      minLimit,
                      maxLimit,
                      sumResult,
                      commission,
                      canPay,
                      sumResult.getIncome().isEmpty() || allowReturn,
                      PaymentSchemas.isCashSchemaApplicable(service, keeper != null && !keeper.getCashSum().isEmpty()));
            }

            // Auto-finish posts a separate task, so the Next action runs after this screen update
            // has finished; the callback it passes is empty.
            if (autoFinishPayment && canPay)
            {
                EventQueue.invokeLater(new Runnable()
                {

                    @Override
                    public final void run()
                    {
                        listener.onAction("Next", null, new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                            }
                        });

                    }
                });
            }
        }

        /**
         * A required sum of 500 with an SMS sum of 20 gives 520; with no required sum, a non-empty
         * SMS sum alone is returned, and an empty one gives null.
         */
        private Sum combineRequiredSum(Sum addReqSumm)
        {
            return requiredSum != null ? requiredSum.add(addReqSumm) : (!addReqSumm.isEmpty() ? addReqSumm : null);
        }

    }

    public final void setRequiredSum(Sum requireSum)
    {
        this.requiredSum = requireSum;
    }

}
