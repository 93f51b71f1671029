/*
 * Turns commission settings into short HTML fragments for payment screens, and picks which
 * commission applies to a service before rendering it. The selecting entry points
 * (processCommission, processSrcList, processWithFeeSum, process with a service) start from the
 * given commission or a white-listed personal one. They then compare the fee it would charge on
 * the current amount with the fees of the service's min and max commissions, and pass the winner
 * to a rendering overload. Rendering builds tables of steps, fixed-plus-percent rates, min/max
 * bounds and per-banknote or per-coin fees. Instance methods share the singleton's locale and
 * three bundles, so the bundle setters must be called before any text is looked up.
 */
package ru.torteza.app;

import i18n.LocalizedMessages;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.FeeSum;

/**
 * Builds HTML fragments that describe a service's commission: rates, bounds, step tables and
 * per-banknote or per-coin fees. Instance methods take their text from three resource bundles; the
 * static methods use LocalizedMessages instead.
 */
public class CommissionRender {


    /**
     * Single shared renderer, created lazily by getInstance; every caller sees the same bundles
     * and locale.
     */
    protected static CommissionRender instance = null;
    /**
     * Holds the locale from the last setLocale call, made by the process overloads; here it is
     * read only to build getString's fallback text.
     */
    protected Locale locale;
    /**
     * First bundle searched by getString; bundle and then jarBundle are tried only when a lookup
     * here fails.
     */
    protected ResourceBundle styleBundle;
    protected ResourceBundle bundle;
    protected ResourceBundle jarBundle;
    private final Logger log = Logger.getLogger("gui");

    /**
     * Synchronized, so two first calls at the same moment cannot each create a renderer.
     */
    public synchronized static CommissionRender getInstance() {
        if (instance == null) {
            instance = new CommissionRender();
        }
        return instance;
    }

    public void setStyleBundle(ResourceBundle bundle) {
        this.styleBundle = bundle;
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public void setJarBundle(ResourceBundle bundle) {
        this.jarBundle = bundle;
    }

    public void setLocale(Locale nLocale) {
        locale = nLocale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Tries styleBundle, then bundle, then jarBundle, moving on whenever a lookup throws,
     * including when that bundle was never set. If all three fail, the problem goes to
     * ProblemNotifier and the text "id,locale" is returned, for example
     * "Screen.std.sum.nocomm,ru_RU". A missing key therefore shows up on screen instead of
     * aborting the page.
     */
    public String getString(String id) {
        try {
            return styleBundle.getString(id);
        } catch (Throwable ex) {
            try {
                return bundle.getString(id);
            } catch (Throwable e) {
                try {
                    return jarBundle.getString(id);
                } catch (Throwable t) {
                    ProblemNotifier.notifyProblemOnce("No Message: " + id + "," + locale);
                    return id + "," + locale;
                }
            }
        }
    }

    /**
     * Combines a fixed sum and a percentage: an empty sum gives only the percent, a zero percent
     * gives only the sum, otherwise "sum + percent%". An empty sum with percent 1.5 gives "1.5%",
     * and with percent 0 gives null. Callers treat null as "no commission" and substitute their
     * own text.
     */
    private String sumDescription(Sum sum, double percent) {
        String res = "";
        if (sum.isEmpty()) {
            res = format(percent) + "%";
        } else {
            // Exact comparison with zero: a tiny nonzero percent such as 0.001 is still appended
            // and prints as "sum + 0%".
            if (Double.compare(percent, 0d) == 0) {
                res = sum.toString();
            } else {
                res = sum.toString() + " + " + format(percent) + "%";
            }
        }
        // Also catches an empty sum with a percent that rounds to "0", such as 0.004, so both
        // count as no commission.
        if ("0%".equals(res)) {
            res = null;
        }
        return res;
    }

    /**
     * The fee amount becomes the fixed part and the fee percent the rate, using the same rules as
     * sumDescription.
     */
    public String getFeeSumDescription(FeeSum fs) {
        return sumDescription(new Sum(fs.getFee()), fs.getFeePercent());
    }

    public String getStepDescription(CommissionStep step) {
        return sumDescription(step.getFixedValue(), step.getPercentValue());
    }

    /**
     * Lists the non-empty min and max commission amounts, each labelled from the bundles and ended
     * with "<br>". It returns an empty string for a null commission or when neither bound is set,
     * and callers test that with isEmpty.
     */
    public String getBounds(Commission commission) {
        if (commission == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if ((commission.getMin() != null) && !commission.getMin().isEmpty()) {
            sb.append(getString("Screen.std.sum.mincomm")).append(": ").append(commission.getMin().toString()).append("<br>");
        }
        if ((commission.getMax() != null) && !commission.getMax().isEmpty()) {
            sb.append(getString("Screen.std.sum.maxcomm")).append(": ").append(commission.getMax().toString()).append("<br>");
        }
        return sb.toString();
    }

    /**
     * Keeps at most two and at least zero fraction digits, with no grouping. 1234.5 gives
     * "1234.5", 3.0 gives "3", and 0.125 gives "0.12" under DecimalFormat's default half-even
     * rounding. The separator is forced to a dot, so it does not follow the default locale.
     */
    public String formatSum(double sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum);
    }

    /**
     * Returns the first step, in the set's sort order, that CommissionCalculator enables for the
     * payment date and source. It returns null when no step qualifies or the set is empty.
     */
    public static CommissionStep firstEnableStep(SortedSet<CommissionStep> steps, Date startPay, String paymentSource) {
        for (CommissionStep step : steps) {
            if (!CommissionCalculator.isStepEnable(step, startPay, paymentSource)) {
                continue;
            }
            return step;
        }
        return null;
    }

    /**
     * Chooses the commission the same way processCommission does, but compares fees without a
     * payment date or source, then hands the choice to the four-argument overload.
     */
    public JPanel processComissionPanel(Commission commission, Service service, Map<String, Object> screenData, Locale locale, int paymentTool) {
        log.info("CommissionRender.processComissionPanel");
        if (commission == null) {
            return new JPanel();
        }
        Sum compareSum = getSumpurchaseORKeeperSum(screenData);
        // With no amount on the screen, fees are compared as if 1000 were paid, so step or percent
        // commissions may be chosen differently than for the real amount.
        if (compareSum == null) {
            compareSum = new Sum(1000);
        }
        Commission minCommission = service.getMinComm();
        Commission maxCommission = service.getCommission();
        // A white-listed personal number entered on the screen replaces the passed commission as
        // the starting point.
        Commission currentCommission = getPersonalCommission(service, screenData);
        if (currentCommission == null) {
            currentCommission = commission;
        }

        // When the min and max commissions are the same record (same id), that record is used
        // directly and no fees are compared.
        if ((minCommission != null) && (maxCommission != null) && (maxCommission.getId() == minCommission.getId())) {
            return processComissionPanel(maxCommission, null, locale, paymentTool);
        } else {
            if (minCommission != null) {
                Sum minCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, minCommission, null, null, null, null, null);
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, null, null);
                // Raises to the minimum. For example, at an amount of 1000, if current charges 10
                // and min charges 15, min becomes current.
                if (minCom.compareTo(com) > 0) {
                    currentCommission = minCommission;
                }
            }
            if (maxCommission != null) {
                Sum maxCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, maxCommission, null, null, null, null, null);
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, null, null);
                // Caps at the maximum, after the min step. In the example above, a max charging 12
                // is below 15, so max wins.
                if (maxCom.compareTo(com) < 0) {
                    currentCommission = maxCommission;
                }
            }
            return processComissionPanel(currentCommission, null, locale, paymentTool);
        }
    }

    public JPanel processComissionPanel(Commission commission, Commission serviceCommission, Locale locale, int paymentTool) {
        return new JPanel();
    }

    /**
     * Scans the service's personal numbers against every InputElement value on the screen; an
     * exact string match with a number of type White yields that number's commission. It returns
     * null when there are no personal numbers, no screen data or no match. It also returns null
     * when the reference lookup throws, which is only logged.
     */
    private Commission getPersonalCommission(Service service, Map<String, Object> screenData) {
        Commission currentCommission = null;
        try {
            PersonalNumber[] personalNumbers = ReferenceManager.getInstance().getPersonalNumbers(service);
            if ((screenData != null) && (personalNumbers != null) && (personalNumbers.length > 0)) {
                for (PersonalNumber pn : personalNumbers) {
                    for (String key : screenData.keySet()) {
                        Object obj = screenData.get(key);
                        if (!(obj instanceof InputElement)) {
                            continue;
                        }
                        InputElement value = (InputElement) obj;
                        if ((value.getValue() != null) && value.getValue().equals(pn.getNumber())) {
                            if (pn.getType() == PersonalNumberType.White) {
                                currentCommission = pn.getCommission();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return currentCommission;
    }

    /**
     * Reads the payment amount from the screen entry "#sum". A TransactionSum is scaled by its
     * fraction digits, so 12345 with 2 digits gives 123.45. An InputElement is parsed only if it
     * is digits with an optional dot and up to two decimals: "100.5" passes, while "1,5" or "-3"
     * leave the result null. The caller then falls back to 1000.
     */
    private Sum getSumpurchaseORKeeperSum(Map<String, Object> screenData) {
        Sum compareSum = null;
        if (screenData != null) {
            Object obj = screenData.get("#sum");
            if (obj != null) {
                if (obj instanceof TransactionSum) {
                    TransactionSum ts = (TransactionSum) obj;
                    compareSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
                } else if (obj instanceof InputElement) {
                    InputElement sumIE = (InputElement) obj;
                    if (sumIE.getValue() != null && sumIE.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                        compareSum = new Sum(Double.parseDouble(sumIE.getValue()));
                    }
                }
            } else {
                // "keeper-sum" is consulted only when "#sum" is absent altogether, not when it is
                // present but unreadable.
                Object keeperSum = screenData.get("keeper-sum");
                if (keeperSum instanceof Sum) {
                    return (Sum) keeperSum;
                }
            }
        }
        return compareSum;
    }

    /**
     * Decides which commission applies to a payment. The given commission is returned untouched
     * when it is null, when ignoreMinMaxCommission is set, or when there is no service; on that
     * path no personal commission is looked up. Otherwise the start is the personal commission or
     * the given one, and it is clamped between the service's min and max commissions by the fee
     * each charges on the compared amount, for the given date and source.
     */
    public Commission processCommission(Commission commission, Service service, Map<String, Object> screenData, Locale locale, boolean ignoreMinMaxCommission, Date startPay, Integer sum, String ps) {
        log.info("CommissionRender.processCommission");
        if ((commission == null) || (ignoreMinMaxCommission) || (service == null)) {
            return commission;
        }
        // An explicit sum argument takes precedence over whatever the screen holds.
        Sum compareSum = sum != null ? new Sum(sum) : getSumpurchaseORKeeperSum(screenData);
        if (compareSum == null) {
            compareSum = new Sum(1000);
        }
        Commission minCommission = service.getMinComm();
        Commission maxCommission = service.getCommission();
        Commission currentCommission = getPersonalCommission(service, screenData);
        if (currentCommission == null) {
            currentCommission = commission;
        }

        if ((minCommission != null) && (maxCommission != null) && (maxCommission.getId() == minCommission.getId())) {
            // Same record as both bounds: returned without comparing fees and regardless of the
            // personal commission.
            return maxCommission;
        } else {
            if (minCommission != null) {
                Sum minCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, minCommission, null, null, null, startPay, ps);
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, startPay, ps);
                // Strictly greater, so on a tie the current commission is kept.
                if (minCom.compareTo(com) > 0) {
                    currentCommission = minCommission;
                }
            }
            if (maxCommission != null) {
                Sum maxCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, maxCommission, null, null, null, startPay, ps);
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, startPay, ps);
                // Checked after the min step, so when both bounds apply the max commission is the
                // result.
                if (maxCom.compareTo(com) < 0) {
                    currentCommission = maxCommission;
                }
            }
            return currentCommission;
        }
    }

    /**
     * Selects the commission with processCommission and renders it for a single payment source.
     * The service commission slot is passed as null, so the stepless service commission shortcut
     * in the rendering overload never applies on this path.
     */
    public String process(Commission commission, Service service, Map<String, Object> data, Locale locale, boolean ignoreMinMaxCommission, Date startPay, Integer sum, String ps) {
        if (commission == null) {
            return "";
        }
        Commission currentCom = processCommission(commission, service, data, locale, ignoreMinMaxCommission, startPay, sum, ps);
        return process(currentCom, null, locale, startPay, ps);
    }

    /**
     * Renders one commission for one payment source, with null meaning "CASH" for step filtering.
     * A given service commission without steps is shown alone as a flat rate. Otherwise the
     * enabled steps form a two-column table of starting amount and rate, followed by bounds.
     * Without enabled steps, a single bold line shows the base rate and bounds, or the
     * no-commission text. Unit fees are appended in both cases.
     */
    public String process(Commission commission, Commission serviceCommission, Locale locale, Date startPay, String src) {
        log.info("CommissionRender.process(parser)");
        if (commission == null) {
            return "";
        }

        // Stored on the shared instance, so it also changes getString's fallback text for later
        // calls.
        setLocale(locale);
        // Null only when the commission has no step set. An empty set means steps exist but none
        // is enabled for this date and source; both cases fall through to the flat-rate branch.
        TreeSet<CommissionStep> steps = loadSteps(commission, startPay, src);

        String serviceCommissionStr = processServiceCommission(serviceCommission, commission, false, getString("Screen.std.sum.commval") + ": {0}");
        if (serviceCommissionStr != null) {
            return serviceCommissionStr;
        }

        StringBuilder sb = new StringBuilder();
        // A step at amount zero that carries the commission's own base percent and fixed value; it
        // stands for amounts below the first real step.
        CommissionStep firstStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
        if ((steps != null) && !steps.isEmpty()) {
            sb.append("<table border=0 cellspacing=0 cellpadding=0><tr><th>").append(getString("Screen.std.sum.income2")).append("&nbsp;&nbsp;</th><th>").append(getString("Screen.std.sum.commission2")).append("</th></tr>");

            // loadSteps already kept only steps enabled for the same date and source, so this is
            // the first element of the set.
            CommissionStep firstEnableStep = firstEnableStep(steps, startPay, src != null ? src : "CASH");
            String res = "";

            // The base-rate row is added only when the first enabled step starts above zero. For
            // example, steps starting at 500 and 1000 produce rows for 0, 500 and 1000; a step
            // already starting at zero covers that range itself.
            if ((firstEnableStep != null) && !firstEnableStep.getSum().isEmpty()) {
                res = getStepDescription(firstStep);
                // A null description, meaning a zero rate, shows the "voidcomm" text in the rate
                // column.
                sb.append("<tr><td>").append(getString("Screen.std.sum.from")).append(" ").append(firstStep.getSum()).append("</td><td>").append(res != null ? res : getString("Screen.std.sum.voidcomm")).append("</td></tr>");
            }

            for (CommissionStep step : steps) {
                res = getStepDescription(step);
                sb.append("<tr><td>").append(getString("Screen.std.sum.from")).append(" ").append(step.getSum()).append("</td><td>").append(res != null ? res : getString("Screen.std.sum.voidcomm")).append("</td></tr>");
            }
            sb.append("</table><br/>");
            sb.append(getBounds(commission));
        } else {
            String res = getStepDescription(firstStep);
            String bounds = getBounds(commission);
            // A zero rate with no bounds means nothing is charged. A zero rate that has a min or
            // max still prints "0%" followed by the bounds.
            if ((res == null) && bounds.isEmpty()) {
                sb.append("<b>").append(getString("Screen.std.sum.nocomm"));
            } else {
                sb.append("<b>").append(getString("Screen.std.sum.commval")).append(": ").append(res == null ? "0%" : res);
                sb.append("<br/>").append(getBounds(commission));
            }
        }
        sb.append(processUnitsCommission(commission.getUnits()));
        return sb.toString();
    }

    /**
     * Renders per-banknote and per-coin fees as one table; an empty string comes back for null or
     * empty units. Only units with a positive fixed value and a known cash unit appear. Banknote
     * fees are shown as amounts, and coin fees as a percentage of the coin's nominal. Both maps
     * are keyed by nominal, so rows come out in ascending nominal order, and a later unit with the
     * same nominal replaces the earlier one.
     */
    public String processUnitsCommission(Set<CommissionUnit> units) {
        StringBuilder sb = new StringBuilder();
        if ((units != null) && !units.isEmpty()) {

            sb.append("<table border=0 cellspacing=0 cellpadding=0>");
            boolean first = true;
            Map<Integer, CashUnit> unitsList = loadUnitList();
            TreeMap<Sum, Sum> coins = new TreeMap<>();
            TreeMap<Sum, Sum> notes = new TreeMap<>();
            Sum prev = null;
            // Stays true while every coin percentage equals the first one seen; it decides whether
            // the coin list collapses into a single line.
            boolean same = true;
            for (CommissionUnit unit : units) {
                if (unit.getFixedValue().getSum() > 0) {
                    CashUnit cu = unitsList.get(unit.getCashUnit());
                    // cash unit type 4 is a coin, type 3 is a banknote
                    if ((cu != null) && (cu.getType() == 4)) {
                        // For example, a fee of 0.5 on a coin of nominal 10 gives 5.
                        Sum percent = calculatePercent(cu.getNominal(), unit.getFixedValue());
                        coins.put(cu.getNominal(), percent);
                        if (first) {
                            prev = percent;
                            first = false;
                        }
                        // Each percentage is compared with the previous one, so any change along
                        // the way clears same for good.
                        if (prev.compareTo(percent) != 0) {
                            same = false;
                        }
                        prev = percent;
                    } else if ((cu != null) && (cu.getType() == 3)) {
                        notes.put(cu.getNominal(), unit.getFixedValue());
                    }
                }
            }
            first = true;
            for (Sum nominal : notes.keySet()) {
                if (first) {
                    sb.append("<tr><th>").append(getString("Screen.std.sum.notecomm")).append("</th></tr>");
                    first = false;
                }
                sb.append("<tr><td>").append(nominal).append(" ").
                        append("</td><td>").append(notes.get(nominal)).append("</td></tr>");
            }
            // With at least two coins sharing one percentage, a single header row states it, taken
            // from the smallest nominal. A lone coin is always listed as its own row.
            if (same && (coins.size() > 1)) {
                sb.append("<tr><th>")
                        .append(getString("Screen.std.sum.coincomm.same")).append(coins.get(coins.firstKey()).getSum()).append("%")
                        .append("</th></tr>");
            } else {
                first = true;
                for (Sum nominal : coins.keySet()) {
                    if (first) {
                        sb.append("<tr><th>").append(getString("Screen.std.sum.coincomm")).append("</th></tr>");
                        first = false;
                    }
                    sb.append("<tr><td>").append(nominal).append(" ").
                            append("</td><td>").append(coins.get(nominal).getSum()).append("%").append("</td></tr>");
                }
            }
            sb.append("</table><br/>");
        }
        return sb.toString();
    }

    /**
     * Divides the fixed fee by the nominal's amount and multiplies by 100, giving the fee as a
     * percent of the coin.
     */
    private Sum calculatePercent(Sum nominal, Sum fixedValue) {
        return fixedValue.div(nominal.getSum()).mul(100);
    }

    /**
     * Selects like processCommission but across a list of payment sources, then renders the result
     * with the list overload of process. Unlike processCommission, the ignore flag here still
     * applies the personal commission. Min replaces the current commission only if it charges at
     * least as much for every source. Max then replaces it only if it charges no more for every
     * source.
     */
    public String processSrcList(Commission commission, Service service, Map<String, Object> screenData, Locale locale, boolean ignoreMinMaxCommission, Date startPay, Integer sum, List<String> src) {
        log.info("CommissionRender.processSrcList");
        if (commission == null) {
            return "";
        }
        Sum compareSum = sum != null ? new Sum(sum) : getSumpurchaseORKeeperSum(screenData);
        if (compareSum == null) {
            compareSum = new Sum(1000);
        }
        Commission minCommission = service.getMinComm();
        Commission maxCommission = service.getCommission();
        Commission currentCommission = getPersonalCommission(service, screenData);
        if (currentCommission == null) {
            currentCommission = commission;
        }
        if (ignoreMinMaxCommission) {
            return process(currentCommission, null, locale, startPay, src);
        }

        if ((minCommission != null) && (maxCommission != null) && (maxCommission.getId() == minCommission.getId())) {
            return process(maxCommission, null, locale, startPay, src);
        } else {
            if (minCommission != null) {
                Sum minCom;
                Sum com;
                // A single source where the bound loses keeps the current commission. With an
                // empty source list the loop never runs, so the flag stays true and the bound is
                // taken.
                boolean flag = true;
                for (String paymentSource : src) {
                    minCom = CommissionCalculator.calculateCommissionSum(
                            compareSum, null, minCommission, null, null, null, startPay, paymentSource);
                    com = CommissionCalculator.calculateCommissionSum(
                            compareSum, null, currentCommission, null, null, null, startPay, paymentSource);
                    // For example, if min charges 15 for one source and 8 for another while
                    // current charges 10, the second source clears the flag.
                    if (minCom.compareTo(com) < 0) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    currentCommission = minCommission;
                }
            }
            if (maxCommission != null) {
                Sum maxCom;
                Sum com;
                boolean flag = true;
                for (String paymentSource : src) {
                    maxCom = CommissionCalculator.calculateCommissionSum(
                            compareSum, null, maxCommission, null, null, null, startPay, paymentSource);
                    com = CommissionCalculator.calculateCommissionSum(
                            compareSum, null, currentCommission, null, null, null, startPay, paymentSource);
                    if (maxCom.compareTo(com) > 0) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    currentCommission = maxCommission;
                }
            }
            return process(currentCommission, null, locale, startPay, src);
        }
    }

    /**
     * Maps cash unit id to unit for every coin and banknote unit. Banknote units are put last, so
     * an id present in both lists keeps the banknote entry.
     */
    private Map<Integer, CashUnit> loadUnitList() {
        Map<Integer, CashUnit> unitsList = new HashMap<>();
        for (CashUnit cu : CashFactory.getDefaultInstance().getCoinUnits()) {
            unitsList.put(cu.getId(), cu);
        }
        for (CashUnit cu : CashFactory.getDefaultInstance().getCashUnits()) {
            unitsList.put(cu.getId(), cu);
        }
        return unitsList;
    }

    /**
     * Returns a new sorted set of the steps that CommissionCalculator enables for the date and the
     * source ("CASH" when null). It returns null when the commission has no step set. Steps that
     * compare equal under CommissionStep's ordering collapse into one. Callers may add to the new
     * set without changing the commission's own set.
     */
    private TreeSet<CommissionStep> loadSteps(Commission commission, Date startPay, String src) {
        if (commission.getSteps() == null) {
            return null;
        }
        TreeSet<CommissionStep> steps = new TreeSet<>();
        for (CommissionStep step : commission.getSteps()) {
            if (CommissionCalculator.isStepEnable(step, startPay, src == null ? "CASH" : src)) {
                steps.add(step);
            }
        }
        return steps;
    }

    /**
     * Applies only when a service commission is given and has no steps. It shows that commission's
     * flat rate, through formateString's {0} placeholder when one is given, followed by the main
     * commission's bounds. A zero rate shows the no-commission text instead, with bounds only when
     * addCommToNoComm is set. A null return tells callers to render the main commission.
     */
    private String processServiceCommission(Commission serviceCommission, Commission commission, boolean addCommToNoComm, String formateString) {
        if ((serviceCommission != null) && !serviceCommission.isStepsNotEmpty()) {
            CommissionStep firstStep = new CommissionStep(new Sum(0), serviceCommission.getPercentValue(), serviceCommission.getFixedValue());
            String res = getStepDescription(firstStep);
            StringBuilder sb = new StringBuilder();
            if (res != null) {
                if (formateString != null) {
                    sb.append("<b>").append(MessageFormat.format(formateString, getStepDescription(firstStep)));
                } else {
                    sb.append("<b>").append(getStepDescription(firstStep));
                }
                sb.append("<br/>").append(getBounds(commission));
            } else {
                sb.append("<b>").append(getString("Screen.std.sum.nocomm"));
                if (addCommToNoComm) {
                    sb.append("<br/>").append(getBounds(commission));
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Renders step rates per payment source. Sets are built only when the commission has steps;
     * otherwise the output is one flat-rate line plus bounds. For each source whose enabled set is
     * non-empty, a zero-based step is ensured, then a header from "Screen.std.ps." plus the source
     * name is written. Under it come either the single step's rate, or every step's rate followed
     * by the bounds. Sources with no enabled step get no header.
     */
    private String processSteps(Commission commission, Date startPay, List<String> src) {
        Map<String, TreeSet<CommissionStep>> mSteps = new HashMap<>();
        if ((commission.getSteps() != null) && !commission.getSteps().isEmpty()) {
            for (String ps : src) {
                mSteps.put(ps, loadSteps(commission, startPay, ps));
            }
        }

        StringBuilder sb = new StringBuilder();

        if (mSteps.isEmpty()) {
            CommissionStep firstStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
            String res = getStepDescription(firstStep);
            if (res != null) {
                sb.append("<b>").append(getString("Screen.std.sum.commval")).append(": ").append(getStepDescription(firstStep));
                sb.append("<br/>").append(getBounds(commission));
            } else {
                sb.append("<b>").append(getString("Screen.std.sum.nocomm"));
                sb.append("<br/>").append(getBounds(commission));
            }
        } else {
            sb.append("<table style=\"font-size: 16pt;\" border=0 cellspacing=0 cellpadding=0>");
            for (String ps : src) {
                CommissionStep firstStep = null;
                TreeSet<CommissionStep> steps = mSteps.get(ps);
                if ((steps != null) && !steps.isEmpty()) {
                    for (CommissionStep step : steps) {
                        if (step.getSum().getBasicSum() == 0) {
                            firstStep = step;
                        }
                    }
                    // Without a step at zero, the base rate is added to the set as one, tagged
                    // with this source so it sorts and prints with the others.
                    if (firstStep == null) {
                        firstStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
                        firstStep.setPaymentSource(ps);
                        steps.add(firstStep);
                    }
                    sb.append("<tr><th>").append(getString("Screen.std.ps." + ps)).append("</th></tr>");
                    // A single step is then the zero-based one: only its rate is printed, and
                    // bounds are omitted.
                    if (steps.size() == 1) {
                        String res = getStepDescription(firstStep);
                        sb.append(res != null ? res : getString("Screen.std.sum.voidcomm"));
                    } else {
                        for (CommissionStep step : steps) {
                            String res = getStepDescription(step);
                            sb.append(res != null ? res : getString("Screen.std.sum.voidcomm"));
                        }
                        sb.append(getBounds(commission));
                    }
                }
            }
            sb.append("</table><br/>");
        }
        return sb.toString();
    }

    /**
     * Renders for several payment sources. A one-element list goes through the single-source
     * overload, whose layout differs. Otherwise a stepless service commission short-circuits, with
     * bounds even when it charges nothing. Else the per-source steps are printed, then unit fees.
     * Coin and banknote fees both print here as "nominal - fee" amounts, not as the coin
     * percentage used by processUnitsCommission.
     */
    public String process(Commission commission, Commission serviceCommission, Locale locale, Date startPay, List<String> src) {
        log.info("CommissionRender.process for List of PaymentSource(parser)");
        if (commission == null) {
            return "";
        }
        if (src.size() == 1) {
            return process(commission, serviceCommission, locale, startPay, src.get(0));
        }

        setLocale(locale);
        String serviceCommissioStr = processServiceCommission(serviceCommission, commission, true, null);
        if (serviceCommissioStr != null) {
            return serviceCommissioStr;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(processSteps(commission, startPay, src));
        HashSet<CommissionUnit> units = commission.getUnits();
        if ((units != null) && !units.isEmpty()) {
            sb.append("<table border=0 cellspacing=0 cellpadding=0>");

            boolean first = true;
            Map<Integer, CashUnit> unitsList = loadUnitList();
            TreeMap<Sum, Sum> coins = new TreeMap<>();
            TreeMap<Sum, Sum> notes = new TreeMap<>();
            for (CommissionUnit unit : units) {
                if (unit.getFixedValue().getSum() > 0) {
                    CashUnit cu = unitsList.get(unit.getCashUnit());
                    if ((cu != null) && (cu.getType() == 4)) {
                        coins.put(cu.getNominal(), unit.getFixedValue());
                    } else if ((cu != null) && (cu.getType() == 3)) {
                        notes.put(cu.getNominal(), unit.getFixedValue());
                    }
                }
            }
            for (Sum nominal : notes.keySet()) {
                if (first) {
                    sb.append("<tr><th>").append(getString("Screen.std.sum.notecomm")).append("</th></tr>");
                    first = false;
                }
                sb.append("<tr><td>").append(nominal).append(" - ").append(notes.get(nominal)).append("</td></tr>");
            }
            first = true;
            for (Sum nominal : coins.keySet()) {
                if (first) {
                    sb.append("<tr><th>").append(getString("Screen.std.sum.coincomm")).append("</th></tr>");
                    first = false;
                }
                sb.append("<tr><td>").append(nominal).append(" - ").append(coins.get(nominal)).append("</td></tr>");
            }
            sb.append("</table><br/>");
        }
        return sb.toString();
    }

    /**
     * Renders only the fee sum: its combined description under the "commval" label, or the
     * no-commission text when that description is null. A null fs gives an empty string, and the
     * other arguments are not read.
     */
    public String process(Commission commission, Commission serviceCommission, Locale locale, Date startPay, FeeSum fs) {
        if (fs != null) {
            StringBuilder sb = new StringBuilder();
            String val = getFeeSumDescription(fs);
            if (val != null) {
                sb.append("<b>").append(getString("Screen.std.sum.commval")).append(": ").append(val);
            } else {
                sb.append("<b>").append(getString("Screen.std.sum.nocomm"));
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Selects like processCommission, with the payment source fixed to "CASH". When a fee sum is
     * given, its fee amount replaces the screen amount as the amount compared. The result is
     * rendered with the FeeSum overload.
     */
    public String processWithFeeSum(Commission commission, Service service, Map<String, Object> screenData, Locale locale, Date startPay, FeeSum fs) {
        log.info("CommissionRender.processWithFeeSum");
        if ((commission == null) && (fs == null)) {
            return "";
        }
        Sum compareSum = fs != null ? new Sum(fs.getFee()) : getSumpurchaseORKeeperSum(screenData);
        if (compareSum == null) {
            compareSum = new Sum(1000);
        }
        Commission minCommission = service.getMinComm();
        Commission maxCommission = service.getCommission();
        Commission currentCommission = getPersonalCommission(service, screenData);
        if (currentCommission == null) {
            currentCommission = commission;
        }

        if ((minCommission != null) && (maxCommission != null) && (maxCommission.getId() == minCommission.getId())) {
            return process(maxCommission, null, locale, startPay, fs);
        } else {
            if (minCommission != null) {
                Sum minCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, minCommission, null, null, null, startPay, "CASH");
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, startPay, "CASH");
                if (minCom.compareTo(com) > 0) {
                    currentCommission = minCommission;
                }
            }
            if (maxCommission != null) {
                Sum maxCom = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, maxCommission, null, null, null, startPay, "CASH");
                Sum com = CommissionCalculator.calculateCommissionSum(
                        compareSum, null, currentCommission, null, null, null, startPay, "CASH");
                if (maxCom.compareTo(com) < 0) {
                    currentCommission = maxCommission;
                }
            }
            return process(currentCommission, null, locale, startPay, fs);
        }
    }

    /**
     * True only when both are empty. A null commission counts as empty, so passing null for min
     * checks the commission alone.
     */
    public boolean isEmptyCommission(Commission commission, Commission minCommission) {
        if (isEmptyCommission(minCommission)) {
            return isEmptyCommission(commission);
        }
        return false;
    }

    /**
     * A positive percent, a fixed value or steps make the commission non-empty. Otherwise only
     * unit fees can: they count when positive and tied to a known coin or banknote unit. Units of
     * any other type or unknown id leave the commission empty.
     */
    public boolean isEmptyCommission(Commission commission) {
        if (commission == null) {
            return true;
        }
        if ((commission.getPercentValue() > 0) || commission.isFixedValueNotEmpty() || commission.isStepsNotEmpty()) {
            return false;
        }
        HashSet<CommissionUnit> units = commission.getUnits();
        if ((units != null) && !units.isEmpty()) {
            Map<Integer, CashUnit> unitsList = loadUnitList();
            TreeMap<Sum, Sum> coins = new TreeMap<>();
            TreeMap<Sum, Sum> notes = new TreeMap<>();
            for (CommissionUnit unit : units) {
                if (unit.getFixedValue().getSum() > 0) {
                    CashUnit cu = unitsList.get(unit.getCashUnit());
                    if ((cu != null) && (cu.getType() == 4)) {
                        coins.put(cu.getNominal(), unit.getFixedValue());
                    } else if ((cu != null) && (cu.getType() == 3)) {
                        notes.put(cu.getNominal(), unit.getFixedValue());
                    }
                }
            }
            if (!notes.keySet().isEmpty() || !coins.keySet().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the service's minimum and maximum payment amounts as labelled lines in bold. With
     * neither set it still returns "<b></b>".
     */
    public String processMinMax(Service service) {
        StringBuilder sb = new StringBuilder("<b>");
        if ((service.getMinSum() != null) && !service.getMinSum().isEmpty()) {
            sb.append(getString("Screen.std.sum.minimum")).append(" ").append(service.getMinSum()).append("<br>");
        }
        if ((service.getMaxSum() != null) && !service.getMaxSum().isEmpty()) {
            sb.append(getString("Screen.std.sum.maximum")).append(" ").append(service.getMaxSum()).append("<br>");
        }
        sb.append("</b>");
        return sb.toString();
    }

    /**
     * Static variant with text from LocalizedMessages. Steps are not filtered by date or payment source.
     */
    public static String process(Commission commission, boolean multiLine) {
        return process(commission, multiLine, true);
    }

    /**
     * Labels come from LocalizedMessages. With steps, it prints a heading, then the base rate row
     * when the first step starts above zero, then each step as "from: amount - rate", then bounds.
     * Separators are "<br>" when multiLine and spaces otherwise. Without steps it returns one line
     * with the base rate, prefixed by the label only when addText is set.
     */
    public static String process(Commission commission, boolean multiLine, boolean addText) {
        if (commission == null) {
            return "";
        }
        TreeSet<CommissionStep> steps = commission.getSteps();
        CommissionStep firsStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
        if ((steps != null) && !steps.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(LocalizedMessages.get("Gui.commission")).append(":").append(multiLine ? "<br>" : " ");
            if (!steps.first().getSum().isEmpty()) {
                builder.append(getStepDescription(firsStep, true)).append(multiLine ? "<br>" : " ");
            }
            for (CommissionStep step : steps) {
                builder.append(getStepDescription(step, true)).append(multiLine ? "<br>" : " ");
            }
            builder.append(getBounds(commission, multiLine));
            return builder.toString();
        } else {
            // A zero rate prints "0%" here rather than a no-commission text, because the static
            // getStepDescription never returns null.
            return (addText ? LocalizedMessages.get("Gui.commission") + ": " : "") + getStepDescription(firsStep, false) + (multiLine ? "<br>" : "") + getBounds(commission, multiLine);
        }
    }

    /**
     * A percent below 1e-8 counts as zero, so a non-empty fixed value is shown alone. Otherwise
     * the order is "percent% + fixed", the reverse of sumDescription; percent 1.5 with a fixed sum
     * gives "1.5% + " followed by the sum's text. With showSum and a non-null step amount, the
     * "from" label and "amount - " are prefixed.
     */
    private static String getStepDescription(CommissionStep step, boolean showSum) {
        double percent = step.getPercentValue();
        Sum fixed = step.getFixedValue();
        String res = "";
        if ((fixed != null) && !fixed.isEmpty()) {
            if (percent < 0.00000001) {
                res = fixed.toString();
            } else {
                res = format(percent) + "% + " + fixed.toString();
            }
        } else {
            res = format(percent) + "%";
        }
        return (showSum && step.getSum() != null ? LocalizedMessages.get("Gui.commission.from") + ": " + step.getSum() + " - " : "") + res;
    }

    /**
     * Same content as the instance getBounds, but the labels come from LocalizedMessages and the
     * separator depends on multiLine.
     */
    private static String getBounds(Commission commission, boolean multiLine) {
        if (commission == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if ((commission.getMin() != null) && !commission.getMin().isEmpty()) {
            sb.append(LocalizedMessages.get("Gui.commission.min")).append(": ").append(commission.getMin().toString()).append(multiLine ? "<br>" : " ");
        }
        if ((commission.getMax() != null) && !commission.getMax().isEmpty()) {
            sb.append(LocalizedMessages.get("Gui.commission.max")).append(": ").append(commission.getMax().toString()).append(multiLine ? "<br>" : " ");
        }
        return sb.toString();
    }

    /**
     * Same rules and output as formatSum: at most two fraction digits, a dot separator and no
     * grouping.
     */
    public static String format(double sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum);
    }
}
