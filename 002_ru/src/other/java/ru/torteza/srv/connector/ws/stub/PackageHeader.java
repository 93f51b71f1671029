/*
 * Carries package header data as JAXB attributes: point, signature, reference version, status,
 * version, hardware code, server date and terminal state. Unlike the other stubs, its constructor
 * fills hwCode and version from system utilities. So every new header starts with local values,
 * including ones JAXB creates while reading, and any attributes read from XML then overwrite them.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.app.DaemonVersion;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.hwd.SerialExtractorApi;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packageHeader")
public class PackageHeader {
	
	@XmlAttribute(name = "point")
	private int point;
	
	@XmlAttribute(name = "sign")
	private String signature;
	
	/**
	 * A primitive long, so rv="0" is written when it is never set.
	 */
	@XmlAttribute(name = "rv")
	private long referenceVersion;
  
	  @XmlAttribute(name = "s")
    private int status;

  @XmlAttribute(name = "ver")
  private String version;

  /**
   * The 0 initialiser holds only until the constructor replaces it.
   */
  @XmlAttribute(name = "hwcode")
  private Long hwCode = 0l;

  @XmlAttribute(name = "date")
  private Date serverDate;

  /**
   * Boxed, so a null state drops the ts attribute.
   */
  @XmlAttribute(name = "ts")
  private Integer terminalState;
  
  public PackageHeader() {
    // Asks the SerialExtractorApi singleton for the configuration id each time a header is
    // constructed.
    hwCode = SerialExtractorApi.getInstance().getConfigurationId();
    // Joins the daemon version and the update build with a slash, so version A and build B give
    // A/B.
    version = DaemonVersion.version+"/"+ DaemonUtil.getUpdateBuild();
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
