/*
 * Describes one file entry with its name, extension, attribute, size, creation date and a set of
 * bit flags that mark its processing state. Flags are combined with bitwise OR by addFlag and
 * tested by isFlagExist. equals compares attr, size, name, ext and the date truncated to the
 * second. hashCode hashes the same fields except attr, which keeps equal objects hashing alike.
 * Flags take part in neither, so a copied or parsed entry still matches an unmarked one.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class LeoFile implements Serializable {

    static final long serialVersionUID = 6020637664556484433L;
    /**
     * Flag values are distinct bits, so both can be set at once: addFlag(F_COPY) then
     * addFlag(F_PARSE) leaves flags at 3.
     */
    public static final int F_COPY = 1; //отмечен на скачку
    public static final int F_PARSE = 2; //обработан

    private String name;
    private String ext;
    private int attr;
    private long size;
    private Date cDate;
    private int flags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getcDate() {
        return cDate;
    }

    public void setcDate(Date cDate) {
        this.cDate = cDate;
    }

    /**
     * A null name or ext becomes the text "null" here, as in "null.txt".
     */
    public String getFullName() {
        return name + '.' + ext;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flag) {
        flags = flag;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * True when any bit of the given mask is set, so passing 3 succeeds if either flag is present.
     */
    public boolean isFlagExist(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + (name != null ? name.hashCode() : 0);
        hash = 89 * hash + (ext != null ? ext.hashCode() : 0);
        // Folds the 64-bit size into an int by XOR of its high and low halves.
        hash = 89 * hash + (int) (this.size ^ (this.size >>> 32));
        //дата сравнивается с точностью до секунды, как в equals
        hash = 89 * hash + (this.cDate != null ? DateUtils.truncate(this.cDate, Calendar.SECOND).hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LeoFile other = (LeoFile) obj;
        if (this.attr != other.attr) {
            return false;
        }
        if (this.size != other.size) {
            return false;
        }
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        if ((this.ext == null) ? (other.ext != null) : !this.ext.equals(other.ext)) {
            return false;
        }
        // Dates equal to the second count as equal, so 12:00:00.250 and 12:00:00.900 match; two
        // null dates also match through the reference check.
        if (this.cDate != other.cDate && (this.cDate == null || other.cDate == null || !DateUtils.truncate(this.cDate, Calendar.SECOND).equals(DateUtils.truncate(other.cDate, Calendar.SECOND)))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LeoFile{" + "name=" + name + ", ext=" + ext + ", attr=" + attr + ", size=" + size + ", cDate=" + cDate + ", flags=" + flags + '}';
    }

}
