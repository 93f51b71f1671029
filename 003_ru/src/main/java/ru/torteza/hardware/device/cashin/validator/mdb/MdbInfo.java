/*
 * Holds the four identification fields that MdbApi parses from the validator's reply: company,
 * serial, model and software version. Serial and software have only private getters, so outside
 * this class they show up only through toString. Every field stays null until its setter is
 * called.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

/**
 * Класс данных купюроприемника
 */
public final class MdbInfo {

    private String company;
    private String serial;
    private String model;
    private String software;

    public final String getCompany() {
        return company;
    }

    public final void setCompany(final String company) {
        this.company = company;
    }

    private String getSerial() {
        return serial;
    }

    public final void setSerial(final String serial) {
        this.serial = serial;
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(final String model) {
        this.model = model;
    }

    private String getSoftware() {
        return software;
    }

    public final void setSoftware(final String software) {
        this.software = software;
    }

    @Override
    public final String toString() {
        return "MDBInfo{" + "company=" + company + ", serial=" + serial + ", model=" + model
                + ", software=" + software + '}';
    }
}
