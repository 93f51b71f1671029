/*
 * Mutable value holder for an extended device status: version, build and build-date strings for
 * the Fr and Fm parts, counters, a long identifier, a nested Status and a Date. equals and
 * hashCode treat it as a value over every field except number, and toString prints a subset for
 * logs. The setters do no checks, so any field may be null or 0.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.Date;
import java.util.Objects;

public class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private String softwareVersionFm;
    private int softwareBuildFm;
    private String softwareDateBuildFm;
    private int checkNumber;
    /**
     * number is left out of equals and hashCode, so two statuses that differ only here are equal.
     */
    private int number;
    private int avaliableRecordsFm;
    /**
     * Stored as a long: equals compares it with == and Objects.hash boxes it.
     */
    private long inn;
    /**
     * Compared through Status.equals, which checks flags, mode, subMode, errFp and errEklz.
     */
    private Status shortStatus;
    /**
     * setDate stores the given Date object itself, so changing that object later changes this
     * one's equals and hashCode.
     */
    private Date date;

    public int getAvaliableRecordsFm() {
        return avaliableRecordsFm;
    }

    public void setAvaliableRecordsFm(int avaliableRecordsFm) {
        this.avaliableRecordsFm = avaliableRecordsFm;
    }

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

    public int getSoftwareBuildFm() {
        return softwareBuildFm;
    }

    public void setSoftwareBuildFm(int softwareBuildFm) {
        this.softwareBuildFm = softwareBuildFm;
    }

    public int getSoftwareBuildFr() {
        return softwareBuildFr;
    }

    public void setSoftwareBuildFr(int softwareBuildFr) {
        this.softwareBuildFr = softwareBuildFr;
    }

    public String getSoftwareVersionFm() {
        return softwareVersionFm;
    }

    public void setSoftwareVersionFm(String softwareVersionFm) {
        this.softwareVersionFm = softwareVersionFm;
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

    public String getSoftwareDateBuildFm() {
        return softwareDateBuildFm;
    }

    public void setSoftwareDateBuildFm(String softwareDateBuildFm) {
        this.softwareDateBuildFm = softwareDateBuildFm;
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

    /**
     * Each reference field must be null on both sides or equal by equals. For example, a null date
     * here and a set date there return false at the second check. A null or non-LongStatus
     * argument returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LongStatus) {
            LongStatus ls = (LongStatus) obj;
            if (date != null && ls.date == null) return false;
            if (date == null && ls.date != null) return false;
            if (date != null && !date.equals(ls.date)) return false;
            if (shortStatus != null && ls.shortStatus == null) return false;
            if (shortStatus == null && ls.shortStatus != null) return false;
            if (shortStatus != null && !shortStatus.equals(ls.shortStatus)) return false;
            if (softwareDateBuildFm != null && ls.softwareDateBuildFm == null) return false;
            if (softwareDateBuildFm == null && ls.softwareDateBuildFm != null) return false;
            if (softwareDateBuildFm != null && !softwareDateBuildFm.equals(ls.softwareDateBuildFm)) return false;
            if (softwareDateBuildFr != null && ls.softwareDateBuildFr == null) return false;
            if (softwareDateBuildFr == null && ls.softwareDateBuildFr != null) return false;
            if (softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr)) return false;
            if (softwareVersionFm != null && ls.softwareVersionFm == null) return false;
            if (softwareVersionFm == null && ls.softwareVersionFm != null) return false;
            if (softwareVersionFm != null && !softwareVersionFm.equals(ls.softwareVersionFm)) return false;
            if (softwareVersionFr != null && ls.softwareVersionFr == null) return false;
            if (softwareVersionFr == null && ls.softwareVersionFr != null) return false;
            if (softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr)) return false;
            //остальное примитивы
            return (avaliableRecordsFm == ls.avaliableRecordsFm)
                    && (checkNumber == ls.checkNumber)
                    && (inn == ls.inn)
                    && (softwareBuildFm == ls.softwareBuildFm)
                    && (softwareBuildFr == ls.softwareBuildFr);
        }
        return false;
    }

    /**
     * Hashes the same eleven fields that equals compares, so equal objects share a hash, and
     * Objects.hash accepts nulls. Because every field has a setter, changing one while the object
     * is a hash key breaks later lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hash(softwareVersionFr, softwareBuildFr, softwareDateBuildFr, softwareVersionFm, softwareBuildFm, softwareDateBuildFm, checkNumber, avaliableRecordsFm, inn, shortStatus, date);
    }

    /**
     * Leaves out inn, date and both build dates but includes number. So objects that differ only
     * in inn print the same, and equal objects with different numbers print differently.
     */
    @Override
    public String toString() {
        return "LongStatus[software-fr=" + softwareVersionFr
                + ",build-fr=" + softwareBuildFr
                + ",software-fm=" + softwareVersionFm
                + ",build-fm=" + softwareBuildFm
                + ",check-number=" + checkNumber
                + ",number=" + number
                + ",avaliable=" + avaliableRecordsFm
                + ",short-status" + shortStatus 
                + "]";
    }

}
