/*
 * Follows changes to the keeper during a payment. Each update stores the keeper in the session,
 * recalculates the commission split with CommissionDetector and asks it whether the amount is
 * enough. An UpdateTask queued on the AWT event thread then refreshes the sum screen. When
 * autoFinishPayment is set and the amount is enough, the task posts one more event that sends
 * "Next" to the screen listener, so the payment finishes without the user pressing a button.
 */
package ru.torteza.module.input.ntspay;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.payment.PaymentSchemas;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public final class PaymentSumListener implements KeeperListener {
    
    private CommonSumScreen screen;
    private Sum requireSum;
    private Sum requireProvSum;
    private Service service;
    private CommissionDetector detector;
    private boolean autoFinishPayment;
    private ScreenListener listener;
    private Logger logger;
    
    PaymentSumListener(final CommonSumScreen screen, final Sum requireSum,
            final Sum requireProvSum, final Service service,
            final CommissionDetector detector,
            final boolean autoFinishPayment,
            final ScreenListener listener) {
        this.screen = screen;
        this.requireSum = requireSum;
        this.requireProvSum = requireProvSum;
        this.service = service;
        this.detector = detector;
        this.autoFinishPayment = autoFinishPayment;
        this.listener = listener;
        logger = Logger.getLogger("pay");
    }
    
    @Override
    public final void update(final Keeper kp, final Sum sum) {
        // Stored before the calculation so the session always refers to the keeper behind the
        // latest screen update.
        Session.getInstance().setCurrentKeeper(kp);
        // The split and the enough check run on the thread that calls update; only the screen
        // refresh moves to the event thread, where Swing components must be updated.
        final SumResult amount = detector.calculate(kp);
        // Logging is skipped while the keeper holds no money.
        if (!kp.getSum().isEmpty()) {
            logger.info("--> Get sum : " + sum);
            logger.info("Keeper      : " + kp.getSum() + ", " + kp);
            logger.info("Amount      : " + amount);
            logger.info("Require     : " + requireSum);
            logger.info("RequireProv : " + requireProvSum);
        }
        // The task gets the values computed here, so the event thread does not compute the split
        // again.
        EventQueue.invokeLater(
                new UpdateTask(kp, amount, detector.isEnough(amount)));
    }

    @Override
    public final void notifyNoMoreNeed() {
    }
    
    /**
     * Carries one snapshot of keeper, split and can-pay flag to the event thread.
     */
    final class UpdateTask implements Runnable {
        private Keeper keeper;
        private SumResult sumResult;
        private boolean canPay;
        
        UpdateTask(final Keeper keeper, final SumResult sumResult,
                final boolean canPay) {
            this.keeper = keeper;
            this.sumResult = sumResult;
            this.canPay = canPay;
        }
        
        @Override
        public final void run() {
            // The provider sum is shown as the required amount when one is set, otherwise the full
            // required sum; the income-empty flag and the cash-scheme check, which depends on
            // whether the keeper holds cash, are passed along for the screen to use.
            screen.updateSums(keeper.getSum(), null, 
                    requireProvSum == null ? requireSum : requireProvSum, null,
                    null, sumResult, new Sum(), canPay,
                    sumResult.getIncome().isEmpty(),
                    PaymentSchemas.isCashSchemaApplicable(service,
                    !keeper.getCashSum().isEmpty()));
            if (autoFinishPayment && canPay) {
                // Posting "Next" as a separate event lets the screen update above be handled
                // first; the action gets no parameters and an empty completion callback.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onAction("Next", null, 
                                new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
                    }
                });
            }
        } 
    }
}
