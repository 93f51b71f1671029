/*
 * Serializable value giving one controller's number and malfunction flag; the annotations set the
 * Gson names and the Swagger schema. The constructor checks the number through LockerChecks, and
 * both fields are final, so an instance keeps the values it was built with.
 */
package ru.ralriro.model.locker.controller;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import proguard.annotation.Keep;

import ru.ralriro.model.locker.LockerChecks;

@Schema(description = "Состояние контроллера")
@Keep
public class ControllerState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Порядковый номер контроллера
     */
    @Schema(description = "Порядковый номер контроллера",
            example = "1",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("controllerNumber")
    private final int controllerNumber;

    /**
     * Флаг неисправности
     */
    @Schema(description = "Флаг неисправности",
            example = "false",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "true,false")
    @SerializedName("malfunction")
    private final boolean malfunction;

    /**
     * Controller number validation is left to LockerChecks.checkControllerNumber, the same check
     * ControllerLinesState applies.
     */
    public ControllerState(int controllerNumber, boolean malfunction) {
        LockerChecks.checkControllerNumber(controllerNumber);
        this.controllerNumber = controllerNumber;
        this.malfunction = malfunction;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // An exact class match is required, so subclasses never compare equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        final ControllerState other = (ControllerState) o;
        // Both fields must match: (1, false) equals (1, false) but not (1, true) or (2, false).
        return controllerNumber == other.controllerNumber && malfunction == other.malfunction;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal states produce the same hash.
        return Objects.hash(controllerNumber, malfunction);
    }

    @Override
    public String toString() {
        return "ControllerState(controllerNumber=" + getControllerNumber() + ", malfunction=" + isMalfunction() + ")";
    }

    public int getControllerNumber() {
        return controllerNumber;
    }

    public boolean isMalfunction() {
        return malfunction;
    }
}
