/*
 * Holds the identification strings a register reports about itself: model, software, two serial
 * numbers, registration number and inn. KkmProtocol.readInformation fills one from reply fields 4
 * to 9, and toString prints every field on one line.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public final class DeviceInformation {

    /**
     * Every field stays null until its setter runs, and no setter checks or trims its value,
     * because readInformation already trims each string.
     */
    private String model;
    private String software;
    private String kkmSerial;
    private String registrationNumber;
    private String inn;
    private String memSerial;

    public final String getInn() {
        return this.inn;
    }

    public final void setInn(String inn) {
        this.inn = inn;
    }

    public final String getKkmSerial() {
        return this.kkmSerial;
    }

    public final void setKkmSerial(String kkmSerial) {
        this.kkmSerial = kkmSerial;
    }

    public final String getMemSerial() {
        return this.memSerial;
    }

    public final void setMemSerial(String memSerial) {
        this.memSerial = memSerial;
    }

    public final String getModel() {
        return this.model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getRegistrationNumber() {
        return this.registrationNumber;
    }

    public final void setRegistrationNumber(String regisrationNumber) {
        this.registrationNumber = regisrationNumber;
    }

    public final String getSoftware() {
        return this.software;
    }

    public final void setSoftware(String software) {
        this.software = software;
    }

    @Override
    public final String toString() {
        // Values are printed as they are, so a field that was never set shows up as null.
        return "Information[model=" + this.model + ",software=" + this.software + ",kkm-serial=" + this.kkmSerial + ",reg=" + this.registrationNumber + ",inn=" + this.inn + ",mem=" + this.memSerial + "]";
    }
}
