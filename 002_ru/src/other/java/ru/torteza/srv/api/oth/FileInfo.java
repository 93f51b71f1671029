/*
 * Describes one file by name, size, modification value and checksum, written as the one-letter XML
 * attributes n, s, m and c through JAXB field access. SystemInfo carries an array of these. The
 * empty constructor lets JAXB create an instance before filling the fields, and the four-argument
 * one sets all of them at once.
 */
package ru.torteza.srv.api.oth;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo")
public class FileInfo {
    @XmlAttribute(name = "n")
    private String name;
    /**
     * The long fields are primitives, so they are always written; an unset size, modified or crc
     * appears as 0, and a missing attribute reads back as 0.
     */
    @XmlAttribute(name = "s")
    private long size;
    @XmlAttribute(name = "m")
    private long modified;
    @XmlAttribute(name = "c")
    private long crc;

    public FileInfo(){
    }
    /**
     * Parameter order is name, size, modified, crc. The last three are all long, so swapping two
     * of them still compiles, for example passing crc in the modified position.
     */
    public FileInfo(String name, long size, long modified, long crc){
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.crc = crc;
    }

    public String getName() {
        return name;
    }

    public long getModified() {
        return modified;
    }

    public long getCrc() {
        return crc;
    }

    public long getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    @Override
    public String toString() {
        return "FileInfo{"+
                "name="+name+
                ", size="+size+
                ", modified="+modified+
                ", crc="+crc+'}';
    }
}
