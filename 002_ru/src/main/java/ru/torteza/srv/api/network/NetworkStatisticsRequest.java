/*
 * Wraps an array of NetworkStatistics for XML binding. JAXB reads and writes the field directly
 * and emits one "stats" element per array entry. The getter and setter pass the same array
 * reference in and out.
 */
package ru.torteza.srv.api.network;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkStatisticsRequest")
public class NetworkStatisticsRequest {

    @XmlElement(name = "stats")
    private NetworkStatistics[] statistics;

    public NetworkStatistics[] getStatistics() {
        return statistics;
    }

    public void setStatistics(NetworkStatistics[] statistics) {
        this.statistics = statistics;
    }
}
