/*
 * JAXB binding for one PRINT_TABLE element, the entry type of Print's list: TableId, RowCnt and
 * ColCnt attributes plus repeated ROW children, each unmarshalled into a Row. No constructor is
 * declared, so JAXB uses Java's implicit no-argument one before calling the annotated setters.
 */
package ru.torteza.ecard.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PRINT_TABLE")
public class PrintTable {

    private int tableId;
    /**
     * RowCnt and ColCnt are kept as read, and nothing here compares rowCnt with the size of row;
     * absent attributes leave these ints at 0.
     */
    private int rowCnt;
    private int colCnt;
    private ArrayList<Row> row;

    public int getTableId() {
        return tableId;
    }

    @XmlAttribute(name = "TableId")
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getRowCnt() {
        return rowCnt;
    }

    @XmlAttribute(name = "RowCnt")
    public void setRowCnt(int rowCnt) {
        this.rowCnt = rowCnt;
    }

    public int getColCnt() {
        return colCnt;
    }

    @XmlAttribute(name = "ColCnt")
    public void setColCnt(int colCnt) {
        this.colCnt = colCnt;
    }

    public ArrayList<Row> getRow() {
        return row;
    }

    @XmlElement(name = "ROW")
    public void setRow(ArrayList<Row> row) {
        this.row = row;
    }

    @Override
    public String toString() {
        return "PrintTable{" +
                "tableId=" + tableId +
                ", rowCnt=" + rowCnt +
                ", colCnt=" + colCnt +
                ", row=" + row +
                '}';
    }
}
