/*
 * Serializable record of one detected device: its category as a DeviceClass code, its model as a
 * DeviceType display name, and identifying strings such as vendor, model, serial, port, firmware
 * and protocol, plus an update flag and text. An instance is built from raw values, from a
 * DeviceType, or by copying another instance, then filled through setters. Equality compares the
 * model name and the identifying strings, leaving out deviceClass, info and the update fields.
 */
package ru.torteza.hardware.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    static final long serialVersionUID = -8955697835319816789L;
    /**
     * Holds a DeviceClass code, not the enum; DeviceClass.getValueByCode maps it back and gives
     * null for a code with no category.
     */
    private short deviceClass;
    /**
     * Display name of the model; it has no setter, so it is fixed once constructed.
     */
    private String deviceType;
    /**
     * The string fields start empty rather than null, but their setters accept null, which equals
     * and hashCode handle.
     */
    private String vendor = "";
    private String model = "";
    private String serial = "";
    private String port = "";
    private String firmware = "";
    private String firmware1 = "";
    private String firmware2 = "";
    private String proto = "";
    private String info = "";
    private boolean hasUpdate = false;
    private String updateInfo = "";

    /**
     * Stores both values as given, without checking them against DeviceClass or DeviceType.
     */
    public DeviceInfo(short deviceClass, String deviceType) {
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
    }

    /**
     * Takes the category code and display name from the constant, e.g. Sankyo gives deviceClass 7
     * and deviceType "sankyo3k5"; a null argument throws NullPointerException.
     */
    public DeviceInfo(DeviceType deviceType) {
        this.deviceClass = deviceType.getDeviceClass().getCode();
        this.deviceType = deviceType.getName();
    }

    /**
     * Copies every field one by one; Strings are immutable, so sharing their references leaves the
     * two objects independent.
     */
    public DeviceInfo(DeviceInfo deviceInfo) {
        this.deviceClass = deviceInfo.deviceClass;
        this.deviceType = deviceInfo.deviceType;
        this.firmware = deviceInfo.firmware;
        this.firmware1 = deviceInfo.firmware1;
        this.firmware2 = deviceInfo.firmware2;
        this.hasUpdate = deviceInfo.hasUpdate;
        this.info = deviceInfo.info;
        this.model = deviceInfo.model;
        this.port = deviceInfo.port;
        this.proto = deviceInfo.proto;
        this.serial = deviceInfo.serial;
        this.updateInfo = deviceInfo.updateInfo;
        this.vendor = deviceInfo.vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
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

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceType() {
        return deviceType;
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

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    @Override
    public String toString() {
        // Leaves out hasUpdate and updateInfo.
        return "DeviceInfo{" + "deviceClass=" + deviceClass + ", deviceType=" + deviceType + ", vendor=" + vendor + ", model=" + model + ", serial=" + serial + ", port=" + port + ", firmware=" + firmware + ", firmware1=" + firmware1 + ", firmware2=" + firmware2 + ", proto=" + proto + ", info=" + info + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain DeviceInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceInfo other = (DeviceInfo) obj;
        // Each field check treats two nulls as equal and a null against a value as different.
        if ((this.deviceType == null) ? (other.deviceType != null) : !this.deviceType.equals(other.deviceType)) {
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
        // deviceClass, info, hasUpdate and updateInfo are not compared.
        return true;
    }

    @Override
    public int hashCode() {
        // Seed 5, then each field folds in as hash = 31 * hash + value, with null counting as 0
        // and int overflow wrapping; deviceClass 3 gives 31 * 5 + 3 = 158 after the first step.
        int hash = 5;
        hash = 31 * hash + this.deviceClass;
        hash = 31 * hash + (this.deviceType != null ? this.deviceType.hashCode() : 0);
        hash = 31 * hash + (this.vendor != null ? this.vendor.hashCode() : 0);
        hash = 31 * hash + (this.model != null ? this.model.hashCode() : 0);
        hash = 31 * hash + (this.serial != null ? this.serial.hashCode() : 0);
        hash = 31 * hash + (this.port != null ? this.port.hashCode() : 0);
        hash = 31 * hash + (this.firmware != null ? this.firmware.hashCode() : 0);
        hash = 31 * hash + (this.firmware1 != null ? this.firmware1.hashCode() : 0);
        hash = 31 * hash + (this.firmware2 != null ? this.firmware2.hashCode() : 0);
        hash = 31 * hash + (this.proto != null ? this.proto.hashCode() : 0);
        return hash;
    }

    
}
