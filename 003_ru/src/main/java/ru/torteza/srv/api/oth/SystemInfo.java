/*
 * Holds a flat description of one machine, covering OS, application, Java and kernel versions,
 * CPU, memory, disk, displays, board, configuration checksum and a list of files, as a JAXB-bound
 * type named SystemInfo. The class has no logic of its own. Its default constructor is what JAXB
 * uses, and every other value goes in through a setter that only stores it. Each field becomes an
 * XML attribute of the same name, except the file list, which is written as child elements.
 */
package ru.torteza.srv.api.oth;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB reads and writes the private fields directly and ignores the getters and
 * setters. Renaming an accessor leaves the XML unchanged, but changing a field or an annotation
 * name changes the format the other side must parse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemInfo")
public class SystemInfo {
  /**
   * Primitive attributes are always written and default to 0 when never set, so a receiver cannot
   * tell "unset" from a real zero for osType, the counts and the sizes.
   */
  @XmlAttribute(name = "osType")
  private short osType;
  @XmlAttribute(name = "osName")
  private String osName;
  @XmlAttribute(name = "osVersion")
  private String osVersion;
  @XmlAttribute(name = "appVersion")
  private String appVersion;
  @XmlAttribute(name = "skinVersion")
  private String skinVersion;
  @XmlAttribute(name = "javaVersion")
  private String javaVersion;
  @XmlAttribute(name = "fxVersion")
  private String fxVersion;
  @XmlAttribute(name = "kernelVersion")
  private String kernelVersion;
  @XmlAttribute(name = "cpuCount")
  private int cpuCount;
  @XmlAttribute(name = "cpuName")
  private String cpuName;
  /**
   * cpuFreq is a short, so a value above 32767 cannot be stored, and a caller narrowing a larger
   * int will wrap it to a negative number.
   */
  @XmlAttribute(name = "cpuFreq")
  private short cpuFreq;
  @XmlAttribute(name = "mbVendor")
  private String mbVendor;
  @XmlAttribute(name = "mbModel")
  private String mbModel;
  @XmlAttribute(name = "mbSerial")
  private String mbSerial;
  @XmlAttribute(name = "memSize")
  private int memSize;
  @XmlAttribute(name = "appMem")
  private int appMem;
  @XmlAttribute(name = "swapSize")
  private int swapSize;
  @XmlAttribute(name = "hddName")
  private String hddName;
  @XmlAttribute(name = "hddSize")
  private int hddSize;
  @XmlAttribute(name = "hddSerial")
  private String hddSerial;
  /**
   * Nothing ties displaysCount to display1 and display2; each is set separately, and the second
   * display fields stay null unless set.
   */
  @XmlAttribute(name = "displaysCount")
  private int displaysCount;
  @XmlAttribute(name = "display1")
  private String display1;
  @XmlAttribute(name = "display2")
  private String display2;
  @XmlAttribute(name = "videoCard")
  private String videoCard;
  @XmlAttribute(name = "homePath")
  private String homePath;
  /**
   * memFreq is a boxed Short, unlike the other numbers. JAXB leaves the attribute out when it is
   * null, and on reading, a missing attribute leaves the field null.
   */
  @XmlAttribute(name = "memFreq")
  private Short memFreq;
  /**
   * Sent beside cnfModificationDate as a long attribute; the value is stored as given, with no
   * check on how it was computed.
   */
  @XmlAttribute(name = "cnfCrc")
  private long cnfCrc;
  /**
   * JAXB maps a java.util.Date attribute to an xsd:dateTime string by default, so this is the one
   * attribute sent as text rather than a number or a plain string.
   */
  @XmlAttribute(name = "cnfMod")
  private Date cnfModificationDate;
  @XmlAttribute(name = "display1Serial")
  private String display1Serial;
  @XmlAttribute(name = "display2Serial")
  private String display2Serial;
  @XmlAttribute(name = "invNum")
  private String invNumber;
  /**
   * Each array entry is marshalled as its own "files" element carrying FileInfo's n, s, m and c
   * attributes. A null array produces no elements, and an empty one produces none either.
   */
  @XmlElement(name = "files")
  private FileInfo[] files;

  /**
   * Конструктор по умолчанию, используется JAXB
   */
  public SystemInfo() {
  }

  /**
   * This accessor and the ones after it only read or write their field, with no validation, so any
   * value, including null for strings, passes through to the XML unchanged.
   */
  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public int getCpuCount() {
    return cpuCount;
  }

  public void setCpuCount(int cpuCount) {
    this.cpuCount = cpuCount;
  }

  public String getCpuName() {
    return cpuName;
  }

  public void setCpuName(String cpuName) {
    this.cpuName = cpuName;
  }

  public String getDisplay1() {
    return display1;
  }

  public void setDisplay1(String display1) {
    this.display1 = display1;
  }

  public String getDisplay2() {
    return display2;
  }

  public void setDisplay2(String display2) {
    this.display2 = display2;
  }

  public int getDisplaysCount() {
    return displaysCount;
  }

  public void setDisplaysCount(int displaysCount) {
    this.displaysCount = displaysCount;
  }

  public String getHddName() {
    return hddName;
  }

  public void setHddName(String hddName) {
    this.hddName = hddName;
  }

  public String getHddSerial() {
    return hddSerial;
  }

  public void setHddSerial(String hddSerial) {
    this.hddSerial = hddSerial;
  }

  public int getHddSize() {
    return hddSize;
  }

  public void setHddSize(int hddSize) {
    this.hddSize = hddSize;
  }

  public String getJavaVersion() {
    return javaVersion;
  }

  public void setJavaVersion(String javaVersion) {
    this.javaVersion = javaVersion;
  }

  public String getKernelVersion() {
    return kernelVersion;
  }

  public void setKernelVersion(String kernelVersion) {
    this.kernelVersion = kernelVersion;
  }

  public int getMemSize() {
    return memSize;
  }

  public void setMemSize(int memSize) {
    this.memSize = memSize;
  }

  public String getOsName() {
    return osName;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public short getOsType() {
    return osType;
  }

  public void setOsType(short osType) {
    this.osType = osType;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public int getSwapSize() {
    return swapSize;
  }

  public void setSwapSize(int swapSize) {
    this.swapSize = swapSize;
  }

  public int getAppMem() {
    return appMem;
  }

  public void setAppMem(int appMem) {
    this.appMem = appMem;
  }

  public short getCpuFreq() {
    return cpuFreq;
  }

  public void setCpuFreq(short cpuFreq) {
    this.cpuFreq = cpuFreq;
  }

  public String getMbModel() {
    return mbModel;
  }

  public void setMbModel(String mbModel) {
    this.mbModel = mbModel;
  }

  public String getMbSerial() {
    return mbSerial;
  }

  public void setMbSerial(String mbSerial) {
    this.mbSerial = mbSerial;
  }

  public String getMbVendor() {
    return mbVendor;
  }

  public void setMbVendor(String mbVendor) {
    this.mbVendor = mbVendor;
  }

  public String getFxVersion() {
    return fxVersion;
  }

  public void setFxVersion(String fxVersion) {
    this.fxVersion = fxVersion;
  }

  public String getVideoCard() {
    return videoCard;
  }

  public void setVideoCard(String videoCard) {
    this.videoCard = videoCard;
  }

  public String getHomePath() {
    return homePath;
  }

  public void setHomePath(String homePath) {
    this.homePath = homePath;
  }

  /**
   * Returns null when memFreq was never set. A caller that assigns it to a primitive short unboxes
   * it and gets a NullPointerException.
   */
  public Short getMemFreq() {
    return memFreq;
  }

  public void setMemFreq(Short memFreq) {
    this.memFreq = memFreq;
  }

  public String getSkinVersion() {
    return skinVersion;
  }

  public void setSkinVersion(String skinVersion) {
    this.skinVersion = skinVersion;
  }

  public long getCnfCrc() {
    return cnfCrc;
  }

  public void setCnfCrc(long cnfCrc) {
    this.cnfCrc = cnfCrc;
  }

  public Date getCnfModificationDate() {
    return cnfModificationDate;
  }

  public void setCnfModificationDate(Date cnfModificationDate) {
    this.cnfModificationDate = cnfModificationDate;
  }

  public FileInfo[] getFiles() {
    return files;
  }

  /**
   * Keeps the caller's array itself rather than a copy, so later changes to that array appear here
   * and in any later marshalling.
   */
  public void setFiles(FileInfo[] files) {
    this.files = files;
  }

  public String getDisplay1Serial() {
    return display1Serial;
  }

  public void setDisplay1Serial(String display1Serial) {
    this.display1Serial = display1Serial;
  }

  public String getDisplay2Serial() {
    return display2Serial;
  }

  public void setDisplay2Serial(String display2Serial) {
    this.display2Serial = display2Serial;
  }

  public String getInvNumber() {
    return invNumber;
  }

  public void setInvNumber(String invNumber) {
    this.invNumber = invNumber;
  }

  @Override
  public String toString() {
    // Fields are concatenated as they stand, so a null memFreq prints as "null". The files array
    // is appended directly, which prints the array's type and hash code rather than its FileInfo
    // entries.
    return "SystemInfo{" + "osType=" + osType + ", osName=" + osName + ", osVersion=" + osVersion + ", appVersion=" +
           appVersion + ", skinVersion=" + skinVersion + ", javaVersion=" + javaVersion + ", fxVersion=" + fxVersion +
           ", kernelVersion=" + kernelVersion + ", cpuCount=" + cpuCount + ", cpuName=" + cpuName + ", cpuFreq=" +
           cpuFreq + ", mbVendor=" + mbVendor + ", mbModel=" + mbModel + ", mbSerial=" + mbSerial + ", memSize=" +
           memSize + ", appMem=" + appMem + ", swapSize=" + swapSize + ", hddName=" + hddName + ", hddSize=" + hddSize +
           ", hddSerial=" + hddSerial + ", displaysCount=" + displaysCount + ", display1=" + display1 + ", display2=" +
           display2 + ", videoCard=" + videoCard + ", homePath=" + homePath + ", memFreq=" + memFreq + ", cnfCrc=" +
           cnfCrc + ", cnfModificationDate=" + cnfModificationDate + ", display1Serial=" + display1Serial +
           ", display2Serial=" + display2Serial + ", invNumber=" + invNumber + ", files=" + files + '}';
  }
}
