/*
 * Holds the settings of one fraud control rule for JAXB and Java serialization. Each field maps to
 * a short XML attribute name given in its annotation, such as mnn, st, hd and ha. It is a plain
 * holder with a getter and a setter for each field.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "FraudControlRule")
public class FraudControlRuleStub implements Serializable {

	// Declared at 1; without an explicit value, Java computes one from the shape of the class,
	// which changes with any field change.
	static final long serialVersionUID = 1L;

	// Boxed Short, so it is null when the service attribute is absent; the other fields are
	// primitives and read 0 or false instead.
	@XmlAttribute (name = "service")
	private Short idService;

	// Primitive short, limited to the range -32768..32767.
	@XmlAttribute (name = "rejectKol")
	private short rejectKol;

	@XmlAttribute (name = "mnn")
	private int minNominalNote;

	// Also a short, so at most 32767 in whatever unit the caller uses; sendTimeout below is an
	// int.
	@XmlAttribute (name = "timeout")
	private short timeout;

	@XmlAttribute (name = "optionalS")
	private boolean optionalSuccess;

	@XmlAttribute (name = "st")
	private int sendTimeout;

	@XmlAttribute (name = "hd")
	private boolean hardwareDetection;

    // Bound to the attribute ha, just as hardwareDetection is bound to hd.
    @XmlAttribute (name = "ha")
    private boolean heuristicAnalysis;

    public Short getIdService() {
		return idService;
	}

	public void setIdService(Short idService) {
		this.idService = idService;
	}

	public short getRejectKol() {
		return rejectKol;
	}

	public void setRejectKol(short rejectKol) {
		this.rejectKol = rejectKol;
	}

	public int getMinNominalNote() {
		return minNominalNote;
	}

	public void setMinNominalNote(int minNominalNote) {
		this.minNominalNote = minNominalNote;
	}

	public short getTimeout() {
		return timeout;
	}

	public void setTimeout(short timeout) {
		this.timeout = timeout;
	}

	public boolean isOptionalSuccess() {
		return optionalSuccess;
	}

	public void setOptionalSuccess(boolean optionalSuccess) {
		this.optionalSuccess = optionalSuccess;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public boolean isHardwareDetection() {
		return hardwareDetection;
	}

	public void setHardwareDetection(boolean hardwareDetection) {
		this.hardwareDetection = hardwareDetection;
	}

    public boolean isHeuristicAnalysis() {
        return heuristicAnalysis;
    }

    public void setHeuristicAnalysis(boolean heuristicAnalysis) {
        this.heuristicAnalysis = heuristicAnalysis;
    }

    // Lists all eight fields by their Java names, not by their XML attribute names.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FraudControlRuleStub{");
        sb.append("idService=").append(idService);
        sb.append(", rejectKol=").append(rejectKol);
        sb.append(", minNominalNote=").append(minNominalNote);
        sb.append(", timeout=").append(timeout);
        sb.append(", optionalSuccess=").append(optionalSuccess);
        sb.append(", sendTimeout=").append(sendTimeout);
        sb.append(", hardwareDetection=").append(hardwareDetection);
        sb.append(", heuristicAnalysis=").append(heuristicAnalysis);
        sb.append('}');
        return sb.toString();
    }
}
