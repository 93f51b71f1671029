/*
 * Serializable settings for a barcode-scanning field: which parser decodes the scan, which action
 * follows a successful scan, and whether errors and the next button are shown. The static helpers
 * compare an action string against the two action constants.
 */
package ru.torteza.input.model.field.barcode;

import java.io.Serializable;

public class BarcodeScanner implements Serializable {
    public static final long serialVersionUID = 0L;

    public static final String ACTION_NEXT = "next";
    public static final String ACTION_REFRESH = "refresh";

    /**
     * The default is the same text as ACTION_NEXT, so a scanner with no configured action counts
     * as "next" under isNext.
     */
    private String onSuccess = "next";
    private boolean showError = false;

    private boolean disableButtonNext;

    private BarcodeParser parser;

    public BarcodeParser getParser() {
        return parser;
    }

    public void setParser(BarcodeParser parser) {
        this.parser = parser;
    }

    public String getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(String onSuccess) {
        this.onSuccess = onSuccess;
    }

    public boolean isShowError() {
        return showError;
    }

    public boolean isDisableButtonNext() {
        return this.disableButtonNext;
    }

    public void setDisableButtonNext(boolean disableButtonNext) {
        this.disableButtonNext = disableButtonNext;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    /**
     * The literal is on the left of equals, so a null action gives false instead of throwing.
     */
    public static boolean isNext(String action) {
        return "next".equals(action);
    }

    public static boolean isRefresh(String action) {
        return "refresh".equals(action);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BarcodeScanner{");
        sb.append("onSuccess=").append(this.onSuccess);
        sb.append(", showError=").append(this.showError);
        // disableButtonNext is not included in this text.
        sb.append(", parser=").append(this.parser);
        sb.append('}');
        return sb.toString();
    }
}
