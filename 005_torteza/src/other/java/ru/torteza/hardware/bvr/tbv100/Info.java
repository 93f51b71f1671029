/*
 * Holds the identification values of a bill validator as plain mutable fields, each with a getter
 * and setter. Driver.init takes an instance from api.identification() and copies the model number,
 * stacker type, interface type and software version into the device info.
 */
package ru.torteza.hardware.bvr.tbv100;

public class Info {
    /**
     * Stays 0 until setModelCode is called.
     */
    private int modelCode;

    /**
     * Strings start empty, so an Info that was never filled returns "" from each getter, and the
     * model that Driver.init joins with a hyphen reads just "-".
     */
    private String country = "";
    private String modelNo = "";
    private String stackerType = "";
    private String interfaceType = "";
    private String softwareVersion = "";
    private String softwareBuild = "";

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public int getModelCode() {
        return modelCode;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public String getModelNo() {
        return modelNo;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public String getSoftwareBuild() {
        return softwareBuild;
    }

    public void setSoftwareBuild(String softwareBuild) {
        this.softwareBuild = softwareBuild;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getStackerType() {
        return stackerType;
    }

    public void setStackerType(String stackerType) {
        this.stackerType = stackerType;
    }

    @Override
    public String toString() {
        // Prints every field with strings unquoted, so a fresh instance shows modelCode=0 and
        // empty values such as "country=".
        return "Id003Info{" +
                "modelCode=" + modelCode +
                ", country=" + country +
                ", modelNo=" + modelNo +
                ", stackerType=" + stackerType +
                ", interfaceType=" + interfaceType +
                ", softwareVersion=" + softwareVersion +
                ", softwareBuild=" + softwareBuild +
                '}';
    }
}
