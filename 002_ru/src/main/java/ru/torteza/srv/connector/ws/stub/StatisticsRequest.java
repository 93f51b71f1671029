/*
 * Wraps the cash acceptor Statistics records in one web service message. JAXB binds the array
 * field directly under the XML type name statisticsRequestNg, which does not match the class name.
 * The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;

/**
 * Request wrapper of the cash acceptor statistics.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statisticsRequestNg")
public class StatisticsRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each record is written as its own statistics element, and a null array writes none.
     */
    @XmlElement(name = "statistics")
    private Statistics[] statistics;

    public StatisticsRequest() {
    }

    public Statistics[] getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics[] statistics) {
        this.statistics = statistics;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each record, or null for a null array.
        return "StatisticsRequest{" + "statistics=" + java.util.Arrays.toString(statistics) + '}';
    }
}
