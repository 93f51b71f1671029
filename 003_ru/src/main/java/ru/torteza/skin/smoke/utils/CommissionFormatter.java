/*
 * Builds the short, localized commission line for a payment screen. getLocale keeps one shared
 * instance in the inherited instance field and, on every call, points its three bundles and its
 * locale at the current MessageBundles state. renderCommission picks which commission to describe
 * and wraps its percent and fixed values in a step that starts at a zero sum. formatStep turns
 * that step into text, and getMinMaxText adds the min and max limits. A result of exactly "0%"
 * counts as no commission. renderCommission also calls MessageBundles.setLocale, so rendering
 * changes the shared locale for later lookups.
 */
package ru.torteza.skin.smoke.utils;

import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import ru.torteza.app.CommissionRender;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class CommissionFormatter extends CommissionRender {

    /**
     * The instance is created only once, but its bundles and locale are set again on every call. A
     * locale change made in MessageBundles therefore reaches the renderer the next time it is
     * fetched.
     */
    public static CommissionRender getLocale() {
        if (instance == null) {
            instance = new CommissionFormatter();
        }
        instance.setExtraBundle(MessageBundles.getSkinBundle());
        instance.setFallbackBundle(MessageBundles.getMessagesBundle());
        instance.setMainBundle(MessageBundles.getStyleBundle());
        instance.setLocale(MessageBundles.getLocale());
        return instance;
    }

    @Override
    public final String renderCommission(Commission commission, Commission serviceCommission, Locale locale, Date startPay, String src) {

        if (commission == null) {
            return "";
        }

        MessageBundles.setLocale(locale);
        // Payments from the BANKCARD source get their own "no commission" text, and every other
        // source gets the standard one.
        final String noComm = "BANKCARD".equals(src) ? MessageBundles.getMessage("Screen.std.sum.nocomm.bankcard")
                : MessageBundles.getMessage("Screen.std.sum.nocomm");
        TreeSet<CommissionStep> steps = commission.getSteps();
        CommissionStep firstStep;
        String res;

        // A service commission with null or empty steps takes priority. Its flat rate is shown
        // even when the main commission has steps.
        if (serviceCommission != null && (serviceCommission.getSteps() == null || serviceCommission.getSteps().isEmpty())) {

            firstStep = new CommissionStep(new Sum(0),
                serviceCommission.getPercentValue(),
                serviceCommission.getFixedValue());

            res = formatStep(firstStep);
            StringBuilder sb = new StringBuilder();
            if (res != null) {
                sb.append(MessageBundles.getMessage("Screen.std.sum.commval")).append(": ").append(res);
            } else {
                sb.append(noComm);
            }
            return sb.toString();
        }

        StringBuilder sb = new StringBuilder();
        firstStep = new CommissionStep(new Sum(0),
            commission.getPercentValue(),
            commission.getFixedValue());
        // When the main commission has steps, the rate depends on the amount, so the no-commission
        // text is shown instead of a single value.
        if (steps != null && !steps.isEmpty()) {
            sb.append(noComm);
        } else {
            if ((res = formatStep(firstStep)) != null) {
                sb.append(MessageBundles.getMessage("Screen.std.sum.commval")).append(": ").append(res);
            } else {
                sb.append(noComm);
            }
        }
        return sb.toString();
    }

    @Override
    public final String formatStep(CommissionStep step) {
        double percent = step.getPercentValue();
        Sum fixed;
        String res;
        // A non-empty fixed part with a zero percent shows only the sum. With a non-zero percent
        // it shows "percent% + sum". Without a fixed part only the percent is shown.
        if ((fixed = step.getFixedValue()) != null && !fixed.isEmpty()) {
            if (percent == 0) {
                res = TextFormatter.formatSum(fixed);
            } else {
                res = formatAmount(percent) + "% + " + TextFormatter.formatSum(fixed);
            }
        } else {
            res = formatAmount(percent) + "%";
        }

        res += getMinMaxText(step);

        // Only a bare "0%" becomes null. A zero rate that carries a min or max suffix is still
        // returned as text.
        if ("0%".equals(res)) {
            res = null;
        }
        return res;
    }

    /**
     * Returns an empty string when neither limit is set. Otherwise every part starts with a space,
     * so it can be appended directly, and the max part always follows the min part.
     */
    private static String getMinMaxText(CommissionStep step) {
        Sum min = step.getMin(), max = step.getMax();
        String res = "";

        if (min != null && !min.isEmpty()) {
            res = new StringBuilder(" ").append(MessageBundles.getMessage("Screen.std.sum.mincomm.small")).append(" ").append(TextFormatter.formatSum(min)).toString();
        }

        if (max != null && !max.isEmpty()) {
            res += " " + MessageBundles.getMessage("Screen.std.sum.maxcomm.small") + " " + TextFormatter.formatSum(max);
        }

        return res;
    }
}
