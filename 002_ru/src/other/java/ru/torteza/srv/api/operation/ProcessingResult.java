/*
 * Carries the answer to a single processed operation: an outcome type, optional data items and an
 * error text, each bound as an XML element through field access. Code builds instances through the
 * constructors, which always set a type. JAXB fills errorText when unmarshalling.
 */
package ru.torteza.srv.api.operation;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.DataItem;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name= "ProcessingResult")
public class ProcessingResult {
    @XmlElement(name = "type")
    private ProcessingResultType type;

    @XmlElement(name = "items")
    private DataItem[] dataItems;

    /**
     * No constructor or method here assigns errorText, so it is non-null only after JAXB
     * unmarshals a document containing an "error" element.
     */
    @XmlElement(name = "error")
    private String errorText;

    /**
     * JAXB needs this no-arg constructor to create instances; it defaults to Ok with no items, and
     * JAXB then overwrites the fields from the XML.
     */
    public ProcessingResult() {
        this(ProcessingResultType.Ok, null);
    }

    public ProcessingResult(ProcessingResultType type) {
        this(type, null);
    }

    public ProcessingResult(ProcessingResultType type, DataItem[] dataItems) {
        // Rejects a null type with IllegalArgumentException, so code-built results always carry an
        // outcome; dataItems may be null.
        if(type == null) throw new IllegalArgumentException("\u041d\u0443\u0436\u0434\u0430\u044e\u0441\u044c \u0432 ProcessingResultType");
        this.type = type;
        this.dataItems = dataItems;
    }

    public DataItem[] getDataItems() {
        return dataItems;
    }

    public ProcessingResultType getType() {
        return type;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array; errorText is not included in this
        // output.
        return "ProcessingResult"+
                "[type="+type+"," +
                "data="+ Arrays.toString(dataItems) +"]";
    }
}
