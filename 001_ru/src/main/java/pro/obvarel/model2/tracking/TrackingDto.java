/*
 * Describes one event recorded at a point: its module, source and sub-source, a positive or
 * negative state, optional extra text and the time at the point, mapped to JSON names for Gson and
 * described for an OpenAPI schema. The constructor rejects null for every argument except extra
 * and gives each instance a fresh random UUID. Two objects built from identical arguments
 * therefore still differ in their event id. All fields are final, with getters only, and toString
 * prints every field for logs.
 */
package pro.obvarel.model2.tracking;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.UUID;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Трэкинг событий на точках")
@Keep
public class TrackingDto {

    /**
     * Not a constructor parameter; it is generated inside the constructor, so callers cannot
     * choose or reuse an id.
     */
    @SerializedName("eventUUID")
    @Schema(description = "UUID события", example = "123e4567-e89b-42d3-a456-556642440000", requiredMode = Schema.RequiredMode.REQUIRED)
    private final UUID eventUUID;

    @SerializedName("module")
    @Schema(description = "Тип трэкинга", example = "Network", requiredMode = Schema.RequiredMode.REQUIRED)
    private final TrackingModule module;

    @SerializedName("source")
    @Schema(description = "Источник", example = "ACME", requiredMode = Schema.RequiredMode.REQUIRED)
    private final String source;

    @SerializedName("subSource")
    @Schema(description = "Подысточник", example = "SS_ACME", requiredMode = Schema.RequiredMode.REQUIRED)
    private final String subSource;

    @SerializedName("state")
    @Schema(description = "Статус трэкинга\n" +
            "Positive - Положительный факт (статистическое событие, восстановление работы)\n" +
            "Negative - Отрицательный факт (неисправность, ошибка)\n",
            example = "Positive", requiredMode = Schema.RequiredMode.REQUIRED)
    private final TrackingState state;

    /**
     * The only optional field: the constructor does not check it, so it may be null.
     */
    @SerializedName("extra")
    @Schema(description = "Дополнительное описание проблемы", example = "Доп описание события", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    private final String extra;


    @SerializedName("datePoint")
    @Schema(description = "Дата события на точке", example = "2023-03-28T14:53:18.851+0700", requiredMode = Schema.RequiredMode.REQUIRED)
    private final Date datePoint;

    /**
     * Checks run in the order module, state, source, subSource, datePoint, so when several are
     * null the failure names the first of these, e.g. "module" before "source".
     */
    public TrackingDto(TrackingModule module, String source, String subSource, TrackingState state, String extra, Date datePoint) {
        Preconditions.checkNotNull(module, "module");
        Preconditions.checkNotNull(state, "state");
        Preconditions.checkNotNull(source, "source");
        Preconditions.checkNotNull(subSource, "subSource");
        Preconditions.checkNotNull(datePoint, "datePoint");
        // UUID.randomUUID() yields a random version 4 UUID, so ids carry no order or timestamp and
        // are not derived from the event's content.
        this.eventUUID = UUID.randomUUID();
        this.module = module;
        this.source = source;
        this.subSource = subSource;
        this.state = state;
        this.extra = extra;
        // The Date is stored by reference; since java.util.Date is mutable, a caller changing it
        // afterwards also changes this event's datePoint.
        this.datePoint = datePoint;
    }

    public UUID getEventUUID() {
        return eventUUID;
    }

    public TrackingModule getModule() {
        return module;
    }

    public String getSource() {
        return source;
    }

    public String getSubSource() {
        return subSource;
    }

    public TrackingState getState() {
        return state;
    }

    public String getExtra() {
        return extra;
    }

    public Date getDatePoint() {
        return datePoint;
    }

    @Override
    public String toString() {
        return "TrackingDto(eventUUID=" + this.getEventUUID() + ", module=" + this.getModule() + ", source=" + this.getSource() + ", subSource=" + this.getSubSource() + ", state=" + this.getState() + ", extra=" + this.getExtra() + ", datePoint=" + this.getDatePoint() + ")";
    }

}
