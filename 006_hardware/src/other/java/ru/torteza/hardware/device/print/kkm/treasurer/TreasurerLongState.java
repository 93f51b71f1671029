package ru.torteza.hardware.device.print.kkm.treasurer;

import java.util.Date;

/**
 * Расширенное состояние ККМ "Казначей"
 */
public class TreasurerLongState {

    
    /**
     * Bit masks for flags. Test a bit with (getFlags() & FLAGS_SESSION_OPEN) != 0, so flags 0x03
     * means fiscalized with a session open.
     */
    public static final int FLAGS_KKM_FISCAL = 0x01;
    public static final int FLAGS_SESSION_OPEN = 0x02;

    
    //оператор, номер 0…30
    private int kassir;
    //заводской номер ККМ
    private int kkmNumber;
    //Флаг ККМ: 0бит – Фисклиз., 1-бит – открыта сессия
    private int flags;
    //заводской номер устройства  ASCII
    private String factoryNumber;
    //версия программы в ККМ
    private String softwareVersion;
    //номер последнего чека, с момента открытия текущей сессии
    private short checkNumber;
    /*
 Чтение состояния чека ККМ
 Bit 0-3   Производственная категория чека
 0       Кассовый чек
 1       БСО       
 Bit 4-5   Операция чека
 0       Открытие чека
 1       Начисление(операция ничального чека)
 2       Списание 
 3       Повтор(печать дубля последнего чека)
 Bit 6-7   Производственная категория чека
 0       ЭКЛЗ не честен
 1       ЭКЛЗ переполнился, чек не пРОБИТ
 2-3 Ошибки ЭКЛЗ
     */
    private int checkState;
    //Дата и время текущие ККМ: (DD MM YY HH MM SS)
    private Date date;

    /**
     * A short, so values above 32767 cannot be held.
     */
    public short getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(short checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     * Fields follow the bit layout above: category = state & 0x0F, operation = (state >> 4) &
     * 0x03, top field = (state >> 6) & 0x03. For example, 0x10 gives category 0 and operation 1.
     */
    public int getCheckState() {
        return checkState;
    }

    public void setCheckState(int checkState) {
        this.checkState = checkState;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public void setFactoryNumber(String factoryNumber) {
        this.factoryNumber = factoryNumber;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getKassir() {
        return kassir;
    }

    public void setKassir(int kassir) {
        this.kassir = kassir;
    }

    public int getKkmNumber() {
        return kkmNumber;
    }

    public void setKkmNumber(int kkmNumber) {
        this.kkmNumber = kkmNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * Not part of equals or hashCode, but shown by toString.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * date is not compared, so two states that differ only in the device clock are equal. hashCode
     * uses the same fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TreasurerLongState other = (TreasurerLongState) obj;
        if (this.kassir != other.kassir) {
            return false;
        }
        if (this.kkmNumber != other.kkmNumber) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        if ((this.factoryNumber == null) ? (other.factoryNumber != null) : !this.factoryNumber.equals(other.factoryNumber)) {
            return false;
        }
        if ((this.softwareVersion == null) ? (other.softwareVersion != null) : !this.softwareVersion.equals(other.softwareVersion)) {
            return false;
        }
        if (this.checkNumber != other.checkNumber) {
            return false;
        }
        if (this.checkState != other.checkState) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares. checkNumber is a short and is widened with its
        // sign.
        int hash = 3;
        hash = 59 * hash + this.kassir;
        hash = 59 * hash + this.kkmNumber;
        hash = 59 * hash + this.flags;
        hash = 59 * hash + (this.factoryNumber != null ? this.factoryNumber.hashCode() : 0);
        hash = 59 * hash + (this.softwareVersion != null ? this.softwareVersion.hashCode() : 0);
        hash = 59 * hash + this.checkNumber;
        hash = 59 * hash + this.checkState;
        return hash;
    }

    @Override
    public String toString() {
        return "TreasurerLongState{" + "kassir=" + kassir + ", kkmNumber=" + kkmNumber + ", flags=" + flags + ", factoryNumber=" + factoryNumber + ", softwareVersion=" + softwareVersion + ", checkNumber=" + checkNumber + ", checkState=" + checkState + ", date=" + date + '}';
    }

    
}
