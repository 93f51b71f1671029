/*
 * Contract for one cash-in operation: it reports the currency and the allowed sum, decides per
 * denomination whether to accept it and whether to verify it strictly, records each accepted note
 * with its box, and takes fraud markers and listeners.
 */
package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.storage.cash.BoxId;

public interface CashInOperation {
    /**
     * The FRAUD_MARKER constants, 0 to 5, are the values that onFraudMarker receives.
     */
    public static final int FRAUD_MARKER_CHEAT = 0;

    public static final int FRAUD_MARKER_REJECT_AFTER_STACKING = 1;

    public static final int FRAUD_MARKER_VALIDATION = 2;

    public static final int FRAUD_MARKER_ACCEPTING = 3;

    public static final int FRAUD_MARKER_FAKE_HARDWARE = 4;

    public static final int FRAUD_MARKER_STACK_AFTER_RETURNING = 5;

    String getCurrency();

    Sum getAllowedSum();

    boolean canAccept(Denomination denomination);

    boolean isStrongVerify(Denomination denomination);

    void onAccept(BoxId boxId, Denomination denomination);

    void onFraudMarker(int marker);

    void addOperationListener(CashInOperationListener listener);

    void removeOperationListener(CashInOperationListener listener);

    String getToken();
}
