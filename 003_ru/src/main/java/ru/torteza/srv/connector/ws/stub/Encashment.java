/*
 * Holds an encashment for JAXB: a money collection element, a wrapped list of entred items, and
 * two progress flags. The flags only move from false to true, through setStarted and setFinished.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "Encashment")
public class Encashment implements Serializable {

	private static final long serialVersionUID = 3475012810472643523L;

	@XmlElement (name = "mCollection")
	private MoneyCollectionStub moneyCollection;

	// The list is written inside one entreds element, with each item as an entred child.
	@XmlElementWrapper (name = "entreds")
	@XmlElement (name = "entred")
	private List<EncashmentEntred> encasmentEntreds;

	// Field access also binds this unannotated field, as an element named started; finished below
	// is bound the same way.
	private boolean started = false;

    private boolean finished = false;

    public MoneyCollectionStub getMoneyCollection() {
        return moneyCollection;
    }

    public List<EncashmentEntred> getEncasmentEntreds() {
		return encasmentEntreds;
	}

	public boolean isStarted() {
		return started;
	}

	// Takes no argument and only ever sets the flag to true.
	public void setStarted() {
		this.started = true;
	}

    public boolean isFinished() {
        return finished;
    }

    public void setFinished() {
        this.finished = true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Encashment{");
        sb.append("moneyCollection=").append(moneyCollection);
        sb.append(", encasmentEntreds=").append(encasmentEntreds);
        sb.append(", started=").append(started);
        sb.append(", finished=").append(finished);
        sb.append('}');
        return sb.toString();
    }
}
