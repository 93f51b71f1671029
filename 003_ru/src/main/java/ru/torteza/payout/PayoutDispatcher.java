/*
 * Plans a payout across registered cash dispensers and then runs it. Devices go into one shared
 * static set ordered by priority; distribute walks them in that order, asks the chosen algorithm
 * for a note set from each working device's available counts for what is still unpaid, and stores
 * the planned sets in a session. The session's execute hands a single-device plan straight to that
 * device, or queues one task per device for a larger plan, and reports through the caller's
 * listener. A session can be executed at most once.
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
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.payout.alg.BasePayoutAlgorithm;
import ru.torteza.payout.alg.DynamicPayoutAlgorithm;
import ru.torteza.payout.alg.GeneticSolver;
import ru.torteza.payout.alg.GreedySolver;
import ru.torteza.payout.alg.Restriction;
import ru.torteza.payout.alg.SimplexSolver;
import ru.torteza.storage.cash.Box;

/**
 * Dispatch payout task to device.
 */
public final class PayoutDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(PayoutDispatcher.class);

    /**
     * Shared by all callers and ordered by ModulePriorityComparator, so distribute tries devices
     * in that order.
     */
    private static final Set<CashDispenser> devices;

    static {
        // A TreeSet treats devices the comparator ranks equal as duplicates; it ranks only the
        // same device equal, so a device registered twice is kept once.
        devices = new TreeSet<CashDispenser>(new ModulePriorityComparator());
    }

    private PayoutDispatcher() {
    }

    /**
     * Null is rejected; the priority written to the log is the device capacity.
     */
    public static void registerDevice(CashDispenser module) {
        if (module == null) throw new IllegalArgumentException("Device is null");

        logger.info(new StringBuilder("Register payout device: ").append(module)
                .append(", priority: ").append(module.getCapacity()).toString());

        devices.add(module);
    }

    private static void unregisterDevice(CashDispenser module) {
        devices.remove(module);
    }

    /**
     * The result map is insertion-ordered, so the plan keeps the order in which devices were
     * tried; s holds the amount not yet planned.
     */
    public static PayoutSession distribute(PayoutRequest request) {
        Map<CashDispenser, DenominationSet> result = new LinkedHashMap<CashDispenser, DenominationSet>();

        String currency = request.getSum().getCurrency();
        Sum s = new Sum(request.getSum().getValue(), currency);

        BasePayoutAlgorithm payoutCalculator;

        String algorithm = request.getAlgorithm();

        // Names are matched exactly; null or any unknown name falls back to the greedy solver.
        if ("greedy".equals(algorithm))
            payoutCalculator = new GreedySolver();
        else if ("dynamic".equals(algorithm))
            payoutCalculator = new DynamicPayoutAlgorithm();
        else if ("genetic".equals(algorithm))
            payoutCalculator = new GeneticSolver();
        else if ("simplex".equals(algorithm))
            payoutCalculator = new SimplexSolver();
        else
            payoutCalculator = new GreedySolver();

        // Each working device is asked only for the remainder, e.g. a request of 5000 where the
        // first device covers 3000 leaves 2000 for the next device.
        for (CashDispenser device : devices) {
            if (!device.isOk()) {
                continue;
            }

            Map<Denomination, Integer> available = collectAvailable(device, currency);

            // Every call uses a Restriction of 10 and mode 0.
            DenominationSet set = payoutCalculator.compute(available, new Restriction(10), s.getValue(), 0);

            // Devices that contribute nothing are left out, so the map holds only devices with a
            // non-empty set.
            if (!set.isEmpty()) {
                result.put(device, set);

                s = s.sub(set.getTotal(currency));
            }

            // Stops once the remainder is empty; if the devices run out first, the session holds a
            // plan worth less than the request.
            if (s.isEmpty()) {
                break;
            }
        }

        // The session keeps the original requested sum, not the remainder.
        PayoutImpl session = new PayoutImpl(request.getSum(), result);

        return session;
    }

    /**
     * Counts only boxes with an operable physical box, limited to the given currency and capped
     * by that box's max dispense.
     */
    private static Map<Denomination, Integer> collectAvailable(CashDispenser device, String currency) {
        Map<Denomination, Integer> available = new HashMap<Denomination, Integer>();

        for (Box box : device.getCashBoxes().getBoxes()) {
            if (box.getPhysicalBox() != null) {
                if (box.getPhysicalBox().isOperable()) {
                    DenominationSet subSet = box.getCountsEx().getSubSet(currency, box.getPhysicalBox().getMaxDispense());
                    for (Map.Entry<Denomination, Integer> e : subSet.getCounts().entrySet()) {
                        // Boxes holding the same denomination are added together, e.g. 20 and 15
                        // notes give 35.
                        Integer prev = available.get(e.getKey());
                        available.put(e.getKey(), prev == null ? e.getValue() : prev + e.getValue());
                    }
                }
            }
        }
        return available;
    }

    /**
     * Denominations from working devices whose boxes have type 1 or 3 and an operable physical box.
     */
    private static DenominationSet availableDenominations() {
        DenominationSet availableDenominations = new DenominationSet();
        for (CashDispenser dev : devices) {
            if (dev.isOk()) {
                for (Box box : dev.getCashBoxes().getBoxes()) {
                    if ((box.getBoxInfo().getType() == 3 || box.getBoxInfo().getType() == 1)
                            && box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                        // Unlike collectAvailable, whole box counts are added with no currency
                        // filter and no max-dispense cap.
                        availableDenominations.add(box.getCounts());
                    }
                }
            }
        }
        return availableDenominations;
    }

    static final class PayoutImpl implements PayoutSession {
        private final Map<CashDispenser, DenominationSet> distribution;

        private final DenominationSet total;

        private final Sum requestedSum;

        /**
         * Volatile, so a call on another thread sees that the session was already executed.
         */
        private volatile boolean used = false;

        public PayoutImpl(Sum requestedSum, Map<CashDispenser, DenominationSet> distributionMap) {
            this.requestedSum = requestedSum;
            this.distribution = distributionMap;
            // The total is computed once, at construction.
            this.total = sumOf(distributionMap);
        }

        private static DenominationSet sumOf(Map<CashDispenser, DenominationSet> distributionMap) {
            DenominationSet totalSet = new DenominationSet();

            for (DenominationSet set : distributionMap.values()) {
                totalSet.add(set);
            }

            return totalSet;
        }

        @Override
        public final DenominationSet getDenominationTotals() {
            return this.total;
        }

        @Override
        public final Sum getRequested() {
            return this.requestedSum;
        }

        /**
         * Reports the planned total, the same value as getConfirmed.
         */
        @Override
        public final Sum getDispensedSum() {
            return this.getConfirmed();
        }

        /**
         * Totals the planned notes in the requested currency.
         */
        @Override
        public final Sum getConfirmed() {
            return total.getTotal(requestedSum.getCurrency());
        }

        @Override
        public final void execute(final PayoutListener listener) throws PayoutException {
            // An empty plan fails with PayoutException before the used flag is checked or set.
            if (distribution.isEmpty()) throw new PayoutException("Noting todo");
            if (used) throw new IllegalStateException("Method was used");
            // The flag is set before any device work, so the session is consumed even if
            // dispatching then fails.
            used = true;

            // A single device gets a PayoutBySetOperation added as a listener, carrying the
            // requested sum, the planned total and the caller's listener in a ResultCallback.
            if (distribution.size() == 1) {
                logger.info("Make simple payout");
                Map.Entry<CashDispenser, DenominationSet> entry = distribution.entrySet().iterator().next();

                CashDispenser disp = entry.getKey();
                logger.info("Call hdw payout");
                disp.addListener(new PayoutBySetOperation(entry.getValue(), new ResultCallback(requestedSum,
                        getConfirmed(),
                        listener)));

                logger.info("Done");
            } else {
                logger.info("Make complex payout");
                // Tasks keep the plan's device order; devices with an empty set get no task.
                Deque<PayoutTask> tasks = new LinkedList<PayoutTask>();

                for (Map.Entry<CashDispenser, DenominationSet> entry : distribution.entrySet()) {
                    CashDispenser module = entry.getKey();
                    logger.info(new StringBuilder("    Process ").append(module).append("->").append(entry.getValue())
                            .toString());
                    if (!entry.getValue().isEmpty()) {
                        logger.info("        Add");
                        tasks.add(new PayoutTask(module, entry.getValue()));
                    } else {
                        logger.info("        Skip");
                    }
                }

                // PayoutProcess receives the task queue and the same sums as the single-device
                // path.
                new PayoutProcess(requestedSum, getConfirmed(), tasks, listener)
                        .start();
            }
        }

        @Override
        public final String toString() {
            // A null requested sum prints as a dash instead of a formatted amount.
            return new StringBuilder("PayoutImpl{")
                    .append("distributionMap=").append(distribution)
                    .append(", denominationSet=").append(total)
                    .append(", requestedSum=").append(requestedSum == null ? "-"
                            : MoneyFormatter.formatAmount(requestedSum.getValue(), requestedSum.getCurrency(), null))
                    .append('}').toString();
        }
    }
}
