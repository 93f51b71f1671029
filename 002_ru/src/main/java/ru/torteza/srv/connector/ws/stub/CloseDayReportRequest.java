/*
 * JAXB request wrapper that carries an array of CloseDayReport objects, each written as a repeated
 * closeDayReports element. The setter stores the caller's array reference as is, and a null array
 * produces no such elements.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.pos.CloseDayReport;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "closeDayReportRequest")
public class CloseDayReportRequest 
{
    @XmlElement(name = "closeDayReports")
    private CloseDayReport[] closeDayReports;

    public CloseDayReport[] getCloseDayReports() {
        return closeDayReports;
    }

    public void setCloseDayReports(CloseDayReport[] closeDayReports) {
        this.closeDayReports = closeDayReports;
    }
    
}
