package ru.torteza.hardware.proto.payonline;

import java.util.Date;
import java.util.Objects;

/**
 * Результат выполнения команды чтения долгого статуса ФР. Содержит
 * выборочные данные, а также "короткий" статус ФР.
 */
public final class LongStatus {
    /**
     * The getters for checkNumber and shortStatus are private. Those values leave the object only
     * through toString, equals and hashCode.
     */
    private String softwareVersion;
    private int buildFr;
    private String softwareDateBuild;
    private int checkNumber;
    private int number;
    /**
     * Kept as long because an INN can have twelve digits, which exceeds the int maximum of
     * 2147483647.
     */
    private long inn;
    private DeviceStatus2 shortStatus;
    /**
     * Kept by reference as passed to setDate.
     */
    private Date date;

    /**
     * Возвращает номер чека.
     *
     * @return номер чека
     */
    private int getCheckNumber() {
        return checkNumber;
    }

    /**
     * Устанавливает номер чека.
     *
     * @param checkNumber - номер чека
     */
    public final void setCheckNumber(final int checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     * Возвращает номер.
     *
     * @return номер
     */
    public final int getNumber() {
        return number;
    }

    /**
     * Устанавливает номер.
     *
     * @param number  номер
     */
    public final void setNumber(final int number) {
        this.number = number;
    }

    /**
     * Возвращает короткий статус ККМ.
     *
     * @return короткий статус ККМ
     */
    private DeviceStatus2 getShortStatus() {
        return shortStatus;
    }

    /**
     *  Устанавливает короткий статус ККМ.
     *
     * @param shortStatus - короткий статус ККМ
     */
    public final void setShortStatus(final DeviceStatus2 shortStatus) {
        this.shortStatus = shortStatus;
    }

    /**
     * Возвращает номер сборки ПО.
     *
     * @return номер сборки ПО ФР
     */
    public final int getBuildFr() {
        return buildFr;
    }

    /**
     * Устанавливает номер сборки ПО ФР.
     *
     * @param softwareBuildFr номер сборки ПО ФР
     */
    public final void setBuildFr(final int softwareBuildFr) {
        this.buildFr = softwareBuildFr;
    }

    /**
     * Возвращает версию ПО ФР.
     *
     * @return Версия ПО ФР.
     */
    public final String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Устанавливает версию ПО ФР.
     *
     * @param softwareVersionFr   версия ПО ФР.
     */
    public final void setSoftwareVersion(final String softwareVersionFr) {
        this.softwareVersion = softwareVersionFr;
    }

    /**
     * Возвращает ИНН ККМ.
     *
     * @return ИНН ККМ
     */
    public final long getInn() {
        return inn;
    }

    /**
     * Устанавливает ИНН ККМ.
     *
     * @param inn   ИНН ККМ
     */
    public final void setInn(final long inn) {
        this.inn = inn;
    }

    /**
     * Возвращает дату сборки ПО ФР.
     *
     * @return дата сборки ПО ФР.
     */
    public final String getSoftwareDateBuild() {
        return softwareDateBuild;
    }

    /**
     * Устанавливает дату сборки ПО ФР.
     *
     * @param softwareDateBuildFr   дата сборки ПО ФР.
     */
    public final void setSoftwareDateBuild(final String softwareDateBuildFr) {
        this.softwareDateBuild = softwareDateBuildFr;
    }

    /**
     * Возвращает текущие дату и время ККМ.
     *
     * @return дата и время ККМ.
     */
    public final Date getDate() {
        return date;
    }

    /**
     * Устанавливает текущие дату и время.
     *
     * @param date Текущие дата и время ККМ.
     */
    public final void setDate(final Date date) {
        this.date = date;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof LongStatus) {
            LongStatus ls = (LongStatus) obj;
            if ((date != null && ls.date == null)
                    || (date == null && ls.date != null)
                    || (date != null && !date.equals(ls.date))) {
                return false;
            }
            // Two null references count as equal, while null against non-null does not. The same
            // rule applies to the two string fields below.
            if ((shortStatus != null && ls.shortStatus == null)
                    || (shortStatus == null && ls.shortStatus != null)
                    || (shortStatus != null && !shortStatus.equals(ls.shortStatus))) {
                return false;
            }
            if ((softwareDateBuild != null && ls.softwareDateBuild == null) 
                     || (softwareDateBuild == null && ls.softwareDateBuild != null)
                     || (softwareDateBuild != null && !softwareDateBuild.equals(ls.softwareDateBuild))) {
                return false;
            }
            if ((softwareVersion != null && ls.softwareVersion == null)
                    || (softwareVersion == null && ls.softwareVersion != null)
                    || (softwareVersion != null && !softwareVersion.equals(ls.softwareVersion))) {
                return false;
            }
            return checkNumber == ls.checkNumber
                    && number == ls.number
                    && inn == ls.inn
                    && buildFr == ls.buildFr;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(softwareVersion,
                                    buildFr, 
                                    softwareDateBuild, 
                                    checkNumber, 
                                    number,
                                    inn, 
                                    shortStatus, 
                                    date);
    }

    @Override
    public final String toString() {
        // inn, date and softwareDateBuild are left out, so two objects that print alike may still
        // differ in these fields.
        return "LongStatus[software-fr=" + softwareVersion 
                + ",build-fr=" + buildFr
                + ",check-number=" + checkNumber
                + ",number=" + number
                + ",short-status" + shortStatus
                + "]";
    }
    
}
