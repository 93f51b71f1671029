/*
 * Mutable holder of the per-print values that RenderHelper.createContext copies into a Velocity
 * context: the object being rendered, fiscal mode, print width, advertisement text, device and
 * printer kinds, and an optional map of extra values. Callers fill it through the setters before a
 * context is built. No field is checked or defaulted here, so nulls pass through unchanged to the
 * context code.
 */
package ru.torteza.hardware.device.print.render2;

import java.util.Locale;
import java.util.Map;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterType;

public class RenderData {
    /**
     * Templates see this value under the shorter key "adv".
     */
    private String advertisement;
    private Boolean fiscalMode;
    /**
     * Templates see this under the key "object"; its actual type depends on which template renders
     * it.
     */
    private Object object;
    private Integer printWidth;
    private Locale locale;
    private String renderName;
    /**
     * createContext calls toString on this value without a null check, so it must be set before a
     * context is built.
     */
    private DeviceClass deviceClass;
    /**
     * When null, this becomes the empty string in the template context, and printerType is handled
     * the same way.
     */
    private DeviceType deviceType;
    private PrinterType printerType;
    private boolean useFiscalDepartments;
    /**
     * This map is put in the context as "add" only when it is non-null, so otherwise templates
     * have no "add" key at all.
     */
    private Map<String, Object> additional;

    public String getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(String advertisement) {
        this.advertisement = advertisement;
    }

    public Boolean getFiscalMode() {
        return fiscalMode;
    }

    public void setFiscalMode(Boolean fiscalMode) {
        this.fiscalMode = fiscalMode;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Integer getPrintWidth() {
        return printWidth;
    }

    public void setPrintWidth(Integer printWidth) {
        this.printWidth = printWidth;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(DeviceClass deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getRenderName() {
        return renderName;
    }

    public void setRenderName(String renderName) {
        this.renderName = renderName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    public boolean isUseFiscalDepartments() {
        return useFiscalDepartments;
    }

    public Map<String, Object> getAdditional() {
        return additional;
    }

    public void setAdditional(Map<String, Object> additional) {
        this.additional = additional;
    }

    public void setUseFiscalDepartments(boolean useFiscalDepartments) {
        this.useFiscalDepartments = useFiscalDepartments;
    }
}
