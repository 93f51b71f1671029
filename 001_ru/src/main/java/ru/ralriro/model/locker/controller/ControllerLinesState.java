/*
 * Serializable value recording which lines of one controller are open, tagged with a context
 * token; the annotations set the Gson names and the Swagger schema. The constructor checks the
 * controller number and rejects a null set, and equals and hashCode compare all three fields.
 */
package ru.ralriro.model.locker.controller;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import proguard.annotation.Keep;

import ru.ralriro.model.locker.LockerChecks;

@Schema(description = "Список открытых ячеек конкретного шкафа")
@Keep
public class ControllerLinesState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Токен контекста изменения состояний линий
     */
    @SerializedName("contextToken")
    @Schema(description = "Токен контекста изменения состояний линий", example = "ebf5b38a-1740-11eb-adc1-0242ac120002")
    private final UUID contextToken;

    /**
     * Порядковый номер контроллера, которому соответствует данное состояние шкафа
     */
    @Schema(description = "Порядковый номер контроллера",
            example = "1",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("controllerNumber")
    private final int controllerNumber;

    /**
     * Открытые линии(дверки). может быть пустым
     */
    @Schema(description = "Открытые линии(дверки). может быть пустым",
            example = "[\"1\", \"2\", \"3\"]")
    @SerializedName("openLines")
    private final Set<Integer> openLines;

    /**
     * A null contextToken is accepted, and Objects.equals and Objects.hash handle it; the set is
     * stored without copying, so later changes by the caller also change equality and hash.
     */
    public ControllerLinesState(UUID contextToken, int controllerNumber, Set<Integer> openLines) {
        LockerChecks.checkControllerNumber(controllerNumber);
        if (openLines == null) {
            throw new IllegalArgumentException("Open lines is null");
        }
        this.contextToken = contextToken;
        this.controllerNumber = controllerNumber;
        this.openLines = openLines;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        final ControllerLinesState other = (ControllerLinesState) o;
        return controllerNumber == other.controllerNumber && Objects.equals(contextToken, other.contextToken) &&
               openLines.equals(other.openLines);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextToken, controllerNumber, openLines);
    }

    @Override
    public String toString() {
        return "ControllerLinesState(contextToken=" + getContextToken() + ", controllerNumber=" + getControllerNumber()
                + ", openLines=" + getOpenLines() + ")";
    }

    public UUID getContextToken() {
        return contextToken;
    }

    public int getControllerNumber() {
        return controllerNumber;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this state.
     */
    public Set<Integer> getOpenLines() {
        return openLines;
    }
}
