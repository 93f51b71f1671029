/*
 * Plans and runs cash payouts across all registered cash-out modules. Modules sit in one static
 * set ordered by priority. precalc walks them in that order, asks the chosen algorithm what each
 * operable module can cover from its operable boxes, and subtracts that from the sum still owed.
 * The returned Payout holds the per-module plan. makePayout dispenses it once, directly through
 * PayoutAdapter for a single module or as a CascadeOperation for several.
 */
package ru.torteza.payout;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.SumFormatter;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.payout.alg.BasePayoutCalculator;
import ru.torteza.payout.alg.PayoutCalculatorFactory;
import ru.torteza.payout.alg.Restriction;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Store;

/**
 * Фасад выдачи.
 * <p>
 * Задача: - обеспечить раздачу из нескольких устройств. - синхронизировать
 * операции между несколькими устройствами + необходимо обеспечить возможность
 * предрасчета
 */
public final class PayoutFacade {
    private static final Logger log = LoggerFactory.getLogger(PayoutFacade.class);
    /**
     * Shared by all callers and kept in priority order. Only the same module compares as equal, so
     * a module registered twice is kept once.
     */
    private static final Set<CashOutModule> DEVICES = new TreeSet<CashOutModule>(new CashOutModuleComparator());

    /**
     * Null is rejected up front because the set's comparator calls getPriority on every element it
     * compares.
     */
    public static void registerDevice(CashOutModule module) {
        if (module == null) {
            throw new IllegalArgumentException("Device is null");
        }
        log.info("Register payout device: " + module + ", priority: " + module.getPriority());
        DEVICES.add(module);
    }

    /**
     * Lookup goes through the comparator, so only the same instance that was registered is
     * removed.
     */
    public static void unregisterDevice(CashOutModule module) {
        DEVICES.remove(module);
    }

    /**
     * Example: for a request of 5000 where the first module can cover 3000, the next operable
     * module is asked for 2000; if 500 is still owed after the last module, the plan's difference
     * is 500. The remaining sum is tracked in a new Sum, while the Payout keeps the request's sum
     * as requested.
     */
    public static Payout precalc(PayoutRequest request) {
        Map<CashOutModule, DenominationSet> result = new LinkedHashMap<>();
        String currency = request.getSum().getCurrency();
        Sum sum = new Sum(request.getSum().getValue(), currency);

        // One calculator instance is reused for every module in this call.
        BasePayoutCalculator payoutCalculator = PayoutCalculatorFactory.create(request.getAlgorithm());

        for (CashOutModule device : DEVICES) {
            if (!device.isOperable()) {
                continue;
            }

            // Each module is limited by its own max dispense per operation and by what its boxes
            // can give.
            DenominationSet resultSet = payoutCalculator.calculate(
                    getAvailableDenomination(device, currency),
                    new Restriction(device.getMaxDispensePerOperation()),
                    sum.getValue()
            );

            // Modules with nothing to give are left out, so the LinkedHashMap holds only modules
            // that dispense, in priority order.
            if (!resultSet.isEmpty()) {
                result.put(device, resultSet);
                sum = sum.sub(resultSet.getTotal(currency));
            }

            // Once nothing is owed, later modules are not consulted.
            if (sum.isEmpty()) {
                break;
            }
        }
        return new PayoutImpl(request.getSum(), result);

    }

    /**
     * Sums usable counts per denomination over the module's operable boxes; for example, two boxes
     * whose subsets give 30 and 20 of the same note yield 50.
     */
    private static Map<Denomination, Integer> getAvailableDenomination(CashOutModule device, String currency) {
        Map<Denomination, Integer> available = new HashMap<>();
        Store store = device.getStore();
        for (Box box : store.getBoxes()) {
            if (box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                DenominationSet ds = box.getCountsEx().getSubSet(currency, box.getPhysicalBox().getMaxDispense());
                ds.getCounts().forEach((d, c) -> available.merge(d, c, Integer::sum));
            }
        }
        return available;
    }

    /**
     * Unlike precalc, this adds each box's getCounts in every currency, instead of the currency
     * subset that precalc takes through getCountsEx.
     */
    public static DenominationSet allAvailableDenominations() {
        DenominationSet available = new DenominationSet();
        for (CashOutModule module : DEVICES) {
            if (module.isOperable()) {
                Store store = module.getStore();
                for (Box box : store.getBoxes()) {
                    // учитываются только кассеты типов 3 и 1
                    if ((box.getBoxInfo().getType() == 3
                            || box.getBoxInfo().getType() == 1)
                            && box.getPhysicalBox() != null
                            && box.getPhysicalBox().isOperable()) {
                        available.add(box.getCounts());
                    }
                }
            }
        }
        return available;
    }

    /**
     * Holds the plan from precalc. The total across modules is computed once in the constructor,
     * and makePayout may run only once per instance.
     */
    private static class PayoutImpl implements Payout {
        private final Map<CashOutModule, DenominationSet> distributionMap;
        private final DenominationSet denominationSet;
        private final Sum requestedSum;
        private volatile boolean alreadyUse = false;

        public PayoutImpl(Sum requestedSum, Map<CashOutModule, DenominationSet> distributionMap) {
            this.requestedSum = requestedSum;
            this.distributionMap = distributionMap;
            denominationSet = calcTotalDenominationSet(distributionMap);
        }

        private static DenominationSet calcTotalDenominationSet(Map<CashOutModule, DenominationSet> distributionMap) {
            DenominationSet totalSet = new DenominationSet();
            for (DenominationSet set : distributionMap.values()) {
                totalSet.add(set);
            }
            return totalSet;
        }

        @Override
        public DenominationSet getCounts() {
            return denominationSet;
        }

        @Override
        public Sum getRequestedSum() {
            return requestedSum;
        }

        /**
         * Example: requested 5000 with a plan totalling 4500 gives a difference of 500.
         */
        @Override
        public Sum getDifference() {
            return requestedSum.sub(getPossibleSum());
        }

        @Override
        public Sum getPossibleSum() {
            return getCounts().getTotal(requestedSum.getCurrency());
        }

        @Override
        public void makePayout(PayoutListener listener) throws PayoutException {
            // An empty plan throws before the use flag is set, and a second call on a used plan
            // throws IllegalStateException.
            if (distributionMap.isEmpty()) {
                throw new PayoutException("Noting todo");
            }
            if (alreadyUse) {
                throw new IllegalStateException("Method was used");
            }
            alreadyUse = true;
            if (distributionMap.size() == 1) {
                log.info("Make simple payout");
                Map.Entry<CashOutModule, DenominationSet> entry = distributionMap.entrySet().iterator().next();
                CashOutModule disp = entry.getKey();
                log.info("Call hdw payout");
                // The confirmed sum passed on is the planned total, not the amount requested.
                disp.payout(new PayoutBySetOperation(entry.getValue(), new PayoutAdapter(requestedSum, getPossibleSum(), listener)));
                log.info("Done");
            } else {
                log.info("Make complex payout");
                Deque<CascadePayoutTask> tasks = new LinkedList<>();
                for (Map.Entry<CashOutModule, DenominationSet> entry : distributionMap.entrySet()) {
                    CashOutModule module = entry.getKey();
                    log.info("    Process " + module + "->" + entry.getValue());
                    // precalc never stores empty sets, so for its plans every entry becomes a
                    // task, in priority order.
                    if (!entry.getValue().isEmpty()) {
                        log.info("        Add");
                        tasks.add(new CascadePayoutTask(module, entry.getValue()));
                    } else {
                        log.info("        Skip");
                    }
                }

                CascadeOperation co = new CascadeOperation(requestedSum, getPossibleSum(), tasks, listener);
                co.start();
            }
        }

        @Override
        public String toString() {
            return "PayoutImpl{" +
                    "distributionMap=" + distributionMap +
                    ", denominationSet=" + denominationSet +
                    ", requestedSum=" + SumFormatter.asStr(requestedSum) +
                    '}';
        }


    }
}
