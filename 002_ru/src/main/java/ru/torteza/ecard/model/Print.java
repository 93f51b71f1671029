/*
 * JAXB binding for a PRINT element: the PrintFormId and TableCount attributes and a list of nested
 * PRINT_TABLE elements, each unmarshalled into a PrintTable. The mapping annotations sit on the
 * setters, so JAXB binds each getter/setter pair as a property. The public no-argument constructor
 * lets JAXB create the object before it fills the properties.
 */
package ru.torteza.ecard.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PRINT")
public class Print {

    private String printFormId;
    /**
     * Held as an int, so a missing TableCount attribute leaves 0; the value is stored as read and
     * is not compared with the size of printTable.
     */
    private int tableCount;
    private ArrayList<PrintTable> printTable;

    public Print() {
    }

    public String getPrintFormId() {
        return printFormId;
    }

    @XmlAttribute(name = "PrintFormId")
    public void setPrintFormId(String printFormId) {
        this.printFormId = printFormId;
    }

    public int getTableCount() {
        return tableCount;
    }

    @XmlAttribute(name = "TableCount")
    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public ArrayList<PrintTable> getPrintTable() {
        return printTable;
    }

    @XmlElement(name = "PRINT_TABLE")
    public void setPrintTable(ArrayList<PrintTable> printTable) {
        this.printTable = printTable;
    }

    @Override
    public String toString() {
        return "Print{" +
                "printFormId=" + printFormId +
                ", tableCount=" + tableCount +
                ", printTable=" + printTable +
                '}';
    }
}
