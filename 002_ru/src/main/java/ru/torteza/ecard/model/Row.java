/*
 * JAXB binding for a ROW element inside PRINT_TABLE: Id, RowFont and RowOption attributes and a
 * single COL child held as a Col. RowFont and RowOption stay raw strings and are not parsed here.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ROW")
public class Row {

    /**
     * An int, so a missing Id attribute leaves 0.
     */
    private int id;
    private String rowFont;
    private String rowOption;
    /**
     * A single Col rather than a list, so this property holds at most one COL child per row.
     */
    private Col col;

    public int getId() {
        return id;
    }

    @XmlAttribute(name = "Id")
    public void setId(int id) {
        this.id = id;
    }

    public String getRowFont() {
        return rowFont;
    }

    @XmlAttribute(name = "RowFont")
    public void setRowFont(String rowFont) {
        this.rowFont = rowFont;
    }

    public String getRowOption() {
        return rowOption;
    }

    @XmlAttribute(name = "RowOption")
    public void setRowOption(String rowOption) {
        this.rowOption = rowOption;
    }

    public Col getCol() {
        return col;
    }

    @XmlElement(name = "COL")
    public void setCol(Col col) {
        this.col = col;
    }

    @Override
    public String toString() {
        return "Row{" +
                "id=" + id +
                ", rowFont=" + rowFont +
                ", rowOption=" + rowOption +
                ", col=" + col +
                '}';
    }
}
