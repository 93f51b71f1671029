/*
 * Unchangeable description of one tray in a group of trays: number, type, capacity, content type
 * and four flags for loading, extraction and low or high level warnings. The constructor copies
 * every argument without checks, so a type outside TYPE_MAIN, TYPE_REJECT and TYPE_CHANNEL, a
 * non-positive capacity or a null content type are kept as given. Gson uses the SerializedName
 * keys, which match the field names.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

@Keep
public class BoxSpecificationDto {
    /**
     * Tray type codes 0 to 2 for the type field; nothing in this class enforces them.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_REJECT = 1;
    public static final int TYPE_CHANNEL = 2;
    /**
     * Номер лтока в группе лотков
     */
    @SerializedName(value = "number")
    private final int number;

    /**
     * Тип лотка
     */
    @SerializedName(value = "type")
    private final int type;

    /**
     * Вместимость
     */
    @SerializedName(value = "capacity")
    private final int capacity;

    /**
     * Тип хранимого значения
     */
    @SerializedName(value = "contentType")
    private final String contentType;

    /**
     * Возможность загрузки
     */
    @SerializedName(value = "canLoad")
    private final boolean canLoad;

    /**
     * Возможность выдачи
     */
    @SerializedName(value = "canExtract")
    private final boolean canExtract;

    /**
     * Предупреждать о малом количестве
     */
    @SerializedName(value = "warningOnLowLevel")
    private final boolean warningOnLowLevel;

    /**
     * Предупреждать о большом количестве
     */
    @SerializedName(value = "warningOnHighLevel")
    private final boolean warningOnHighLevel;

    /**
     * Arguments are assigned in declaration order; the four booleans are positional, so swapping
     * two of them still compiles and silently changes their meaning.
     */
    public BoxSpecificationDto(int number, int type, int capacity, String contentType,
                               boolean canLoad, boolean canExtract, boolean warningOnLowLevel,
                               boolean warningOnHighLevel) {
        this.number = number;
        this.type = type;
        this.capacity = capacity;
        this.contentType = contentType;
        this.canLoad = canLoad;
        this.canExtract = canExtract;
        this.warningOnLowLevel = warningOnLowLevel;
        this.warningOnHighLevel = warningOnHighLevel;
    }

    public int getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isCanLoad() {
        return canLoad;
    }

    public boolean isCanExtract() {
        return canExtract;
    }

    public boolean isWarningOnLowLevel() {
        return warningOnLowLevel;
    }

    public boolean isWarningOnHighLevel() {
        return warningOnHighLevel;
    }

    @Override
    public String toString() {
        // Lists all eight values through their getters in the Name(field=value, ...) form, with a
        // null content type printed as null.
        return "BoxSpecificationDto(number=" + this.getNumber() + ", type=" + this.getType() + ", capacity=" + this.getCapacity() + ", contentType=" + this.getContentType() + ", canLoad=" + this.isCanLoad() + ", canExtract=" + this.isCanExtract() + ", warningOnLowLevel=" + this.isWarningOnLowLevel() + ", warningOnHighLevel=" + this.isWarningOnHighLevel() + ")";
    }
}
