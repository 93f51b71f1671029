/*
 * Carries the device's full status: software version, build and build date, check number, number,
 * inn, a date and a nested short Status. It is a mutable bean with no validation. equals compares
 * all eight fields, with null-safe checks for the four object fields, and hashCode uses the same
 * eight, so equal instances hash alike. toString prints only some of the fields.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.Date;
import java.util.Objects;

/**
 * Общий класс, описывающий полный статус ФР. Содержит также короткий статус Status.
 */
public class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private int checkNumber;
    private int number;
    private long inn;
    /**
     * May be null; it is compared through Status.equals, which checks all five status integers.
     */
    private Status shortStatus;
    /**
     * setDate stores the reference it is given. Changing that Date later changes the results of
     * equals and hashCode for this object.
     */
    private Date date;

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Status getShortStatus() {
        return shortStatus;
    }

    public void setShortStatus(Status shortStatus) {
        this.shortStatus = shortStatus;
    }

    public int getSoftwareBuildFr() {
        return softwareBuildFr;
    }

    public void setSoftwareBuildFr(int softwareBuildFr) {
        this.softwareBuildFr = softwareBuildFr;
    }

    public String getSoftwareVersionFr() {
        return softwareVersionFr;
    }

    public void setSoftwareVersionFr(String softwareVersionFr) {
        this.softwareVersionFr = softwareVersionFr;
    }

    public long getInn() {
        return inn;
    }

    public void setInn(long inn) {
        this.inn = inn;
    }

    public String getSoftwareDateBuildFr() {
        return softwareDateBuildFr;
    }

    public void setSoftwareDateBuildFr(String softwareDateBuildFr) {
        this.softwareDateBuildFr = softwareDateBuildFr;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LongStatus))
            return false;
        LongStatus ls = (LongStatus) obj;
        // Together the three clauses make two nulls equal and a null and a non-null unequal, and
        // otherwise defer to Date.equals; the next three checks repeat this pattern for the other
        // object fields.
        if ((date != null && ls.date == null) || (date == null && ls.date != null) || (date != null && !date.equals(ls.date)))
            return false;
        if ((shortStatus != null && ls.shortStatus == null) || (shortStatus == null && ls.shortStatus != null) || (shortStatus != null && !shortStatus.equals(ls.shortStatus)))
            return false;
        if ((softwareDateBuildFr != null && ls.softwareDateBuildFr == null) || (softwareDateBuildFr == null && ls.softwareDateBuildFr != null) || (softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr)))
            return false;
        if ((softwareVersionFr != null && ls.softwareVersionFr == null) || (softwareVersionFr == null && ls.softwareVersionFr != null) || (softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr)))
            return false;

        // Primitive fields are compared by value, only after all object fields have matched.
        return checkNumber == ls.checkNumber && number == ls.number && inn == ls.inn && softwareBuildFr == ls.softwareBuildFr;
    }

    @Override
    public int hashCode() {
        // Objects.hash treats null fields as 0, so an instance with no date or short status still
        // hashes without error.
        return Objects.hash(softwareVersionFr, softwareBuildFr, softwareDateBuildFr, checkNumber, number, inn, shortStatus, date);
    }

    @Override
    public String toString() {
        // inn, date and build date are not printed, so two unequal objects can give the same text.
        return "LongStatus[" +
                "software-fr=" + softwareVersionFr +
                ",build-fr=" + softwareBuildFr +
                ",check-number=" + checkNumber +
                ",number=" + number +
                ",short-status" + shortStatus +
                ']';
    }
}
