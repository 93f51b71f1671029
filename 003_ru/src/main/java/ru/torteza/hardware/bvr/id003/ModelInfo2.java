/*
 * Holds the model details returned by Id003Api.readDeviceInfo, from which Id003Device reads the
 * model number, stacker type, interface type and software version. Every string field starts
 * empty, so the concatenations there show no null unless a setter was given one.
 */
package ru.torteza.hardware.bvr.id003;

/*
 * Response Device Model Info
 */

public final class ModelInfo2 {

    /**
     * Country, model code and software build have only private getters, so outside the class they
     * show up only through toString; modelCode has only a private setter too.
     */
    private String country = "";

    private String getCountry() {
        return country;
    }

    public final void setCountry(String country) {
        this.country = country;
    }
    private int modelCode;
    private String modelNo = "";
    private String stackerType = "";
    private String interfaceType = "";
    private String softwareVersion = "";
    private String softwareBuild = "";

    public final String getInterfaceType() {
        return interfaceType;
    }

    public final void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    private int getModelCode() {
        return modelCode;
    }

    private void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public final String getModelNo() {
        return modelNo;
    }

    public final void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    private String getSoftwareBuild() {
        return softwareBuild;
    }

    public final void setSoftwareBuild(String softwareBuild) {
        this.softwareBuild = softwareBuild;
    }

    public final String getSoftwareVersion() {
        return softwareVersion;
    }

    public final void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public final String getStackerType() {
        return stackerType;
    }

    public final void setStackerType(String stackerType) {
        this.stackerType = stackerType;
    }

    @Override
    public final String toString() {
        // Lists all seven fields, with the string values in single quotes.
        return "Info{" +
                "modelCode=" + modelCode +
                ", country='" + country + '\'' +
                ", modelNo='" + modelNo + '\'' +
                ", stackerType='" + stackerType + '\'' +
                ", interfaceType='" + interfaceType + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", softwareBuild='" + softwareBuild + '\'' +
                '}';
    }
}
