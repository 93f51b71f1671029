package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import proguard.annotation.Keep;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Value object identified by class, number, state and flags; state holds one of the STATE_ codes
 * and flags is a bitmask.
 */
@Schema(description = "Общая информация о состоянии устройства")
@Keep
public class DeviceState implements Serializable {
    /**
     * Fixed at 1, so serialized forms from before a field change still load, with any added field
     * left at its default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Все в порядке.
     */
    public static final int STATE_OK = 0;

    /**
     * Невозможно создать устройство, однако его настройка присутствует в конфиге.
     */
    public static final int STATE_CREATING_ERROR = -1;

    /**
     * Ошибка ввода-вывода.
     */
    public static final int STATE_IO_ERROR = -2;

    /**
     * Пустой.
     */
    public static final int STATE_EMPTY = -3;

    /**
     * Занят.
     */
    public static final int STATE_BUSY = -4;

    /**
     * Зажеван.
     */
    public static final int STATE_JAM = -5;

    /**
     * Статус еще не запрошен (Можно интерпретировать как ошибку).
     */
    public static final int STATE_UNKNOWN = -6;

    /**
     * Общая ошибка устройства.
     */
    public static final int STATE_COMMON_ERROR = -7;

    /**
     * Устройство находится на сервисном обслуживании. Например, производится обновление прошивки.
     */
    public static final int STATE_SERVICING = -8;

    /**
     * Устройство отсутствует (нет конфига, деактивировано явно).
     */
    public static final int STATE_MISSING = -100;

    /**
     * There are no flags.
     */
    public static final int FLAG_OK = 0x00000000;

    /**
     * Unstable connection flag (the highest bit of the flags).
     */
    public static final int FLAG_UNSTABLE_CONNECTION = 0x80000000;

    /**
     * The same class codes key DeviceClassNames and the message keys built in StateMessages.
     */
    @Schema(description = "Класс устройства", requiredMode = REQUIRED, example = "2")
    @SerializedName("deviceClass")
    private final int deviceClass;

    @Schema(description = "Номер устройства", requiredMode = REQUIRED, example = "0")
    @SerializedName("number")
    private final int number;

    @Schema(
            description = "Статус устройства:\n" +
                    "0 - Всё в порядке;\n" +
                    "-1 - Невозможно создать устройство, однако его настройка присутствует в конфиге;\n" +
                    "-2 - Ошибка ввода-вывода;\n" +
                    "-3 - Пустой;\n" +
                    "-4 - Занят;\n" +
                    "-5 - Зажеван;\n" +
                    "-6 - Статус еще не запрошен (Можно интерпретировать как ошибку);\n" +
                    "-7 - Общая ошибка устройства;\n" +
                    "-8 - Устройство находится на сервисном обслуживании. " +
                    "Например, производится обновление прошивки;\n" +
                    "-100 - Устройство отсутствует (нет конфига, деактивировано явно).\n",
            example = "3",
            requiredMode = REQUIRED
    )
    @SerializedName("state")
    private final int state;

    /**
     * With FLAG_UNSTABLE_CONNECTION set, the highest bit is set and the int is negative, so tests
     * must use != 0 rather than > 0.
     */
    @Schema(description = "Флаги устройства", example = "0", requiredMode = REQUIRED)
    @SerializedName("flags")
    private int flags;

    /**
     * Number and flags default to 0, so this is device 0 with FLAG_OK.
     */
    public DeviceState(int deviceClass, int state) {
        this(deviceClass, state, 0);
    }

    public DeviceState(int deviceClass, int state, int flags) {
        this(deviceClass, 0, state, flags);
    }

    public DeviceState(int deviceClass, int number, int state, int flags) {
        this.deviceClass = deviceClass;
        this.number = number;
        this.state = state;
        this.flags = flags;
    }

    /**
     * Determines if there are no internal errors of the device.
     * Note: Returns <code>false</code> if the device is missing too!
     */
    public boolean isOk() {
        // Only STATE_OK counts; every negative code gives false.
        return state == STATE_OK;
    }

    /**
     * Determines if the device is missing for some reason.
     */
    public boolean isMissing() {
        return state == STATE_MISSING;
    }

    /**
     * Checks if the specified flag is set.
     *
     * @param flag the flag bitmask
     */
    public boolean hasFlag(int flag) {
        // True if any bit of the mask is set, so a multi-bit mask matches on a partial overlap.
        // FLAG_OK (0) always gives false.
        return (flags & flag) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Subclasses pass this check too and compare on the same four fields.
        if (!(o instanceof DeviceState)) return false;

        DeviceState other = (DeviceState) o;
        return deviceClass == other.deviceClass &&
                number == other.number &&
                state == other.state &&
                this.flags == other.flags;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal states share a hash code.
        return Objects.hash(deviceClass, number, state, flags);
    }

    //CHECKSTYLE.OFF
    @Override
    public String toString() {
        return "DeviceState(deviceClass=" + getDeviceClass() + ", number=" + getNumber() + ", state=" + getState() + ", flags=" + getFlags() + ")";
    }
    //CHECKSTYLE.ON

    public int getDeviceClass() {
        return deviceClass;
    }

    public int getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }
}
