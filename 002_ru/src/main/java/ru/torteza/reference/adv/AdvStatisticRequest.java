/*
 * Carries a batch of advertising statistic records as one XML-bound, Serializable request. The
 * whole array is read and replaced through a single getter and setter pair.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advStatisticsRequest")
public class AdvStatisticRequest implements Serializable {
    static final long serialVersionUID = 1975445468222261049L;

    /**
     * Each array element is written as a repeated "stats" element. A null array writes none.
     */
    @XmlElement(name = "stats")
    private AdvStatistic statistics[];

    public AdvStatistic[] getStatistics() {
        return statistics;
    }

    public void setStatistics(AdvStatistic[] statistics) {
        this.statistics = statistics;
    }
}
