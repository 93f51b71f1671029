/*
 * Describes one hardware device for API responses: its class, type and number, vendor and model,
 * serial, port, firmware and driver versions, protocol, free-form info, cash information, update
 * state, a validity date, mounting position and box specifications. Instances are meant to be made
 * through the nested DeviceInfoBuilder, which checks the identifying triple (class and number in
 * 0..100 inclusive, a non-empty type), starts text fields as empty strings and the box list as an
 * empty list, turns a Date into a LocalDate and then calls the all-fields constructor. The other
 * constructors are deprecated and do no checking. Equality and hashing use the identifying and
 * descriptive fields only, not driver, cash, update, validity, position or box data.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import proguard.annotation.Keep;

/**
 * Apart from the two deprecated setters for model and driver, no method changes a field once a
 * constructor has returned.
 */
@Schema(description = "Информация об устройстве")
@Keep
public class DeviceInfo implements Serializable {
    /**
     * Fixed version for Java serialization; serialized instances read back only while it stays
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    //<editor-fold defaultstate="collapsed" desc="Поля">
    /**
     * класс устройства
     */
    @Schema(description = "Класс устройства", example = "1", requiredMode = Schema.RequiredMode.REQUIRED)
    private int deviceClass;

    /**
     * тип устройства
     */
    @Schema(description = "Тип устройства", example = "stub", requiredMode = Schema.RequiredMode.REQUIRED)
    private String deviceType;

    /**
     * номер устройства
     */
    @Schema(description = "Номер устройства", example = "2", requiredMode = Schema.RequiredMode.REQUIRED)
    private int number = 0;

    /**
     * производитель
     */
    @Schema(description = "Производитель устройства", example = "Soft-logic")
    private String vendor = "";

    /**
     * модель устройства
     */
    @Schema(description = "Модель устройства", example = "STUB, 00")
    private String model = "";

    /**
     * серийный номер устройства
     */
    @Schema(description = "Серийный номер", example = "A000001")
    private String serial = "";

    /**
     * порт/адрес устройства
     */
    @Schema(description = "Порт/адрес устройства", example = "/dev/ttyACM0")
    private String port = "";

    /**
     * версия прошивки
     */
    @Schema(description = "Версия прошивки", example = "1.0.0")
    private String firmware = "";

    /**
     * доп версия прошивки/базы
     */
    @Schema(description = "Версия прошивки 1", example = "2.0.0")
    private String firmware1 = "";

    /**
     * доп версия прошивки/базы
     */
    @Schema(description = "Версия прошивки", example = "3.0.0")
    private String firmware2 = "";

    /**
     * протокол работы
     */
    @Schema(description = "Протокол работы", example = "stub")
    private String proto = "";

    /**
     * доп информация
     */
    @Schema(description = "Доп информация", example = "width:80, margin:1, scroll:0, eject:0, enc:866")
    private String info = "";

    /**
     * Версия драйвера
     */
    @Schema(description = "Версия драйвера", example = "c2.0.2/2.0.1")
    private String driver = "";

    /**
     * Информация о наличии
     */
    @Schema(description = "Информация о наличии")
    private CashInfo cashInfo;

    /**
     * Флаг наличия обновлений
     */
    @Schema(description = "Наличие обновлений прошивок")
    private boolean hasUpdate;

    /**
     * Список файлов обновлений
     */
    @Schema(description = "Список файлов обновлений")
    private List<String> updateList;

    /**
     * Only validity and boxSpecifications carry SerializedName, and each uses its own field name,
     * so Gson writes every field here under the field's name.
     */
    @Schema(description = "Срок валидности критичного компонента")
    @SerializedName(value = "validity")
    private LocalDate validity;

    @Schema(description = "Позиция установки устройства", example = "BottomCenter")
    private DevicePosition position;

    /**
     * Null when created through a deprecated constructor; an empty list by default when created
     * through the builder.
     */
    @Schema(description = "Информация о боксах устройства")
    @SerializedName(value = "boxSpecifications")
    private List<BoxSpecificationDto> boxSpecifications;
    //</editor-fold>

    /**
     * Конструктор
     *
     * @deprecated Используйте {@link ru.ralriro.model.hardware.DeviceInfo.DeviceInfoBuilder}
     */
    @Deprecated
    public DeviceInfo() {
        // Leaves deviceClass 0 and deviceType null, the strings at their empty defaults, and
        // cashInfo, both lists, validity and position null; none of the builder's range checks
        // run.
        super();
    }

    /**
     * Конструктор
     *
     * @param deviceClass класс устройства
     * @param deviceType  тип устройства
     * @deprecated Используйте {@link ru.ralriro.model.hardware.DeviceInfo.DeviceInfoBuilder}
     */
    @Deprecated
    public DeviceInfo(int deviceClass, String deviceType) {
        // Sets only the identifiers and does not check them, so a negative class or a null type is
        // accepted here, unlike in the builder.
        super();
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
    }

    /**
     * Конструктор
     *
     * @param deviceClass класс устройства
     * @param deviceType  тип устройства
     * @param number      номер устройства
     * @deprecated Используйте {@link ru.ralriro.model.hardware.DeviceInfo.DeviceInfoBuilder}
     */
    @Deprecated
    public DeviceInfo(int deviceClass, String deviceType, int number) {
        // Same as the two-argument form plus the number, again without the builder's 0..100 range
        // check.
        super();
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.number = number;
    }

    /**
     * Конструктор
     *
     * @param vendor производитель устройства
     * @param model  модель устройства
     * @param driver версия драйвера
     * @deprecated Используйте {@link ru.ralriro.model.hardware.DeviceInfo.DeviceInfoBuilder}
     */
    @Deprecated
    public DeviceInfo(String vendor, String model, String driver) {
        // Leaves deviceClass 0 and deviceType null; since driver takes no part in equality, two
        // such instances with the same vendor and model and otherwise default fields compare equal
        // even when their drivers differ.
        super();
        this.vendor = vendor;
        this.model = model;
        this.driver = driver;
    }

    /**
     * Stores every argument as given, nulls and list references included; this is what the
     * builder's build() calls, and all validation lives in the builder, not here.
     */
    public DeviceInfo(int deviceClass, String deviceType, int number,
            String vendor, String model, String serial,
            String port, String firmware, String firmware1, String firmware2,
            String proto, String info, String driver,
            CashInfo cashInfo, boolean hasUpdate, List<String> updateList, LocalDate validity,
            DevicePosition position, List<BoxSpecificationDto> boxSpecifications) {
        super();
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.number = number;
        this.vendor = vendor;
        this.model = model;
        this.serial = serial;
        this.port = port;
        this.firmware = firmware;
        this.firmware1 = firmware1;
        this.firmware2 = firmware2;
        this.proto = proto;
        this.info = info;
        this.driver = driver;
        this.cashInfo = cashInfo;
        this.hasUpdate = hasUpdate;
        this.updateList = updateList;
        this.validity = validity;
        this.position = position;
        this.boxSpecifications = boxSpecifications;
    }

    /**
     * @return производитель устройства
     */
    public String getVendor() {
        return this.vendor;
    }

    /**
     * @return модель устройства
     */
    public String getModel() {
        return this.model;
    }

    /**
     * Установка модели
     */
    @Deprecated
    public void setModel(String model) {
        // Model is part of equals and hashCode, so calling this on an instance held in a HashSet
        // or used as a HashMap key leaves it unreachable by lookup.
        this.model = model;
    }

    /**
     * @return порт/адрес устройства
     */
    public String getPort() {
        return this.port;
    }

    /**
     * @return серийный номер устройства
     */
    public String getSerial() {
        return this.serial;
    }

    /**
     * @return версия прошивки
     */
    public String getFirmware() {
        return this.firmware;
    }

    /**
     * @return версия дополнительной прошивки/базы
     */
    public String getFirmware1() {
        return this.firmware1;
    }

    /**
     * @return версия прошивки
     */
    public String getFirmware2() {
        return this.firmware2;
    }

    /**
     * @return протокол работы
     */
    public String getProto() {
        return this.proto;
    }

    /**
     * @return доп информация об устройстве
     */
    public String getInfo() {
        return this.info;
    }

    /**
     * @return версия драйвера, которым управляется устройство
     */
    public String getDriver() {
        return this.driver;
    }

    /**
     * Установка версии драйвера
     */
    @Deprecated
    public void setDriver(String driver) {
        // Driver is not part of equals or hashCode, so this setter leaves both unchanged.
        this.driver = driver;
    }

    /**
     * @return тип устройства
     */
    public String getDeviceType() {
        return this.deviceType;
    }

    /**
     * @return класс устройтсва
     */
    public int getDeviceClass() {
        return this.deviceClass;
    }

    /**
     * @return номер устройства
     */
    public int getNumber() {
        return this.number;
    }

    /**
     * @return Сведения о наличии
     */
    public CashInfo getCashInfo() {
        return this.cashInfo;
    }

    /**
     * @return признак наличия обновлений
     */
    public boolean isHasUpdate() {
        return this.hasUpdate;
    }

    /**
     * @return список файлов обновлений
     */
    public List<String> getUpdateList() {
        // Returns the stored list reference; it is null unless one was supplied through
        // withUpdateList or the all-fields constructor.
        return this.updateList;
    }

    /**
     * @return срок валидности критичного компонента
     */
    public LocalDate getValidity() {
        // Null unless set through the builder's withValidity with a non-null Date or through the
        // all-fields constructor.
        return validity;
    }

    /**
     * @return позиция установки устройства
     */
    public DevicePosition getPosition() {
        return this.position;
    }

    /**
     * @return информация о боксах устройства
     */
    public List<BoxSpecificationDto> getBoxSpecifications() {
        return boxSpecifications;
    }

    @Override
    public int hashCode() {
        // Starts from 7 and folds in twelve fields by multiplying by 41 and adding each field's
        // int value or string hash, with 0 for a null string; int overflow wraps silently. For
        // example, deviceClass 1 gives 41 * 7 + 1 = 288 after the first step. It covers exactly
        // the fields equals compares, so equal objects hash alike.
        int hash = 7;
        hash = 41 * hash + this.deviceClass;
        hash = 41 * hash + (this.deviceType != null ? this.deviceType.hashCode() : 0);
        hash = 41 * hash + this.number;
        hash = 41 * hash + (this.vendor != null ? this.vendor.hashCode() : 0);
        hash = 41 * hash + (this.model != null ? this.model.hashCode() : 0);
        hash = 41 * hash + (this.serial != null ? this.serial.hashCode() : 0);
        hash = 41 * hash + (this.port != null ? this.port.hashCode() : 0);
        hash = 41 * hash + (this.firmware != null ? this.firmware.hashCode() : 0);
        hash = 41 * hash + (this.firmware1 != null ? this.firmware1.hashCode() : 0);
        hash = 41 * hash + (this.firmware2 != null ? this.firmware2.hashCode() : 0);
        hash = 41 * hash + (this.proto != null ? this.proto.hashCode() : 0);
        hash = 41 * hash + (this.info != null ? this.info.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null and for any object whose runtime class differs, so a subclass
        // instance is never equal to a plain DeviceInfo.
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final DeviceInfo other = (DeviceInfo)obj;
        // Primitives are compared directly and strings with Objects.equals, which treats two nulls
        // as equal; driver, cashInfo, hasUpdate, updateList, validity, position and
        // boxSpecifications are not compared.
        if (this.deviceClass != other.deviceClass) {
            return false;
        }
        if (!Objects.equals(this.deviceType, other.deviceType)) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        if (!Objects.equals(this.vendor, other.vendor)) {
            return false;
        }
        if (!Objects.equals(this.model, other.model)) {
            return false;
        }
        if (!Objects.equals(this.serial, other.serial)) {
            return false;
        }
        if (!Objects.equals(this.port, other.port)) {
            return false;
        }
        if (!Objects.equals(this.firmware, other.firmware)) {
            return false;
        }
        if (!Objects.equals(this.firmware1, other.firmware1)) {
            return false;
        }
        if (!Objects.equals(this.firmware2, other.firmware2)) {
            return false;
        }
        if (!Objects.equals(this.proto, other.proto)) {
            return false;
        }
        return Objects.equals(this.info, other.info);
    }

    @Override
    public String toString() {
        // Unlike equals, includes every field, driver, cash, update, validity, position and box
        // data among them, read through the getters.
        return "DeviceInfo(deviceClass=" + this.getDeviceClass() + ", deviceType=" + this.getDeviceType() + ", number="
                + this.getNumber() + ", vendor=" + this.getVendor() + ", model=" + this.getModel() + ", serial=" + this
                .getSerial() + ", port=" + this.getPort() + ", firmware=" + this.getFirmware() + ", firmware1=" + this
                .getFirmware1() + ", firmware2=" + this.getFirmware2() + ", proto=" + this.getProto() + ", info=" + this
                .getInfo() + ", driver=" + this.getDriver() + ", cashInfo=" + this.getCashInfo() + ", hasUpdate=" + this
                .isHasUpdate() + ", updateList=" + this.getUpdateList() + ", validity=" + this.getValidity() +
                ", position=" + this.getPosition() + ", boxSpecifications=" + this.getBoxSpecifications() + ")";
    }

    /**
     * Builder для {@link DeviceInfo}
     */
    @SuppressWarnings("unused")
    public static class DeviceInfoBuilder {
        /**
         * The identifying triple is final and checked once in the constructor; the other values
         * can be replaced by calling their with method again, the last call winning.
         */
        private final int deviceClass;
        private final String deviceType;
        private final int number;

        //<editor-fold defaultstate="collapsed" desc="Поля">
        private String vendor = "";

        private String model = "";

        private String serial = "";

        private String port = "";

        private String firmware = "";

        private String firmware1 = "";

        private String firmware2 = "";

        private String proto = "";

        private String info = "";

        private String driver = "";

        /**
         * cashInfo, updateList, validity and position stay null unless their with method is
         * called.
         */
        private CashInfo cashInfo;

        private boolean hasUpdate;

        private List<String> updateList;

        private LocalDate validity;

        private DevicePosition position;

        /**
         * Unlike the field in DeviceInfo, this starts as an empty list, so a built object has a
         * non-null list unless withBoxSpecifications(null) is called; each object built from this
         * builder receives this same list instance.
         */
        private List<BoxSpecificationDto> boxSpecifications = new LinkedList<>();
        //</editor-fold>

        /**
         * @param deviceClass Класс устройчтва
         * @param deviceType  Тип устройства
         */
        public DeviceInfoBuilder(final int deviceClass, final String deviceType) {
            // Delegates with number 0, so the same type and range checks apply.
            this(deviceClass, deviceType, 0);
        }

        /**
         * @param deviceClass Класс устройчтва
         * @param deviceType  Тип устройства
         * @param number      Номер устройства
         */
        public DeviceInfoBuilder(final int deviceClass, final String deviceType, final int number) {
            // Bounds are inclusive: class 100 and number 100 pass, while 101 or -1 throw
            // IllegalArgumentException naming the value. Checks run as class, then type, then
            // number, so only the first failure is reported.
            if (deviceClass < 0 || deviceClass > 100) {
                throw new IllegalArgumentException("Wrong device class: " + deviceClass);
            }
            // Rejects both null and an empty type; a type made only of spaces passes.
            if (deviceType == null || deviceType.isEmpty()) {
                throw new IllegalArgumentException("Wrong device type: " + deviceType);
            }
            if (number < 0 || number > 100) {
                throw new IllegalArgumentException("Wrong device number: " + number);
            }
            this.deviceClass = deviceClass;
            this.deviceType = deviceType;
            this.number = number;
        }

        /**
         * Передача всей информации об устройстве
         *
         * @param id {@link DeviceId}
         */
        public DeviceInfoBuilder(final DeviceId id) {
            // Reads the triple from the id and passes it through the checking constructor; a null
            // id fails with NullPointerException on the first getter call, before any check.
            this(id.getDeviceClass(), id.getType(), id.getNumber());
        }

        /**
         * Each with method stores its argument unchecked and returns this for chaining; passing
         * null replaces the empty-string default with null in the built object.
         */
        public DeviceInfoBuilder withVendor(final String vendor) {
            this.vendor = vendor;
            return this;
        }

        public DeviceInfoBuilder withModel(final String model) {
            this.model = model;
            return this;
        }

        public DeviceInfoBuilder withSerial(final String serial) {
            this.serial = serial;
            return this;
        }

        public DeviceInfoBuilder withPort(final String port) {
            this.port = port;
            return this;
        }

        public DeviceInfoBuilder withFirmware(final String firmware) {
            this.firmware = firmware;
            return this;
        }

        public DeviceInfoBuilder withFirmware1(final String firmware1) {
            this.firmware1 = firmware1;
            return this;
        }

        public DeviceInfoBuilder withFirmware2(final String firmware2) {
            this.firmware2 = firmware2;
            return this;
        }

        public DeviceInfoBuilder withProto(final String proto) {
            this.proto = proto;
            return this;
        }

        public DeviceInfoBuilder withInfo(final String info) {
            this.info = info;
            return this;
        }

        /**
         * Returns false both for the empty default and for a null set through withInfo(null); only
         * non-empty text counts.
         */
        public boolean hasInfo() {
            return this.info != null && !this.info.isEmpty();
        }

        public DeviceInfoBuilder withDriver(final String driver) {
            this.driver = driver;
            return this;
        }

        public DeviceInfoBuilder withCashInfo(final CashInfo cashInfo) {
            this.cashInfo = cashInfo;
            return this;
        }

        public DeviceInfoBuilder withHasUpdate(final boolean hasUpdate) {
            this.hasUpdate = hasUpdate;
            return this;
        }

        /**
         * Stores the caller's list reference itself, so later changes to that list show in every
         * object built from this builder.
         */
        public DeviceInfoBuilder withUpdateList(final List<String> updateList) {
            this.updateList = updateList;
            return this;
        }

        /**
         * Converts the instant to a calendar date in the JVM's default time zone, so the result
         * depends on that zone: an instant at 01:00 UTC becomes the previous day in a zone at
         * UTC-05:00. A null date is ignored and keeps any earlier value instead of clearing it.
         */
        public DeviceInfoBuilder withValidity(final Date date) {
            if (date != null) {
                this.validity = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
            return this;
        }

        public DeviceInfoBuilder withPosition(final DevicePosition position) {
            this.position = position;
            return this;
        }

        public DeviceInfoBuilder withBoxSpecifications(final List<BoxSpecificationDto> boxSpecifications) {
            this.boxSpecifications = boxSpecifications;
            return this;
        }

        /**
         * Конструирует и возвращает объект {@link ru.ralriro.model.hardware.DeviceInfo}
         *
         * @return Сформированный объект {@link ru.ralriro.model.hardware.DeviceInfo}
         */
        public DeviceInfo build() {
            // Passes every value, list references included, to the all-fields constructor; build
            // can be called more than once, and each call returns a new object sharing those
            // references.
            return new DeviceInfo(this.deviceClass, this.deviceType, this.number,
                    this.vendor, this.model, this.serial,
                    this.port, this.firmware, this.firmware1, this.firmware2,
                    this.proto, this.info, this.driver,
                    this.cashInfo, this.hasUpdate, this.updateList, this.validity,
                    this.position, this.boxSpecifications);
        }
    }

}
