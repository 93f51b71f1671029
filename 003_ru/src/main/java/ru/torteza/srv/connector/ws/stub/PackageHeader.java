/*
 * Builds the header attached to a package, bound by JAXB as attributes: point, signature,
 * reference version, status, version, hardware code, date and terminal state. Every new header
 * fills hwCode and version from the local machine in its constructor. This includes each header
 * JAXB creates while unmarshalling; attributes present in the XML then overwrite those values.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.app.DaemonVersion;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.hardware.HardwareId;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "packageHeader")
public class PackageHeader {

	@XmlAttribute (name = "point")
	private int point;

	@XmlAttribute (name = "sign")
	private String signature;

	@XmlAttribute (name = "rv")
	private long referenceVersion;

	@XmlAttribute (name = "s")
	private int status;

    @XmlAttribute (name = "ver")
    private String version;

	// The 0L initializer is replaced at once by the checksum that the constructor sets.
	@XmlAttribute (name = "hwcode")
	private Long hwCode = 0L;

	// A java.util.Date, which JAXB writes in xsd:dateTime form.
	@XmlAttribute (name = "date")
	private Date serverDate;

    @XmlAttribute (name = "ts")
    private Integer terminalState;

    // Queries HardwareId and reads the update build on every construction. The version joins the
    // two parts with a slash; for example, 2.1 and 45 give 2.1/45.
    public PackageHeader() {
		hwCode=HardwareId.getInstance().getChecksum();
        version = DaemonVersion.version + "/" + DataFiles.readUpdateBuild();
    }

    public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public long getReferenceVersion() {
		return referenceVersion;
	}

	public void setReferenceVersion(long referenceVersion) {
		this.referenceVersion = referenceVersion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getHwCode() {
		return hwCode;
	}

	public void setHwCode(Long hwCode) {
		this.hwCode = hwCode;
	}

	public Date getServerDate() {
		return serverDate;
	}

	public void setServerDate(Date serverDate) {
		this.serverDate = serverDate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

    public Integer getTerminalState() {
        return terminalState;
    }

    public void setTerminalState(Integer terminalState) {
        this.terminalState = terminalState;
    }
}
