/*
 * Runs a cashless payment automatically, with no cash input from the user. runPayment reads the
 * session pack and menu item and resolves the service, the commission and the sum limits, with
 * pack values taking priority. It then asks CommissionCalculator for the required sum, loads that
 * sum into a new Keeper and processes it at once as a confirmed payment. processPayment computes
 * the final SumResult, writes it into the pack's single payment or spreads it over several, and
 * then calls runPayout. The fields set in runPayment are read by processPayment, so runPayment
 * must run first.
 */
package ru.torteza.module.payment;

import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.PackPayments;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public final class CashlessAutoPaymentModule extends BasePaymentModule
{
    public CashlessAutoPaymentModule(AppContext context)
    {
        super(context);
    }

    @Override
    public final void runPayment(Environment environment, CommonSumScreen view, KeeperListener observerCallback)
    {
        // The environment is stored and the module registered as a listener before anything else,
        // because processPayment and runPayout read this state later.
        this.environment = environment;
        context.addModuleListener(this);
        final Pack pack = Session.getInstance().getPack();
        log.info("Open cashless-auto payment module");
        PackPayments.logPack("Payment pack", pack);

        menuItem = environment.getMenuItem();

        // A pack value wins over the menu item's value; for example, a pack with no commission of
        // its own falls back to the menu item's commission.
        service = pack.getService() == null ? menuItem.getService() : pack.getService();
        commission = pack.getCommission() == null ? menuItem.getCommission() : pack.getCommission();

        // The minimum and maximum payment sums come from the pack when it sets them, otherwise
        // from the service.
        Sum minPaymentSum = pack.getMinSum() != null ? pack.getMinSum() : service.getMinSum();
        maxPaymentSum = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        maxInputSum = service.getMaxInputSum();

        // When the service gives no max input sum, or an empty one, its max sum is used instead.
        // This value also serves as the divide step fallback in processPayment.
        if (maxInputSum == null || maxInputSum.isEmpty())
            maxInputSum = service.getMaxSum();

        operationSum = pack.getOperationSum();

        // A negative fixed operation sum is reported with the service id, and the user goes back
        // to the main menu without any payment being processed.
        if (operationSum != null && operationSum.getBasicSum() < 0)
        {
            ProblemNotifier
                .notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: " + operationSum);
            context.returnToMainMenu();
            return;
        }

        // A null minimum becomes an empty Sum, so the later equals and isEmpty calls on
        // changedMinPaymentSum cannot hit null.
        if (minPaymentSum == null)
            minPaymentSum = new Sum();

        log.info("min sum=" + minPaymentSum + ", max=" + maxInputSum + ", max payment sum=" + maxPaymentSum + ","
            + "max input sum=" + service.getMaxInputSum() + ", operation sum=" + operationSum);

        Sum changedMinPaymentSum = minPaymentSum;

        // A fixed operation sum below the minimum lowers the minimum to match it. For example, a
        // minimum of 100 with an operation sum of 50 gives a minimum of 50, so the required sum is
        // computed for 50.
        if (minPaymentSum != null && operationSum != null && operationSum.compareTo(minPaymentSum) < 0)
        {
            log.info("Fix min sum to=" + operationSum);
            changedMinPaymentSum = operationSum;
            minPaymentSum = changedMinPaymentSum;
        }

        // The first matching branch decides payback. With divided group commission and no
        // operation sum, the commission is computed over the pack's list of sums. Failing that, it
        // is computed over ranges from the minimum using the divide sum. Otherwise it is computed
        // on the fixed operation sum.
        Sum payback = null;
        packSums = PackPayments.getOperationSums(Session.getInstance().getPack());

        if (service.isGroupPaymentDividedCommission() && packSums != null && (operationSum == null || operationSum.isEmpty()))
            payback = CommissionCalculator.calcListCommission(
                packSums,
                commission,
                service.getCommission(),
                environment.getDateOfStartPayment(),
                "CASH",
                menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee());
        else if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null && !service.getDivideSum().isEmpty()
            && (operationSum == null || operationSum.isEmpty()))
            payback = CommissionCalculator.calcRangeCommission(
                changedMinPaymentSum,
                service.getDivideSum(),
                commission,
                service.getCommission(),
                environment.getDateOfStartPayment(),
                "CASH",
                menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee());
        else if (operationSum != null && !operationSum.isEmpty())
            payback = CommissionCalculator.calcTradeCommission(
                operationSum,
                commission,
                service.getCommission(),
                environment.getDateOfStartPayment(),
                "CASH",
                menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee());

        // Fallback for when no branch matched: if the minimum equals the maximum payment sum, the
        // amount is fixed, so the commission is computed for that single value.
        if (payback == null && changedMinPaymentSum.equals(maxPaymentSum))
            payback = CommissionCalculator.calcTradeCommission(
                changedMinPaymentSum,
                commission,
                service.getCommission(),
                environment.getDateOfStartPayment(),
                "CASH",
                menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee());

        // Last fallback, which computes for the minimum when it is non-empty. If the minimum is
        // empty too, payback stays null.
        if (payback == null && changedMinPaymentSum != null && !changedMinPaymentSum.isEmpty())
            payback = CommissionCalculator
                .calcTradeCommission(minPaymentSum, commission, service.getCommission(), environment.getDateOfStartPayment(),
                    "CASH", menuItem.isIgnoreMinMaxCommission(), pack.getProviderFee());

        if (payback != null)
            log.info("Required sum: " + payback);

        final Keeper keeper = new Keeper();
        keeper.addPayback(payback, false);

        final UserCase action = UserCase.Ok;
        final int counter = 1;

        // The payment is processed right away as confirmed, with the timeout flag set, so no user
        // choice is awaited.
        processPayment(keeper, action, true);
    }

    @Override
    public final void cancel(Action2 externAction)
    {
        requestCancel(externAction);
    }

    /**
     * Synchronized, so concurrent cancel requests run their actions one at a time. Only logging
     * and the optional action happen here; no module state changes.
     */
    private synchronized void requestCancel(Action2 action)
    {
        log.info("Cancel was requested on payment module");

        if (action != null)
            action.execute();
    }

    /**
     * Set by runPayment and read by processPayment; maxInputSum caps the input and serves as the
     * default divide step.
     */
    private Sum maxInputSum;
    private Commission commission;
    private Sum maxPaymentSum;
    private Service service;
    private MenuItem menuItem;
    private Sum operationSum;
    private List<Sum> packSums;

    private void processPayment(Keeper keeper, UserCase action, boolean timeout)
    {
        log.info("Begin process payment, action=" + action + ", timeout=" + timeout);

        // An empty keeper sum is reported as problem "#001", and the method returns before the
        // pack is touched.
        if (keeper.getSum().isEmpty())
        {
            ProblemNotifier.notifyProblem("#001");
            log.error("Double click?");
            return;
        }

        Pack pack = Session.getInstance().getPack();

        // The keeper is attached to the pack before the result is calculated, so the pack and the
        // calculation share it.
        pack.setKeeper(keeper);

        SumResult calculated;
        // With divided group commission and no operation sum, an aggregate result is built over
        // the pack sums, stepped by the divide sum or else by maxInputSum. Otherwise
        // resolvePayment settles the keeper's sum against the operation sum and maxInputSum.
        if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty()))
        {
            Sum divSum = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : maxInputSum;

            calculated = CommissionCalculator
                .calcAggregateResult(keeper.getSum(), keeper, commission, service.getMinComm(),
                    service.getCommission(), packSums, divSum, maxInputSum, null,
                    environment.getDateOfStartPayment(), "CASH", menuItem.isIgnoreMinMaxCommission(), null);
        }
        else
            calculated = CommissionCalculator.resolvePayment(
                keeper.getSum(), keeper, commission, service.getMinComm(),
                service.getCommission(), operationSum, maxInputSum, null,
                environment.getDateOfStartPayment(), "CASH", menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee(), null);

        // A single payment takes the output sum directly. For several payments,
        // PackPayments.distributeSum spreads the result over them.
        if (pack.getPayments().size() == 1)
        {
            log.info("Process single operation pack");
            Payment payment = pack.getPayments().get(0);

            if (action == UserCase.Ok)
            {
                payment.setSumOut(calculated.getOut());
                pack.setSumResult(calculated);
                pack.setCancel(false);
            }
            else
            {
                /*
                 * если платеж не состоялся, то деньги отдаем полностью, поэтому
                 * здесь пытаемся вернуть все поступившие деньги и
                 * устанавливаем сумму платежа в ноль
                 */
                calculated.setChange(calculated.getIncome());
                calculated.setCommission(new Sum());
                calculated.setOut(new Sum());
                calculated.setOutProv(new Sum());
                payment.setSumOut(new Sum());

                pack.setSumResult(calculated);
                pack.setCancel(true);
            }
        }
        else
        {
            log.info("Pack size: " + pack.getPayments().size());
            if (action == UserCase.Ok)
            {

                // The result is stored on the pack before the payments are distributed, so the
                // pack carries the totals for every payment.
                pack.setSumResult(calculated);

                PackPayments.distributeSum(pack, calculated);
                pack.setCancel(false);
            }
            else
            {
                /*
                 * если оплаты с пакета не состоялись, то деньги отдаем
                 * полностью, поэтому здесь пытаемся вернуть все поступившие
                 * деньги и устанавливаем сумму платежей в ноль
                 */
                calculated.setChange(calculated.getIncome());

                calculated.setCommission(new Sum());
                calculated.setOut(new Sum());
                calculated.setOutProv(new Sum());

                PackPayments.resetPaymentSums(pack);

                pack.setSumResult(calculated);
                pack.setCancel(true);
            }
        }
        // Payout runs after both outcomes; on cancel, the change equals the full income.
        runPayout(environment);
    }
    
    @Override
    public final String toString()
    {
        // A fixed name, used when the module is logged.
        return "CashlessAutoPaymentModule";
    }

    
    /**
     * Writes to the shared "pay" logger, which every log call in this class uses.
     */
    private Logger log = Logger.getLogger("pay");


}
