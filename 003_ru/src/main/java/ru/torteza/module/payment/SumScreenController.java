/*
 * Listens to keeper updates from the cash devices, recomputes the sums with PaymentCalculator and
 * pushes them to the sum screen on the AWT event thread. The commission shown is computed once, on
 * the first update, from a mock keeper holding only a cashback card. When autoFinishPayment is set
 * and the money covers the payment, it fires a "Next" action on the listener.
 */
package ru.torteza.module.payment;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

/**
 * Класс связи между стандартной формой экрана, управляющей суммой и купюроприемником.
 */
public final class SumScreenController implements KeeperListener {

    /**
     * Экранная форма для обработки сумм
     */
    private CommonSumScreen sumScreen;

    /**
     * Операционная сумма.<br>
     * Определяет сумму, которую необходимо оплатить в рамках данной операции
     */
    private Sum operationSum;

    /**
     * Затребованная сумма
     */
    private Sum requiredSum;

    /**
     * Комиссия по запрашиваемой сумме
     */
    private Sum commission;

    /**
     * Используемая услуга
     */
    private Service service;

    /**
     * isPartPayable selects calculateDirect; otherwise calculate is used, both for the commission
     * and for each update.
     */
    private PaymentCalculator detector;

    /**
     * Определяет, необходимо ли автоматическое завершение экрана ввода сумм, при возможности
     * выполнить полный платеж. Если true - при возможности оплатить полную сумму, экран
     * автоматически завершит работу
     */
    private boolean autoFinishPayment;

    private ScreenListener listener;

    private Logger log;

    SumScreenController(final CommonSumScreen pSumScreen, final Sum pOperationSum, final Sum pRequiredSum,
            final Service pService, final PaymentCalculator pCalculator,
            boolean pAutoFinishPayment, ScreenListener pListener) {

        sumScreen = pSumScreen;
        operationSum = pOperationSum;
        requiredSum = pRequiredSum;
        service = pService;
        detector = pCalculator;
        autoFinishPayment = pAutoFinishPayment;
        listener = pListener;
        log = Logger.getLogger("pay");
    }

    @Override
    public final void notifyNoMoreNeed() {
    }

    /**
     * @see ru.torteza.cash.callback.KeeperListener#update(ru.torteza.cash.Keeper,
     *      ru.torteza.cash.Sum)
     */
    @Override
    public final void update(Keeper pKeeper, Sum pSum) {
        // Stored in the session so cancel and edit in the payment module see the latest keeper.
        Session.getInstance().setCurrentKeeper(pKeeper);
        boolean shouldPay = detector.isPartPayable(pKeeper);

        // Computed once and not recomputed later in this class. The mock card carries requiredSum,
        // or 1000 when that is null.
        if (commission == null) {
            Keeper mockKeeper = new Keeper();
            mockKeeper.addCashBackCard(new CashBackCard(0,
                    requiredSum == null ? new Sum(1000) : requiredSum));
            commission = detector.isPartPayable(mockKeeper) ? detector.calculateDirect(mockKeeper).getCommission() : detector.calculate(mockKeeper).getCommission();
        }

        // Сумма к оплате, проверка на покрытие минимальной суммы
        final SumResult sumRes = shouldPay ? detector.calculateDirect(pKeeper) : detector.calculate(pKeeper);

        if (!pKeeper.getSum().isEmpty()) {
            log.info("--> Get sum : " + pSum);
            log.info("Keeper      : " + pKeeper.getSum() + ", " + pKeeper);
            log.info("Amount      : " + sumRes);
        }

        // Display result shows out plus commission as one figure, e.g. out 1000 and commission 50
        // show 1050; the next two sums are empty.
        final SumResult modifySumRes = new SumResult(sumRes.getCash(), sumRes.getCashLess(),
                sumRes.getOut().add(sumRes.getCommission()), new Sum(), new Sum(), sumRes.getChange(), Session.getInstance().getPack().getProviderFee(), null);

        // Payment is offered only when the out sum is enough and the keeper is not part-payable.
        final boolean canPay = detector.isOutEnough(sumRes) && !shouldPay;

        // --- Обновление экрана ---
        EventQueue.invokeLater(new UpdateSumsTask(pKeeper, modifySumRes, canPay));
    }

    /**
     * Задача на отображение текстовых данных на экране
     *
     */
    final class UpdateSumsTask implements Runnable {

        private Keeper keeper;
        private SumResult viewResult;
        private boolean canPay;

        UpdateSumsTask(final Keeper pKeeper, final SumResult pSumResult, final boolean pCanPay) {
            keeper = pKeeper;
            viewResult = pSumResult;
            canPay = pCanPay;
        }

        @Override
        public final void run() {

            sumScreen.updateSums(keeper.getSum(), operationSum, requiredSum, null, null, viewResult,
                    commission, canPay, viewResult.getIncome().isEmpty(),
                    PaymentSchemas.isCashSchemaApplicable(service, !keeper.getCashSum().isEmpty()));

            // Auto-finish posts "Next" as a separate event so updateSums completes first; its
            // release callback is a no-op.
            if (autoFinishPayment && canPay) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAction("Next", null, new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to do or call
                            }
                        });

                    }
                });
            }
        }
    }
}
