/*
 * Screens PANs with four regex lists copied at construction. validate checks the capture patterns
 * first, then the invalid ones, then the allow list, so a PAN that matches both a capture pattern
 * and an invalid pattern is captured, not rejected. checkIIN reports whether any IIN pattern
 * matches.
 */
package ru.torteza.cards.v2.processor;

import java.util.ArrayList;
import java.util.List;

public class PanFilterSimple implements PanFilter
{
    private final List<String> regexpValidList = new ArrayList<>();
    private final List<String> regexpInvalidList = new ArrayList<>();
    private final List<String> regexpCaptureList = new ArrayList<>();
    private final List<String> regexpIinList = new ArrayList<>();

    /**
     * A null list counts as empty; the elements are copied, so later changes to the caller's lists
     * do not affect the filter.
     */
    public PanFilterSimple(List<String> regexpValidList, List<String> regexpInvalidList,
                           List<String> regexpCaptureList, List<String> regexpIinList)
    {
        if (regexpValidList != null)
            this.regexpValidList.addAll(regexpValidList);
        if (regexpInvalidList != null)
            this.regexpInvalidList.addAll(regexpInvalidList);
        if (regexpCaptureList != null)
            this.regexpCaptureList.addAll(regexpCaptureList);
        if (regexpIinList != null)
            this.regexpIinList.addAll(regexpIinList);
    }

    /**
     * A pattern must match the whole PAN, as String.matches requires; null patterns are skipped.
     * For example, 4\d{15} matches a 16-digit PAN starting with 4, but 4 alone matches no longer
     * PAN.
     */
    private boolean isInList(String pan, List<String> list)
    {
        for (String s : list)
        {
            if (s != null && pan.matches(s))
                return true;
        }
        return false;
    }

    @Override
    public FilterResult validate(String pan)
    {
        if (isInList(pan, regexpCaptureList))
            return FilterResult.NeedCapture;
        if (isInList(pan, regexpInvalidList))
            return FilterResult.Invalid;
        // An empty allow list passes every PAN that was not captured or rejected; a non-empty one
        // rejects any PAN that matches none of its patterns.
        if (!regexpValidList.isEmpty())
        {
            if (!isInList(pan, regexpValidList))
                return FilterResult.Invalid;
        }
        return FilterResult.Valid;
    }

    @Override
    public boolean checkIIN(String pan)
    {
        // With no IIN patterns the flag is false for every PAN.
        if (!regexpIinList.isEmpty())
            return isInList(pan, regexpIinList);
        return false;
    }

    @Override
    public String toString()
    {
        return "PanFilterSimple{" + "\n" +
                "     regexpValidList=" + regexpValidList + ",\n" +
                "    regexpInvalidList=" + regexpInvalidList + ",\n" +
                "    regexpCaptureList=" + regexpCaptureList + ",\n" +
                "    regexpIinList=" + regexpIinList + "\n" +
                '}';
    }
}
