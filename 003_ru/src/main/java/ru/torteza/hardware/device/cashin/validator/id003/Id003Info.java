/*
 * Holds the identification fields that Id003Validator.readDeviceInfo parses out of the device's
 * text info reply: country, model number, stacker type, interface type, software version and build
 * are set through the public setters, and readFirmware reads version and build back through their
 * getters. Any field the parse does not reach stays null, and modelCode stays 0 unless set inside
 * this class.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

/**
 * Идентификационные данные устройства.
 */
public final class Id003Info {
    private int modelCode;
    private String country;
    private String modelNo;
    private String interfaceType;
    private String softwareVersion;
    private String softwareBuild;
    private String stackerType;

    private String getCountry() {
        return country;
    }
    public void setCountry(String x) {
        this.country = x;
    }

    public String getInterfaceType() {
        return interfaceType;
    }
    public void setInterfaceType(String x) {
        this.interfaceType = x;
    }

    private int getModelCode() {
        return modelCode;
    }
    private void setModelCode(int x) {
        this.modelCode = x;
    }

    private String getModelNo() {
        return modelNo;
    }
    public void setModelNo(String x) {
        this.modelNo = x;
    }

    public String getSoftwareBuild() {
        return softwareBuild;
    }
    public void setSoftwareBuild(String x) {
        this.softwareBuild = x;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }
    public void setSoftwareVersion(String x) {
        this.softwareVersion = x;
    }

    /**
     * Вид стекера.
     */
    private String getStackerType() {
        return stackerType;
    }
    public void setStackerType(String x) {
        this.stackerType = x;
    }

    /**
     * Prints all seven fields in one line, and a null field appears as the text "null". Country,
     * modelNo and stackerType have only private getters, so outside this class toString is the
     * only place where their values show.
     */
    @Override public String toString() {
        return new StringBuilder()
                .append("Id003Info{modelCode=").append(modelCode)
                .append(", country=").append(country).append(", modelNo=").append(modelNo).append(", stackerType=")
                .append(stackerType).append(", interfaceType=").append(interfaceType).append(", softwareVersion=")
                .append(softwareVersion).append(", softwareBuild=")
                .append(softwareBuild)
                .append('}').toString();
    }
}
