package ru.torteza.hdw.dev.cvd;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepGettersSetters;

@Keep
@KeepClassMembers
@KeepGettersSetters
public interface DispenseOperation {

    /**
     * The kiosk's operations (BaseDispenseOperation) belong to no daemon session.
     */
    default UUID getSessionId() {
        return null;
    }

    /**
     * A scanned barcode goes to the operation's checker, where it has one.
     */
    default void onBarcode(String barcode) {
        BarcodeChecker checker = getBarcodeChecker();
        if (checker != null) {
            checker.accept(barcode);
        }
    }

    /**
     * The driver's report of a state is the operation's new state.
     */
    default void onState(State state) {
        setState(state);
    }

    default BarcodeChecker getBarcodeChecker() {
        return null;
    }

    default CvdEmptyMarker getResult() {
        return null;
    }

    /**
     * Without an explicit action, a timeout captures the card.
     */
    default TimeoutAction getTimeoutAction() {
        return TimeoutAction.Capture;
    }

    void setState(State state);

    /**
     * The SerializedName values fix the JSON names, so renaming a constant does not change the
     * serialized form.
     */
    enum State {
        @SerializedName("CardIssued")
        CardIssued,

        @SerializedName("CardTaken")
        CardTaken,

        @SerializedName("CardCapture")
        CardCapture,

        @SerializedName("Failure")
        Failure
    }

    enum TimeoutAction {
        Noting,
        Capture,
        ThrowAway
    }
}
