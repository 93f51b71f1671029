/*
 * Turns a Commission (a base percent and fixed fee, optional amount-threshold steps, min and max
 * bounds and per-coin or per-banknote fees) into HTML fragments for payment screens. The public
 * path is formatCommission: selectCommission picks which commission applies, and renderCommission
 * lays it out. The pick starts from a white-listed personal number found in the screen input, else
 * the given commission, and is then compared with the service's two reference commissions at a
 * reference amount. Screen labels come from three ResourceBundles searched in turn. The static
 * describe* helpers build plainer text from LocalizedMessages instead. The singleton's locale and
 * bundles are shared mutable state, and the render methods overwrite the locale on each call.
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

import ru.torteza.cash.CashSchemeRegistry;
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
 * Used through the lazily created shared instance, whose bundles and locale must be set before any
 * rendering so that labels resolve.
 */
public class CommissionRender {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	protected static CommissionRender instance;

	/**
	 * Appended to the placeholder text returned for missing message keys; renderCommission and
	 * renderSourceList replace it on every call.
	 */
	private Locale locale;

	/**
	 * Searched first, then fallbackBundle, then extraBundle; an unset bundle throws on lookup and
	 * the search simply moves to the next one.
	 */
	private ResourceBundle mainBundle;
	private ResourceBundle fallbackBundle;
	private ResourceBundle extraBundle;

	/**
	 * Every render entry point logs its name here at info level.
	 */
	private final Logger logger = Logger.getLogger("gui");

	/**
	 * Synchronized so that concurrent first calls create a single instance; the setters below are
	 * not synchronized.
	 */
	public static synchronized CommissionRender getInstance() {
		if (instance == null) {
			instance = new CommissionRender();
		}
		return instance;
	}

	public final void setMainBundle(ResourceBundle b) {
		mainBundle = b;
	}

	public final void setFallbackBundle(ResourceBundle b) {
		fallbackBundle = b;
	}

	public final void setExtraBundle(ResourceBundle b) {
		extraBundle = b;
	}

	public final void setLocale(Locale nLocale) {
		locale = nLocale;
	}

	private Locale getLocale() {
		return locale;
	}

	/**
	 * Any failure from getString, whether a missing key or a null bundle, is caught as Throwable
	 * and the next bundle is tried.
	 */
	private String lookupMessage(String id) {
		try {
			return mainBundle.getString(id);
		} catch (Throwable e1) {
			try {
				return fallbackBundle.getString(id);
			} catch (Throwable e2) {
				try {
					return extraBundle.getString(id);
				} catch (Throwable e3) {
					// Reported through notifyProblemOnce, and the key plus locale is returned so
					// the screen still shows text, e.g. "Screen.std.sum.nocomm,ru_RU".
					ProblemNotifier.notifyProblemOnce("No Message: " + id + "," + locale);
					return id + "," + locale;
				}
			}
		}
	}

	/**
	 * Builds "fixed + percent%": an empty sum with 2.5 gives "2.5%", a non-empty sum with percent
	 * exactly 0 gives only the sum text, and otherwise the sum text followed by " + 2.5%". A
	 * result of null means the step charges nothing.
	 */
	private static String formatSumWithPercent(Sum sum, double percent) {
		String res;
		if (sum.isEmpty()) {
			res = formatAmount(percent) + "%";
		} else if (Double.compare(percent, 0) == 0) {
			res = sum.toString();
		} else {
			res = sum.toString() + " + " + formatAmount(percent) + "%";
		}

		// Only the exact text "0%" is mapped to null, which needs an empty sum and a percent that
		// formats as 0; 0.001 rounds to "0" at two decimals and is also mapped to null. Callers
		// show a "void" or "no commission" label instead.
		if ("0%".equals(res)) {
			res = null;
		}
		return res;
	}

	/**
	 * Wraps the raw fee in a Sum so that fee records share the step formatting rules.
	 */
	private String formatFeeSum(FeeSum fs) {
		return formatSumWithPercent(new Sum(fs.getFee()), fs.getFeePercent());
	}

	/**
	 * Returns null when the step charges nothing; callers substitute a localized label.
	 */
	public String formatStep(CommissionStep step) {
		return formatSumWithPercent(step.getFixedValue(), step.getPercentValue());
	}

	/**
	 * Each bound is added only when present and non-empty, so the result is "" for a null
	 * commission or one with no bounds, and callers test for that empty string.
	 */
	private String formatMinMax(Commission commission) {
		if (commission == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (commission.getMin() != null && !commission.getMin().isEmpty()) {
			sb.append(lookupMessage("Screen.std.sum.mincomm")).append(": ").append(commission.getMin().toString())
					.append("<br>");
		}
		if (commission.getMax() != null && !commission.getMax().isEmpty()) {
			sb.append(lookupMessage("Screen.std.sum.maxcomm")).append(": ").append(commission.getMax().toString())
					.append("<br>");
		}
		return sb.toString();
	}

	/**
	 * Uses a fixed '.' separator regardless of locale, no grouping and at most two decimals:
	 * 1234.5 gives "1234.5" and 3.0 gives "3".
	 */
	private static String formatNumber(double sum) {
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
	 * Walks the set in its sorted order and returns the first step valid for the start date and
	 * payment source, or null when none is.
	 */
	private static CommissionStep findEnabledStep(SortedSet<CommissionStep> steps, Date startPay, String paymentSource) {
		for (CommissionStep step : steps) {
			if (CommissionCalculator.isStepApplicable(step, startPay, paymentSource)) {
				return step;
			}
		}
		return null;
	}

	/**
	 * Runs the same min-then-max comparison as selectCommission, but with no start date or payment
	 * source. Each path ends by returning a newly created JPanel.
	 */
	private JPanel renderCommissionPanel(Commission commission, Service service, Map<String, Object> screenData,
			Locale locale, int paymentTool) {

		logger.info("CommissionRender.processComissionPanel");

		if (commission == null) {
			return emptyPanel();
		}

		// With no usable amount in the screen data, 1000 is the reference amount for comparing
		// commissions.
		Sum compareSum = resolveCompareSum(screenData);
		if (compareSum == null) {
			compareSum = new Sum(1000);
		}

		Commission minCommission = service.getMinComm();
		Commission maxCommission = service.getCommission();
		Commission currentCommission = findCurrentCommission(service, screenData);
		// Equal ids for the two reference commissions end the method before any comparison.
		if (minCommission != null && maxCommission != null && maxCommission.getId() == minCommission.getId()) {
			return emptyPanel();
		}

		if (minCommission != null) {
			Sum minCom = CommissionCalculator.calcCommission(compareSum, null, minCommission, null, null, null, null,
					null);
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null, null,
					null);
			// The reference commission replaces the current one when it would charge more at the
			// reference amount.
			if (minCom.compareTo(com) > 0) {
				currentCommission = minCommission;
			}
		}

		if (maxCommission != null) {
			Sum maxCom = CommissionCalculator.calcCommission(compareSum, null, maxCommission, null, null, null, null,
					null);
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null, null,
					null);
			maxCom.compareTo(com);
		}

		return emptyPanel();
	}

	private static JPanel emptyPanel() {
		return new JPanel();
	}

	/**
	 * Compares every personal number of the service with every InputElement value in the screen
	 * data. A match of type White yields that number's commission. Matches of other types are
	 * ignored. Exceptions from the reference lookup are logged and give null.
	 */
	private Commission findCurrentCommission(Service service, Map<String, Object> screenData) {
		PersonalNumber[] pni;
		Commission currentCommission = null;
		try {
			pni = ReferenceManager.getInstance().getPersonalNumbers(service);
			if (screenData != null && pni != null && pni.length > 0) {
				for (PersonalNumber pn : pni) {

					for (String key : screenData.keySet()) {

						Object obj = screenData.get(key);
						if (obj instanceof InputElement) {
							InputElement value = (InputElement) obj;
							if (value.getValue() != null && value.getValue().equals(pn.getNumber())) {
								if (pn.getType() == PersonalNumberType.White) {
									currentCommission = pn.getCommission();
									// This break leaves only the inner loop, so later personal
									// numbers are still checked and a later White match replaces
									// an earlier one.
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		return currentCommission;
	}

	/**
	 * Reads "#sum" first. A TransactionSum holds an integer in minor units, so 12345 with 2
	 * fraction digits becomes 123.45. An InputElement must hold plain decimal text. Only when
	 * "#sum" is absent is a Sum under "keeper-sum" returned. Null means no amount could be found.
	 */
	private static Sum resolveCompareSum(Map<String, Object> screenData) {
		Sum compareSum = null;
		if (screenData != null) {

			Object obj;
			if ((obj = screenData.get("#sum")) != null) {

				if (obj instanceof TransactionSum) {
					TransactionSum ts = (TransactionSum) obj;
					compareSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
				} else {

					InputElement sumIE;
					if (obj instanceof InputElement) {
						sumIE = (InputElement) obj;

						// matches() requires the whole text to fit: "150", "150.5" and "150."
						// (parsed as 150.0) pass, while "1,5", "-3" and "1.234" give no amount.
						if (sumIE.getValue() != null && sumIE.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
							compareSum = new Sum(Double.parseDouble(sumIE.getValue()));
						}
					}

				}
			} else {
				Object keeperSum;
				if ((keeperSum = screenData.get("keeper-sum")) instanceof Sum) {
					return (Sum) keeperSum;
				}
			}

		}
		return compareSum;
	}

	/**
	 * Returns the given commission unchanged when minimum and maximum handling is off or there is
	 * no service. Otherwise a White personal-number commission, if any, replaces it. The result is
	 * then raised to the service's min commission or capped at its max commission by comparing
	 * charges at one amount. Example at 1000: current 1% is 10 and min charges 15, so min is
	 * chosen; max charges 12, which is below 15, so max is returned.
	 */
	public final Commission selectCommission(
			Commission commission,
			Service service,
			Map<String, Object> screenData,
			boolean ignoreMinMaxCommission,
			Date startPay,
			Integer sum,
			String ps)
	{
		logger.info("CommissionRender.processCommission");

		if (commission == null) {
			return commission;
		}

		if (ignoreMinMaxCommission || service == null) {
			return commission;
		}
		Sum compareSum = null;

		// An explicit amount takes precedence over the screen data, and 1000 is used when neither
		// gives one.
		if (sum != null) {
			compareSum = new Sum(sum);
		} else {
			compareSum = resolveCompareSum(screenData);
		}
		if (compareSum == null) {
			compareSum = new Sum(1000);
		}

		Commission minCommission = service.getMinComm();
		Commission maxCommission = service.getCommission();

		Commission currentCommission = findCurrentCommission(service, screenData);
		if (currentCommission == null) {
			currentCommission = commission;
		}

		// When both reference commissions have the same id, the max one is returned as is, without
		// comparing charges.
		if (minCommission != null && maxCommission != null && maxCommission.getId() == minCommission.getId()) {
			return maxCommission;
		}

		if (minCommission != null) {
			// Both charges use the same date and payment source, so steps that do not apply to
			// them are left out of the comparison.
			Sum minCom = CommissionCalculator.calcCommission(compareSum, null, minCommission, null, null, null,
					startPay, ps);
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
					startPay, ps);
			if (minCom.compareTo(com) > 0) {
				currentCommission = minCommission;
			}
		}

		if (maxCommission != null) {
			Sum maxCom = CommissionCalculator.calcCommission(compareSum, null, maxCommission, null, null, null,
					startPay, ps);
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
					startPay, ps);
			// Applied after the min check, so the cap wins when the two conflict.
			if (maxCom.compareTo(com) < 0) {
				currentCommission = maxCommission;
			}
		}

		return currentCommission;

	}

	/**
	 * Returns "" for a null commission. No service commission is passed on, so renderCommission
	 * always builds the step or flat layout here.
	 */
	public final String formatCommission(Commission commission,
			Service service,
			Map<String, Object> data,
			Locale locale,
			boolean ignoreMinMaxCommission,
			Date startPay,
			Integer sum,
			String ps)
	{

		if (commission == null) {
			return "";
		}

		Commission currentCom = selectCommission(commission, service, data, ignoreMinMaxCommission, startPay, sum, ps);

		return renderCommission(currentCom, null, locale, startPay, ps);
	}

	/**
	 * Filters the steps by date and source, with "CASH" as the default source. Applicable steps
	 * become a two-column "from amount / fee" table followed by the bounds. Without steps it shows
	 * a flat value or a "no commission" line. Per-unit fees follow in both cases. A service
	 * commission without steps short-circuits everything with its own flat line.
	 */
	public String renderCommission(
			Commission commission,
			Commission servComm,
			Locale locale,
			Date startPay,
			String src)
	{
		logger.info("CommissionRender.process(parser)");
		if (commission == null) {
			return "";
		}
		// Stored on the shared instance, so concurrent renders through the singleton overwrite
		// each other's locale.
		this.locale = locale;

		TreeSet<CommissionStep> steps = enabledSteps(commission, startPay, src);

		String res;
		String serviceCommissionStr;
		// The label and ": {0}" form a MessageFormat pattern, so the value is substituted at {0}.
		// Apostrophes in the label are handled by MessageFormat's quoting rules.
		if ((serviceCommissionStr = formatServiceCommission(servComm, commission, false,
				(lookupMessage("Screen.std.sum.commval")) + ": {0}")) != null)
		{
			return serviceCommissionStr;
		}

		StringBuilder sb = new StringBuilder();
		// A synthetic step from zero carrying the commission's base percent and fixed fee; the
		// constructor takes the percent before the fixed value.
		CommissionStep firstStep =
				new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());

		if (steps != null && !steps.isEmpty()) {

			sb.append("<table border=0 cellspacing=0 cellpadding=0>");
			sb.append("<tr><th>")
					.append(lookupMessage("Screen.std.sum.income2"))
					.append("&nbsp;&nbsp;</th><th>")
					.append(lookupMessage("Screen.std.sum.commission2"))
					.append("</th></tr>");

			CommissionStep firstEnableStep;
			// The base-rate row from 0 is added only when the lowest applicable step starts at a
			// non-empty amount. With a first step from 500, the table shows "from 0" at the base
			// rate, then "from 500".
			if ((firstEnableStep = findEnabledStep(steps, startPay, (src != null) ? src : "CASH")) != null
					&&
					!firstEnableStep.getSum().isEmpty())
			{
				res = formatStep(firstStep);
				sb.append("<tr><td>")
						.append(lookupMessage("Screen.std.sum.from"))
						.append(" ").append(firstStep.getSum())
						.append(
								"</td><td>")
						.append(res != null ? res : lookupMessage("Screen.std.sum.voidcomm"))
						.append("</td></tr>");
			}

			for (CommissionStep step : steps) {
				res = formatStep(step);
				sb.append("<tr><td>")
						.append(lookupMessage("Screen.std.sum.from"))
						.append(" ")
						.append(step.getSum())
						.append("</td><td>")
						.append(res != null ? res : lookupMessage("Screen.std.sum.voidcomm"))
						.append("</td></tr>");
			}
			sb.append("</table><br/>");
			sb.append(formatMinMax(commission));
		} else {

			res = formatStep(firstStep);

			String bounds;
			bounds = formatMinMax(commission);
			// "No commission" is shown only when there is neither a rate nor a bound; with bounds
			// alone the value is shown as "0%" followed by the bounds.
			if (res == null && bounds.isEmpty()) {
				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.nocomm"));
			} else {
				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.commval"))
						.append(": ")
						.append(res == null ? "0%" : res);
				sb.append("<br/>")
						.append(formatMinMax(commission));

			}

		}
		// Unit fees are appended after both layouts; an empty unit set adds nothing.
		sb.append(formatUnits(commission.getUnits()));

		return sb.toString();
	}

	/**
	 * Lists units with a positive fixed fee whose cash-unit id is known. Banknote rows show the
	 * fixed fee. Coin fees are turned into a percent of the coin's nominal. When there are two or
	 * more coins and they all share one percent, a single header line with that percent replaces
	 * the coin rows.
	 */
	private String formatUnits(Set<CommissionUnit> units) {
		StringBuilder sb = new StringBuilder();
		if (units != null && !units.isEmpty()) {
			sb.append("<table border=0 cellspacing=0 cellpadding=0>");
			boolean first = true;
			// Starts true and is cleared as soon as one coin's percent differs from the previous
			// coin's; with no coins nothing is printed for coins, and with one coin it gets its
			// own header and row.
			boolean sameValue = true;
			Sum prev = null;
			Map<Integer, CashUnit> unitsList = loadCashUnits();

			// Keyed by nominal, so rows come out in Sum order and two units of the same nominal
			// keep the last fee seen.
			TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
			TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();
			for (CommissionUnit unit : units)
			{
				// Units with zero or negative fixed fees are skipped entirely.
				if (unit.getFixedValue().getSum() > 0) {
					CashUnit cu;
					// type 4 marks coins, type 3 banknotes
					if ((cu = unitsList.get(unit.getCashUnit())) != null && cu.getType() == 4) {

						Sum nominal = cu.getNominal();
						Sum percent = percentOf(nominal, unit.getFixedValue());
						coins.put(cu.getNominal(), percent);

						if (first) {
							prev = percent;
							first = false;
						}
						if (prev.compareTo(percent) != 0) {
							sameValue = false;
						}

						prev = percent;

					} else if (cu != null && cu.getType() == 3) {
						notes.put(cu.getNominal(), unit.getFixedValue());
					}
				}
			}

			first = true;
			for (Sum nominal : notes.keySet()) {
				if (first) {
					sb.append("<tr><th>")
							.append(lookupMessage("Screen.std.sum.notecomm"))
							.append("</th></tr>");
					first = false;
				}
				sb.append("<tr><td>")
						.append(nominal)
						.append(" </td><td>")
						.append(notes.get(nominal))
						.append("</td></tr>");
			}

			if (sameValue && coins.size() > 1) {
				sb.append("<tr><th>")
						.append(lookupMessage("Screen.std.sum.coincomm.same"))
						.append(coins.get(coins.firstKey()).getSum())
						.append("%</th></tr>");
			} else {
				first = true;
				for (Sum nominal : coins.keySet()) {
					if (first) {
						sb.append("<tr><th>")
								.append(lookupMessage("Screen.std.sum.coincomm"))
								.append("</th></tr>");
						first = false;
					}
					sb.append("<tr><td>")
							.append(nominal)
							.append(" </td><td>")
							.append(coins.get(nominal).getSum())
							.append("%</td></tr>");
				}
			}

			sb.append("</table><br/>");
		}
		return sb.toString();
	}

	/**
	 * Expresses a fixed fee as a percent of a nominal: a fee of 0.5 on a coin of 10 gives 0.5 / 10
	 * * 100 = 5.
	 */
	private static Sum percentOf(Sum nominal, Sum fixedValue) {
		return fixedValue.div(nominal.getSum()).mul(100);
	}

	/**
	 * Like selectCommission, but the min and max checks must hold for every payment source in the
	 * list, and service is required here. Min replaces the current commission only if it charges
	 * at least as much for each source. Max replaces it only if it charges no more for each
	 * source. With an empty list both checks pass without any comparison, so a set max commission
	 * ends up chosen.
	 */
	private String renderForSources(
			Commission commission,
			Service service,
			Map<String, Object> screenData,
			Locale locale,
			boolean ignoreMinMaxCommission,
			Date startPay,
			Integer sum,
			List<String> src)
	{
		logger.info("CommissionRender.processSrcList");
		if (commission == null) {
			return "";
		}
		Sum compareSum = null;

		if (sum != null) {
			compareSum = new Sum(sum);
		} else {
			compareSum = resolveCompareSum(screenData);
		}
		if (compareSum == null) {
			compareSum = new Sum(1000);
		}

		Commission minCommission = service.getMinComm();
		Commission maxCommission = service.getCommission();

		Commission currentCommission = findCurrentCommission(service, screenData);
		if (currentCommission == null) {
			currentCommission = commission;
		}

		// Unlike selectCommission, the white-list lookup happens before this flag is checked, so a
		// White personal number still replaces the given commission.
		if (ignoreMinMaxCommission) {
			return renderSourceList(currentCommission, null, locale, startPay, src);
		}

		if (minCommission != null && maxCommission != null && maxCommission.getId() == minCommission.getId()) {
			return renderSourceList(maxCommission, null, locale, startPay, src);
		}

		if (minCommission != null) {
			boolean flag = true;
			Sum minCom, com;
			for (String paymentSource : src) {
				minCom = CommissionCalculator.calcCommission(compareSum, null, minCommission, null, null, null,
						startPay, paymentSource);
				com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
						startPay, paymentSource);
				// A single source where min charges less keeps the current commission; equal
				// charges still let min be chosen.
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
			boolean flag = true;
			Sum maxCom, com;
			for (String paymentSource : src) {
				maxCom = CommissionCalculator.calcCommission(compareSum, null, maxCommission, null, null, null,
						startPay, paymentSource);
				com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
						startPay, paymentSource);
				if (maxCom.compareTo(com) > 0) {
					flag = false;
					break;
				}
			}
			if (flag) {
				currentCommission = maxCommission;
			}
		}

		return renderSourceList(currentCommission, null, locale, startPay, src);
	}

	/**
	 * Maps cash-unit id to unit for the configured currency, coins first and then banknotes, so a
	 * banknote sharing an id with a coin replaces it. The map is rebuilt on every call.
	 */
	private static Map<Integer, CashUnit> loadCashUnits() {
		Map<Integer, CashUnit> unitsList = new HashMap<Integer, CashUnit>();
		for (CashUnit cu : CashSchemeRegistry.forConfiguredCurrency().getCoins()) {
			unitsList.put(cu.getId(), cu);
		}
		for (CashUnit cu : CashSchemeRegistry.forConfiguredCurrency().getBanknotes()) {
			unitsList.put(cu.getId(), cu);
		}
		return unitsList;
	}

	/**
	 * Returns null when the commission has no step set at all, and an empty set when steps exist
	 * but none applies to the date and source ("CASH" by default).
	 */
	private static TreeSet<CommissionStep> enabledSteps(Commission commission, Date startPay, String src) {
		if (commission.getSteps() == null) {
			return null;
		}

		TreeSet<CommissionStep> steps = new TreeSet<CommissionStep>();
		for (CommissionStep step : commission.getSteps()) {
			if (CommissionCalculator.isStepApplicable(step, startPay,
					(src != null) ? src : "CASH"))
			{
				steps.add(step);
			}
		}
		return steps;
	}

	/**
	 * Returns null, meaning the caller should carry on, when serviceCommission is null or has
	 * steps. Otherwise it builds a bold flat value, optionally placed into formateString, followed
	 * by the other commission's bounds. If the value charges nothing, it shows "no commission",
	 * with the bounds only when addCommToNoComm is set.
	 */
	private String formatServiceCommission(Commission serviceCommission, Commission commission,
			boolean addCommToNoComm, String formateString)
	{

		if (serviceCommission == null || serviceCommission.isStepsNotEmpty()) {
			return null;
		}
		CommissionStep firstStep = new CommissionStep(new Sum(0), serviceCommission.getPercentValue(),
				serviceCommission.getFixedValue());
		String res = formatStep(firstStep);
		StringBuilder sb = new StringBuilder();
		if (res != null) {
			if (formateString != null) {
				sb.append("<b>")
						.append(MessageFormat.format(formateString, formatStep(firstStep)));
			} else {
				sb.append("<b>")
						.append(formatStep(firstStep));
			}
			sb.append("<br/>")
					.append(formatMinMax(commission));
		} else {
			sb.append("<b>")
					.append(lookupMessage("Screen.std.sum.nocomm"));

			if (addCommToNoComm) {
				sb.append("<br/>")
						.append(formatMinMax(commission));
			}

		}
		return sb.toString();
	}

	/**
	 * Collects the applicable steps for each source only when the commission has steps; otherwise
	 * it prints a single flat value or "no commission", followed by the bounds. In the table form
	 * each source with applicable steps gets a header from the key "Screen.std.ps." plus the
	 * source name, then its values. Sources with no applicable steps are left out.
	 */
	private String formatPerSource(Commission commission, Date startPay, List<String> src) {
		Map<String, TreeSet<CommissionStep>> mSteps = new HashMap<String, TreeSet<CommissionStep>>();
		if (commission.getSteps() != null && !commission.getSteps().isEmpty()) {
			for (String ps : src) {
				mSteps.put(ps, enabledSteps(commission, startPay, ps));
			}
		}
		StringBuilder sb = new StringBuilder();
		CommissionStep firstStep;
		String res;
		if (mSteps.isEmpty()) {
			firstStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
			if ((res = formatStep(firstStep)) != null) {
				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.commval"))
						.append(": ")
						.append(formatStep(firstStep));
				sb.append("<br/>")
						.append(formatMinMax(commission));

			} else {

				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.nocomm"));
				sb.append("<br/>")
						.append(formatMinMax(commission));
			}

		} else
		{
			sb.append("<table style=\"font-size: 16pt;\" border=0 cellspacing=0 cellpadding=0>");
			TreeSet<CommissionStep> steps;
			for (String ps : src) {
				firstStep = null;
				if ((steps = mSteps.get(ps)) != null && !steps.isEmpty()) {

					for (CommissionStep step : steps) {
						// No break, so if several steps start at zero the last one in sorted order
						// is taken as the first step.
						if (step.getSum().getBasicSum() == 0) {
							firstStep = step;
						}
					}
					if (firstStep == null) {
						firstStep =
								new CommissionStep(new Sum(0), commission.getPercentValue(),
										commission.getFixedValue());
						// Added to the set that enabledSteps built for this call, so the
						// commission's own step set is not changed.
						firstStep.setPaymentSource(ps);
						steps.add(firstStep);

					}
					sb.append("<tr><th>")
							.append(lookupMessage("Screen.std.ps." + ps));

					sb.append("</th></tr>");

					// One step shows a single value without bounds; several steps list every value
					// and then the bounds.
					if (steps.size() == 1) {
						sb.append((res = formatStep(firstStep)) != null ? res : lookupMessage("Screen.std.sum.voidcomm"));

					} else {
						for (CommissionStep step : steps) {
							sb.append((res = formatStep(step)) != null ? res : lookupMessage("Screen.std.sum.voidcomm"));
						}

						sb.append(formatMinMax(commission));
					}

				}
			}
			sb.append("</table><br/>");

		}
		return sb.toString();
	}

	/**
	 * A list with one source is delegated to renderCommission. Longer lists get the per-source
	 * layout followed by unit fees. Unlike formatUnits, both coin and banknote rows here show the
	 * raw fixed fee as "nominal - fee", with no conversion to percent.
	 */
	private String renderSourceList(Commission commission, Commission servComm, Locale locale, Date startPay,
			List<String> src)
	{
		logger.info("CommissionRender.process for List of PaymentSource(parser)");
		if (commission == null) {
			return "";
		}

		if (src.size() == 1) {
			return renderCommission(commission, null, locale, startPay, src.get(0));
		}

		this.locale = locale;
		String serviceCommissioStr;
		// The service commission passed here is null, so this check returns null and rendering
		// continues.
		if ((serviceCommissioStr = formatServiceCommission(null, commission, true, null)) != null) {
			return serviceCommissioStr;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(formatPerSource(commission, startPay, src));

		HashSet<CommissionUnit> units;

		if ((units = commission.getUnits()) != null && !units.isEmpty()) {
			sb.append("<table border=0 cellspacing=0 cellpadding=0>");
			boolean first = true;

			Map<Integer, CashUnit> unitsList = loadCashUnits();

			TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
			TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();
			for (CommissionUnit unit : units)
			{
				if (unit.getFixedValue().getSum() > 0) {
					CashUnit cu;
					if ((cu = unitsList.get(unit.getCashUnit())) != null && cu.getType() == 4) {
						coins.put(cu.getNominal(), unit.getFixedValue());
					} else if (cu != null && cu.getType() == 3) {
						notes.put(cu.getNominal(), unit.getFixedValue());
					}
				}
			}
			for (Sum nominal : notes.keySet()) {
				if (first) {
					sb.append("<tr><th>")
							.append(lookupMessage("Screen.std.sum.notecomm"))
							.append("</th></tr>");
					first = false;
				}
				sb.append("<tr><td>")
						.append(nominal)
						.append(" - ")
						.append(notes.get(nominal))
						.append("</td></tr>");
			}
			first = true;
			for (Sum nominal : coins.keySet()) {
				if (first) {
					sb.append("<tr><th>")
							.append(lookupMessage("Screen.std.sum.coincomm"))
							.append("</th></tr>");
					first = false;
				}
				sb.append("<tr><td>")
						.append(nominal)
						.append(" - ")
						.append(coins.get(nominal))
						.append("</td></tr>");
			}
			sb.append("</table><br/>");
		}
		return sb.toString();
	}

	/**
	 * Returns "" for a null fee; otherwise a bold fee value, or "no commission" when the fee and
	 * its percent format to nothing.
	 */
	private String formatFeeSumHtml(FeeSum fs) {
		String val;
		StringBuilder sb;
		if (fs != null) {
			sb = new StringBuilder();
			if ((val = formatFeeSum(fs)) != null) {
				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.commval"))
						.append(": ")
						.append(val);

			} else {
				sb.append("<b>")
						.append(lookupMessage("Screen.std.sum.nocomm"));
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Uses the fee's own amount as the reference amount when a fee is given, and compares every
	 * commission for the "CASH" source. The returned text is built from fs alone. Service must not
	 * be null.
	 */
	private String renderWithFeeSum(
			Commission commission,
			Service service,
			Map<String, Object> screenData,
			Locale locale,
			Date startPay,
			FeeSum fs)
	{
		logger.info("CommissionRender.processWithFeeSum");

		if (commission == null && fs == null) {
			return "";
		}
		Sum compareSum = null;

		if (fs != null) {
			compareSum = new Sum(fs.getFee());
		} else {
			compareSum = resolveCompareSum(screenData);
		}

		if (compareSum == null) {
			compareSum = new Sum(1000);
		}

		Commission minCommission = service.getMinComm();
		Commission maxCommission = service.getCommission();

		Commission currentCommission = findCurrentCommission(service, screenData);
		if (currentCommission == null) {
			currentCommission = commission;
		}

		if (minCommission != null && maxCommission != null && maxCommission.getId() == minCommission.getId()) {
			return formatFeeSumHtml(fs);
		}

		if (minCommission != null) {
			Sum minCom = CommissionCalculator.calcCommission(compareSum, null, minCommission, null, null, null,
					startPay, "CASH");
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
					startPay, "CASH");
			if (minCom.compareTo(com) > 0) {
				currentCommission = minCommission;
			}
		}

		if (maxCommission != null) {
			Sum maxCom = CommissionCalculator.calcCommission(compareSum, null, maxCommission, null, null, null,
					startPay, "CASH");
			Sum com = CommissionCalculator.calcCommission(compareSum, null, currentCommission, null, null, null,
					startPay, "CASH");
			maxCom.compareTo(com);
		}

		return formatFeeSumHtml(fs);

	}

	/**
	 * True only when both commissions are empty by the rules of isEmptyCommission.
	 */
	private boolean isFreePair(Commission commission, Commission minCommission) {

		if (isEmptyCommission(minCommission)) {
			return isEmptyCommission(commission);
		}
		return false;
	}

	/**
	 * Null counts as empty. A positive percent, a non-empty fixed fee or any steps make a
	 * commission non-empty. Failing those, only units with a positive fee on a known coin or
	 * banknote do; units with unknown ids or other types do not count.
	 */
	private boolean isEmptyCommission(Commission commission) {

		if (commission == null) {
			return true;
		}
		if (commission.getPercentValue() > 0
				|| commission.isFixedValueNotEmpty()
				|| commission.isStepsNotEmpty()) {
			return false;
		}

		HashSet<CommissionUnit> units;

		if ((units = commission.getUnits()) != null && !units.isEmpty()) {
			Map<Integer, CashUnit> unitsList = loadCashUnits();
			TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
			TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();
			for (CommissionUnit unit : units) {

				if (unit.getFixedValue().getSum() > 0) {
					CashUnit cu;
					if ((cu = unitsList.get(unit.getCashUnit())) != null && cu.getType() == 4) {
						coins.put(cu.getNominal(), unit.getFixedValue());
					} else if (cu != null && cu.getType() == 3) {
						notes.put(cu.getNominal(), unit.getFixedValue());
					}
				}
			}

			if (!(notes.keySet().isEmpty()) || !(coins.keySet().isEmpty())) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Shows the service's minimum and maximum amounts, each only when non-empty, inside one bold
	 * span; with neither it returns "<b></b>".
	 */
	private String formatServiceLimits(Service service) {
		StringBuilder sb = new StringBuilder("<b>");

		if (service.getMinSum() != null && !service.getMinSum().isEmpty()) {
			sb.append(lookupMessage("Screen.std.sum.minimum"))
					.append(" ")
					.append(service.getMinSum())
					.append("<br>");
		}
		if (service.getMaxSum() != null && !service.getMaxSum().isEmpty()) {
			sb.append(lookupMessage("Screen.std.sum.maximum"))
					.append(" ")
					.append(service.getMaxSum())
					.append("<br>");
		}

		sb.append("</b>");
		return sb.toString();
	}

	/**
	 * Builds plain text from LocalizedMessages rather than the instance bundles, and lists all
	 * steps without date or source filtering. A base-rate step from zero is printed first when the
	 * lowest step starts at a non-empty amount. multiLine chooses "<br>" or a space between parts.
	 */
	private static String describeCommission(Commission commission, boolean multiLine) {
		if (commission == null) {
			return "";
		}
		TreeSet steps = commission.getSteps();
		CommissionStep step = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
		if (steps == null || steps.isEmpty()) {
			return LocalizedMessages.get("Gui.commission") + ": "
					+ describeStep(step, false)
					+ (multiLine ? "<br>" : "")
					+ describeLimits(commission, multiLine);
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(LocalizedMessages.get("Gui.commission"))
					.append(":")
					.append(multiLine ? "<br>" : " ");
			if (!((CommissionStep) steps.first()).getSum().isEmpty()) {
				builder.append(describeStep(step, true)).append(multiLine ? "<br>" : " ");
			}
			for (Object stepObj : steps) {
				CommissionStep stp = (CommissionStep) stepObj;
				builder.append(describeStep(stp, true)).append(multiLine ? "<br>" : " ");
			}
			builder.append(describeLimits(commission, multiLine));
			return builder.toString();
		}
	}

	/**
	 * Builds the same text as describeCommission, using the generic step set instead of raw casts.
	 */
	private static String describeCommissionWithText(Commission commission, boolean multiLine, boolean addText) {
		if (commission == null) {
			return "";
		}
		TreeSet<CommissionStep> steps = commission.getSteps();
		CommissionStep firsStep = new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue());
		if (steps == null || steps.isEmpty()) {
			return LocalizedMessages.get("Gui.commission") + ": " + describeStep(firsStep, false)
					+ (multiLine ? "<br>" : "") + describeLimits(commission, multiLine);
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(LocalizedMessages.get("Gui.commission")).append(":").
					append(multiLine ? "<br>" : " ");

			if (!steps.first().getSum().isEmpty()) {
				builder.append(describeStep(firsStep, true)).append(multiLine ? "<br>" : " ");
			}

			for (CommissionStep step : steps) {
				builder.append(describeStep(step, true)).append(multiLine ? "<br>" : " ");
			}

			builder.append(describeLimits(commission, multiLine));
			return builder.toString();
		}
	}

	/**
	 * Puts the percent before the fixed fee, unlike formatSumWithPercent: 1.5 with a fixed fee F
	 * gives "1.5% + F". A percent below 1e-8 counts as zero, and an empty fee with zero percent
	 * gives "0%" rather than null. With showSum, a "from: amount - " prefix is added.
	 */
	private static String describeStep(CommissionStep step, boolean showSum) {
		double percent;
		String res;
		Sum fixed;

		percent = step.getPercentValue();

		if ((fixed = step.getFixedValue()) == null || fixed.isEmpty()) {
			res = formatAmount(percent) + "%";
		} else if (percent < 1e-8) {
			res = fixed.toString();
		} else {
			res = (formatAmount(percent) + "%" + " + " + fixed.toString());
		}
		return (showSum && step.getSum() != null ? LocalizedMessages.get("Gui.commission.from")
				+ ": " + step.getSum() + " - " : "") + res;
	}

	/**
	 * Each bound is included only when present and non-empty, and each is followed by "<br>" or a
	 * space depending on multiLine.
	 */
	private static String describeLimits(Commission commission, boolean multiLine) {
		if (commission == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		if (commission.getMin() != null && !commission.getMin().isEmpty()) {
			sb.append(LocalizedMessages.get("Gui.commission.min"))
					.append(": ")
					.append(commission.getMin().toString())
					.append(multiLine ? "<br>" : " ");
		}
		if (commission.getMax() != null && !commission.getMax().isEmpty()) {
			sb.append(LocalizedMessages.get("Gui.commission.max"))
					.append(": ")
					.append(commission.getMax().toString())
					.append(multiLine ? "<br>" : " ");
		}

		return sb.toString();
	}

	/**
	 * Formats with a fixed '.' separator, no grouping and at most two decimals: 1234.567 gives
	 * "1234.57" and 3.0 gives "3".
	 */
	public static String formatAmount(double sum) {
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
