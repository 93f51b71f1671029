/*
 * Maps a JAXB type named BINList that holds four string lists. Each list is written as a run of
 * repeated elements named iin, valid, invalid and capture, with no wrapper element.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "BINList")
public class BINListStub {

	@XmlElement (name = "iin")
	private List<String> iin;

	@XmlElement (name = "valid")
	private List<String> valid;

	@XmlElement (name = "invalid")
	private List<String> invalid;

	@XmlElement (name = "capture")
	private List<String> capture;


	public BINListStub() {
	}

	// Keeps the given list objects themselves, so later changes to them by the caller show up in
	// this object and in its XML.
	public BINListStub(List<String> iin, List<String> valid, List<String> invalid, List<String> capture) {
		this.iin 			= iin;
        this.valid          = valid;
		this.invalid		= invalid;
		this.capture		= capture;
	}

	public List<String> getIin() {
		return iin;
	}

    public List<String> getValid() {
        return valid;
    }

    public List<String> getInvalid() {
		return invalid;
	}

	public List<String> getCapture() {
		return capture;
	}

	@Override
	public String toString() {
		// Each list is printed with its own toString, and a null list prints as null.
		StringBuilder sb = new StringBuilder("BINList{");
		sb.append("iin=").append(iin);
		sb.append(", valid=").append(valid);
		sb.append(", invalid=").append(invalid);
		sb.append(", capture=").append(capture);
		sb.append('}');
		return sb.toString();
	}
}
