/*
 * Mutable holder for what is known about a device being initialized: identity, hardware and
 * firmware details, port, active driver, cache info and update status. BaseWebcamDriver, for one,
 * builds it with the class/type constructor and fills the rest through setters. String fields
 * start empty. deviceType is the exception and stays null under the no-argument and
 * vendor/model/driver constructors. equals and hashCode look only at identity and version fields,
 * so two instances that differ only in driver, cashInfo or update state compare equal.
 */
package ru.torteza.hdw.handling;

import java.util.List;

/**
 * Вся информация об инициализируемом устройстве в одном месте
 */
public class DeviceInfo {
    /**
     * Stays 0 unless a class/type constructor or setDeviceClass supplies it.
     */
    private short deviceClass;
    private String deviceType; //обычно, имя драйвера
    /**
     * Set only by the three-argument class/type constructor; no setter exists, so it stays 0
     * otherwise.
     */
    private short number = 0; //номер устройства для случая когда устройстов с данным драйвером несколько
    private String vendor = "";
    private String model = "";
    private String serial = "";
    private String port = "";
    private String firmware = ""; //версия основного ПО устройства
    private String firmware1 = ""; //1 дополнительная версия
    private String firmware2 = ""; //2 дополнительная версия
    private String proto = ""; //версия протокола обмена
    private String info = "";
    private String driver = ""; //реализация использующаяся в данный момент
    /**
     * Null until setCashInfo is called; excluded from equals and hashCode.
     */
    private CashInfo cashInfo; //информация о кэш системе
    /**
     * Like updateList, ignored by equals and hashCode, so update state never affects equality.
     */
    private boolean hasUpdate;
    /**
     * Null until setUpdateList is called; the list is stored and returned by reference.
     */
    private List<String> updateList;

    /**
     * Leaves deviceClass 0, deviceType null and every other string empty.
     */
    public DeviceInfo() {
    }

    /**
     * Number stays 0, so this form suits the single-instance case;
     * BaseWebcamDriver.createDeviceInfo uses it.
     */
    public DeviceInfo(short deviceClass, String deviceType) {
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
    }

    public DeviceInfo(short deviceClass, String deviceType, short number) {
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.number = number;
    }

    /**
     * Leaves deviceClass 0 and deviceType null, so equals will only match another instance that
     * also lacks a type.
     */
    public DeviceInfo(String vendor, String model, String driver) {
        this.vendor = vendor;
        this.model = model;
        this.driver = driver;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmware1() {
        return firmware1;
    }

    public void setFirmware1(String firmware1) {
        this.firmware1 = firmware1;
    }


    public String getFirmware2() {
        return firmware2;
    }

    public void setFirmware2(String firmware2) {
        this.firmware2 = firmware2;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * The driver value is not part of equals or hashCode, so changing it does not alter equality
     * or the hash.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    public short getNumber() {
        return number;
    }

    public CashInfo getCashInfo() {
        return cashInfo;
    }

    public void setCashInfo(CashInfo cashInfo) {
        this.cashInfo = cashInfo;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public List<String> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(List<String> updateList) {
        this.updateList = updateList;
    }

    @Override
    public String toString() {
        // Prints every field, including those that equals ignores, so two equal instances can
        // print differently.
        return "DeviceInfo{" +
                "deviceClass=" + deviceClass +
                ", deviceType='" + deviceType + '\'' +
                ", number=" + number +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", serial='" + serial + '\'' +
                ", port='" + port + '\'' +
                ", firmware='" + firmware + '\'' +
                ", firmware1='" + firmware1 + '\'' +
                ", firmware2='" + firmware2 + '\'' +
                ", proto='" + proto + '\'' +
                ", info='" + info + '\'' +
                ", driver='" + driver + '\'' +
                ", cashInfo=" + cashInfo +
                ", hasUpdate=" + hasUpdate +
                ", updateList=" + updateList +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts from 7 and, for each field, multiplies by 41 and adds the field's value, with a
        // null string counting as 0; int overflow simply wraps. With deviceClass 23 the first step
        // gives 41*7+23 = 310. It covers exactly the fields equals compares, so equal instances
        // always hash alike.
        int hash = 7;
        // The short is widened to int, so a negative class code lowers the hash rather than
        // failing.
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
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // DeviceInfo, keeping equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceInfo other = (DeviceInfo) obj;
        // Fields are checked in declaration order and the first mismatch returns false.
        if (this.deviceClass != other.deviceClass) {
            return false;
        }
        // String fields are compared null-safely: two nulls match, null against any value does
        // not, and an empty string is not equal to null.
        if ((this.deviceType == null) ? (other.deviceType != null) : !this.deviceType.equals(other.deviceType)) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        if ((this.vendor == null) ? (other.vendor != null) : !this.vendor.equals(other.vendor)) {
            return false;
        }
        if ((this.model == null) ? (other.model != null) : !this.model.equals(other.model)) {
            return false;
        }
        if ((this.serial == null) ? (other.serial != null) : !this.serial.equals(other.serial)) {
            return false;
        }
        if ((this.port == null) ? (other.port != null) : !this.port.equals(other.port)) {
            return false;
        }
        if ((this.firmware == null) ? (other.firmware != null) : !this.firmware.equals(other.firmware)) {
            return false;
        }
        if ((this.firmware1 == null) ? (other.firmware1 != null) : !this.firmware1.equals(other.firmware1)) {
            return false;
        }
        if ((this.firmware2 == null) ? (other.firmware2 != null) : !this.firmware2.equals(other.firmware2)) {
            return false;
        }
        if ((this.proto == null) ? (other.proto != null) : !this.proto.equals(other.proto)) {
            return false;
        }
        if ((this.info == null) ? (other.info != null) : !this.info.equals(other.info)) {
            return false;
        }
        // Reached only when the class, both numeric fields and all ten compared strings match.
        return true;
    }
}
