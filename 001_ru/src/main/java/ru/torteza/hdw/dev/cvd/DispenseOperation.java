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

    UUID getSessionId();

    void onBarcode(String barcode);

    void onState(State state);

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
}
