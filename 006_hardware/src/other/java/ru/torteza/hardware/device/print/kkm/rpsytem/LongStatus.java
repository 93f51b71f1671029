/*
 * Mutable value holder for the device's long status. It stores the firmware version, build number
 * and build date, a check number, a number, inn, the nested ShortStatus and a date. equals and
 * hashCode both cover all eight fields, so two instances are equal only when every field matches,
 * with null equal to null. Every field has a setter, so changing one after the object is put in a
 * hash-based collection changes its hash, and the collection can then no longer find it.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Date;
import java.util.Objects;

public class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private int checkNumber;
    private int number;
    private long inn;
    private ShortStatus shortStatus;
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

    public ShortStatus getShortStatus() {
        return shortStatus;
    }

    public void setShortStatus(ShortStatus shortStatus) {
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
        // Uses instanceof rather than comparing classes, so a subclass instance can compare equal
        // to a LongStatus.
        if (obj instanceof LongStatus) {
            LongStatus ls = (LongStatus) obj;

            return Objects.equals(this.date, ls.date)
                    && Objects.equals(this.shortStatus, ls.shortStatus)
                    && Objects.equals(this.softwareDateBuildFr, ls.softwareDateBuildFr)
                    && Objects.equals(this.softwareVersionFr, ls.softwareVersionFr)
                    && this.checkNumber == ls.checkNumber
                    && this.inn == ls.inn
                    && this.softwareBuildFr == ls.softwareBuildFr
                    && this.number == ls.number;

        } else {
            return false;
        }
    }

    /**
     * Mixes the same eight fields as equals with multiplier 79, so equal objects always get equal
     * hashes. Null references add 0.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + (this.softwareVersionFr != null ? this.softwareVersionFr.hashCode() : 0);
        hash = 79 * hash + this.softwareBuildFr;
        hash = 79 * hash + (this.softwareDateBuildFr != null ? this.softwareDateBuildFr.hashCode() : 0);
        hash = 79 * hash + this.checkNumber;
        hash = 79 * hash + this.number;
        // Folds the 64-bit inn into 32 bits. For example, 0x1_0000_0002 XOR 0x1 is 0x1_0000_0003,
        // which casts to int 3.
        hash = 79 * hash + (int) (this.inn ^ (this.inn >>> 32));
        hash = 79 * hash + (this.shortStatus != null ? this.shortStatus.hashCode() : 0);
        hash = 79 * hash + (this.date != null ? this.date.hashCode() : 0);
        return hash;
    }

    /**
     * Shows only the version, build, check number, number and short status; inn, the build date
     * and the date are left out.
     */
    @Override
    public String toString() {
        return "LongStatus[software-fr=" + softwareVersionFr
                + ",build-fr=" + softwareBuildFr
                + ",check-number=" + checkNumber
                + ",number=" + number
                + ",short-status" + shortStatus + "]";
    }
}
