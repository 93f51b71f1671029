/*
 * Mutable holder for an extended device status: software version, build and build-date values in
 * two sets suffixed Fr and Fm, plus check number, number, available record count, tax number, a
 * short Status and a Date. equals and hashCode both use the same eleven fields, every field except
 * number, so two objects that differ only in number compare equal and hash alike. Most fields have
 * public getters and setters, but checkNumber and shortStatus have only private getters.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.Date;
import java.util.Objects;

public final class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private String softwareVersionFm;
    private int softwareBuildFm;
    private String softwareDateBuildFm;
    private int checkNumber;
    /**
     * Not part of equals or hashCode, but shown by toString.
     */
    private int number;
    private int avaliableRecordsFm;
    private long taxNumber;
    /**
     * Compared through Status.equals and hashed through its hashCode, so equality here depends on
     * that class.
     */
    private Status shortStatus;
    /**
     * Compared with Date.equals, i.e. to the millisecond, and not shown by toString.
     */
    private Date date;

    public final int getAvaliableRecordsFm() {
        return avaliableRecordsFm;
    }

    public final void setAvaliableRecordsFm(int avaliableRecordsFm) {
        this.avaliableRecordsFm = avaliableRecordsFm;
    }

    /**
     * Private, so checkNumber can be set from outside but read only inside the class, where equals
     * compares it and toString prints it.
     */
    private int getCheckNumber() {
        return checkNumber;
    }

    public final void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public final int getNumber() {
        return number;
    }

    public final void setNumber(int number) {
        this.number = number;
    }

    /**
     * Private like getCheckNumber; outside code reads shortStatus only through toString.
     */
    private Status getShortStatus() {
        return shortStatus;
    }

    public final void setShortStatus(Status shortStatus) {
        this.shortStatus = shortStatus;
    }

    public final int getSoftwareBuildFm() {
        return softwareBuildFm;
    }

    public final void setSoftwareBuildFm(int softwareBuildFm) {
        this.softwareBuildFm = softwareBuildFm;
    }

    public final int getSoftwareBuildFr() {
        return softwareBuildFr;
    }

    public final void setSoftwareBuildFr(int softwareBuildFr) {
        this.softwareBuildFr = softwareBuildFr;
    }

    public final String getSoftwareVersionFm() {
        return softwareVersionFm;
    }

    public final void setSoftwareVersionFm(String softwareVersionFm) {
        this.softwareVersionFm = softwareVersionFm;
    }

    public final String getSoftwareVersionFr() {
        return softwareVersionFr;
    }

    public final void setSoftwareVersionFr(String softwareVersionFr) {
        this.softwareVersionFr = softwareVersionFr;
    }

    public final long getTaxNumber() {
        return taxNumber;
    }

    public final void setTaxNumber(long taxNumber) {
        this.taxNumber = taxNumber;
    }

    public final String getSoftwareDateBuildFm() {
        return softwareDateBuildFm;
    }

    public final void setSoftwareDateBuildFm(String softwareDateBuildFm) {
        this.softwareDateBuildFm = softwareDateBuildFm;
    }

    public final String getSoftwareDateBuildFr() {
        return softwareDateBuildFr;
    }

    public final void setSoftwareDateBuildFr(String softwareDateBuildFr) {
        this.softwareDateBuildFr = softwareDateBuildFr;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    @Override
    public final boolean equals(Object obj) {
        // A null argument or any other type fails instanceof and reaches the final false; an
        // object always equals itself because every check matches.
        if (obj instanceof LongStatus) {
            // Each reference field below gets the same null-safe test: both null match, exactly
            // one null is a mismatch, and otherwise equals decides.
            LongStatus ls = (LongStatus) obj;
            // date
            if ((date != null && ls.date == null)
                    || (date == null && ls.date != null)
                    || (date != null && !date.equals(ls.date))) {
                return false;
            }

            // short status
            if ((shortStatus != null && ls.shortStatus == null)
                    || (shortStatus == null && ls.shortStatus != null)
                    || (shortStatus != null && !shortStatus.equals(ls.shortStatus))) {
                return false;
            }

            // softwareDateBuildFm
            if ((softwareDateBuildFm != null && ls.softwareDateBuildFm == null)
                    || (softwareDateBuildFm == null && ls.softwareDateBuildFm != null)
                    || (softwareDateBuildFm != null && !softwareDateBuildFm.equals(ls.softwareDateBuildFm))) {
                return false;
            }

            // softwareDateBuildFr
            if ((softwareDateBuildFr != null && ls.softwareDateBuildFr == null)
                    || (softwareDateBuildFr == null && ls.softwareDateBuildFr != null)
                    || (softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr))) {
                return false;
            }

            // softwareVersionFm
            if ((softwareVersionFm != null && ls.softwareVersionFm == null)
                    || (softwareVersionFm == null && ls.softwareVersionFm != null)
                    || (softwareVersionFm != null && !softwareVersionFm.equals(ls.softwareVersionFm))) {
                return false;
            }

            // softwareVersionFr
            if ((softwareVersionFr != null && ls.softwareVersionFr == null)
                    || (softwareVersionFr == null && ls.softwareVersionFr != null)
                    || (softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr))) {
                return false;
            }

            // The five primitive fields are compared only after all six reference fields matched;
            // number is not among them, so two statuses that differ only in number return true.
            return avaliableRecordsFm == ls.avaliableRecordsFm
                    && checkNumber == ls.checkNumber
                    && taxNumber == ls.taxNumber
                    && softwareBuildFm == ls.softwareBuildFm
                    && softwareBuildFr == ls.softwareBuildFr;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the eleven fields equals compares, so equal objects give equal hashes;
        // Objects.hash boxes the primitives and hashes null as 0.
        return Objects.hash(
                softwareVersionFr,
                softwareBuildFr,
                softwareDateBuildFr,
                softwareVersionFm,
                softwareBuildFm,
                softwareDateBuildFm,
                checkNumber,
                avaliableRecordsFm,
                taxNumber,
                shortStatus,
                date);
    }

    @Override
    public final String toString() {
        // Omits the build dates, tax number and date, so two objects with the same text may still
        // be unequal.
        return "LongStatus[" +
                "software-fr=" + softwareVersionFr +
                ",build-fr=" + softwareBuildFr +
                ",software-fm=" + softwareVersionFm +
                ",build-fm=" + softwareBuildFm +
                ",check-number=" + checkNumber +
                ",number=" + number +
                ",avaliable=" + avaliableRecordsFm +
                ",short-status" + shortStatus +
                "]";
    }
}
