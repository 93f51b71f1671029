/*
 * Classifies a PAN against lists of regular expressions copied at construction. validate decides
 * capture, rejection or acceptance in a fixed priority, and checkIIN separately tests the IIN
 * list.
 */
package ru.torteza.cards.v2.processor;

import java.util.ArrayList;
import java.util.List;

public class PanFilterSimple implements PanFilter {

    private final List<String> regexpValidList = new ArrayList<>();
    private final List<String> regexpInvalidList = new ArrayList<>();
    private final List<String> regexpCaptureList = new ArrayList<>();
    private final List<String> regexpIinList = new ArrayList<>();

    /**
     * Null lists count as empty. The entries are copied, so later changes to the caller's lists
     * don't reach the filter.
     */
    public PanFilterSimple(List<String> regexpValidList,
            List<String> regexpInvalidList,
            List<String> regexpCaptureList,
            List<String> regexpIinList) {
        if (regexpValidList != null) {
            this.regexpValidList.addAll(regexpValidList);
        }
        if (regexpInvalidList != null) {
            this.regexpInvalidList.addAll(regexpInvalidList);
        }
        if (regexpCaptureList != null) {
            this.regexpCaptureList.addAll(regexpCaptureList);
        }
        if (regexpIinList != null) {
            this.regexpIinList.addAll(regexpIinList);
        }
    }

    /**
     * Each pattern must match the whole PAN, as String.matches requires; null entries are skipped.
     */
    private boolean isInList(String pan, List<String> list) {
        for (String regexp : list) {
            String pattern;
            if ((pattern = regexp) == null) {
                continue;
            }
            if (pan.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Capture outranks invalid, and invalid outranks valid, so a PAN on both the capture and
     * invalid lists gets NeedCapture. An empty valid list accepts every PAN not caught earlier. A
     * non-empty one rejects any PAN matching none of its entries: with ["4.*"], a PAN starting
     * with 5 is Invalid.
     */
    @Override
    public FilterResult validate(String pan) {
        // 1. NeedCapture
        if (isInList(pan, regexpCaptureList)) {
            return FilterResult.NeedCapture;
        }
        // 2. Invalid
        if (isInList(pan, regexpInvalidList)) {
            return FilterResult.Invalid;
        }
        // 3. Valid
        if (!regexpValidList.isEmpty() && !isInList(pan, regexpValidList)) {
            return FilterResult.Invalid;
        }
        return FilterResult.Valid;
    }

    @Override
    public boolean checkIIN(String pan) {
        // An empty IIN list yields false, so no PAN is flagged until patterns are configured.
        if (!regexpIinList.isEmpty()) {
            return isInList(pan, regexpIinList);
        }
        return false;
    }

    @Override
    public String toString() {
        return "PanFilterSimple{" + "\n"
                + "     regexpValidList=" + regexpValidList + ",\n"
                + "    regexpInvalidList=" + regexpInvalidList + ",\n"
                + "    regexpCaptureList=" + regexpCaptureList + ",\n"
                + "    regexpIinList=" + regexpIinList + "\n"
                + "}";
    }
}
