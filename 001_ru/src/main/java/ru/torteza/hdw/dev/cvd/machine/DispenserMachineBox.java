/*
 * Pairs a box specification with its stored card count for the machine status; the Gson names fix
 * the JSON keys boxSpecification and count.
 */
package ru.torteza.hdw.dev.cvd.machine;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

import ru.ralriro.model.hardware.BoxSpecificationDto;

@Keep
public class DispenserMachineBox {

    @SerializedName("boxSpecification")
    private final BoxSpecificationDto boxSpecification;

    @SerializedName("count")
    private final int count;

    public DispenserMachineBox(BoxSpecificationDto boxSpecification, int count) {
        this.boxSpecification = boxSpecification;
        this.count = count;
    }

    @Override
    public String toString() {
        return "DispenserMachineBox(" +
                "boxSpecification=" + boxSpecification +
                ", count=" + count +
                ')';
    }
}
