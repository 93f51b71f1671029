/*
 * Records a snapshot of a machine's environment: operating system, application and runtime
 * versions, CPU, motherboard, memory, swap, disk, displays, video card, home path, a configuration
 * checksum and date, and an inventory number, plus an array of FileInfo entries. Every scalar is a
 * JAXB attribute and files becomes repeated child elements, all bound through field access. The
 * getters and setters therefore just pass values through, and JAXB relies on the empty
 * constructor. Primitive short, int and long fields are always written and read back as 0 when
 * missing. String, Short and Date fields are left out of the XML when null.
 */
package ru.torteza.srv.api.oth;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemInfo")
public class SystemInfo {
    /**
     * Kept as a short code. setOsType takes a short, so a caller holding an int must cast it, and
     * values outside -32768..32767 wrap around.
     */
    @XmlAttribute(name = "osType")
    private short osType; // тип операционной системы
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
    /**
     * As a primitive int, cpuCount is written even when never set, so 0 in the XML can mean either
     * "unknown" or a reported zero.
     */
    @XmlAttribute(name = "cpuCount")
    private int cpuCount;
    @XmlAttribute(name = "cpuName")
    private String cpuName;
    /**
     * A short holds at most 32767, which covers frequencies such as 3400 for a 3.4 GHz processor;
     * a caller must cast from int when setting it.
     */
    @XmlAttribute(name = "cpuFreq")
    private short cpuFreq; // МГц
    @XmlAttribute(name = "mbVendor")
    private String mbVendor; // производитель mb
    @XmlAttribute(name = "mbModel")
    private String mbModel; // модель mb
    @XmlAttribute(name = "mbSerial")
    private String mbSerial; // серийные номер mb
    /**
     * memSize, appMem and swapSize are primitive ints, always written, and read back as 0 when the
     * attribute is absent.
     */
    @XmlAttribute(name = "memSize")
    private int memSize; // размер памяти
    @XmlAttribute(name = "appMem")
    private int appMem; // размер памяти доступной java
    @XmlAttribute(name = "swapSize")
    private int swapSize; // размер swap файла
    @XmlAttribute(name = "hddName")
    private String hddName; // имя hdd
    /**
     * hddSize is an int, so any value a caller passes must fit within 2147483647 in whatever unit
     * it uses.
     */
    @XmlAttribute(name = "hddSize")
    private int hddSize; // размер hdd
    @XmlAttribute(name = "hddSerial")
    private String hddSerial; // серийный номер hdd
    /**
     * Nothing ties displaysCount to display1 and display2: a count of 3 still has only two
     * resolution slots and two serial slots.
     */
    @XmlAttribute(name = "displaysCount")
    private int displaysCount; // количество подключенных экранов
    /**
     * The annotation applies to display1 even with comment lines between them; the same holds for
     * display2 below.
     */
    @XmlAttribute(name = "display1")
    // тах разрешение
    private String display1; // первое разрешение
    @XmlAttribute(name = "display2")
    // тах разрешение
    private String display2; // второе разрешение
    @XmlAttribute(name = "videoCard")
    private String videoCard;

    /**
     * homePath is a String, so it is omitted from the XML when null.
     */
    @XmlAttribute(name = "homePath")
    private String homePath;
    /**
     * memFreq is a boxed Short, unlike cpuFreq, so it can be absent: when null the attribute is
     * left out and getMemFreq returns null. Unboxing that result into a short throws
     * NullPointerException.
     */
    @XmlAttribute(name = "memFreq")
    private Short memFreq;

    /**
     * cnfCrc is a primitive long, so it is written as 0 when never set.
     */
    @XmlAttribute(name = "cnfCrc")
    private long cnfCrc; // crc конфигурации
    /**
     * JAXB writes this Date as xsd:dateTime text and omits it when null.
     */
    @XmlAttribute(name = "cnfMod")
    private Date cnfModificationDate; // дата модификации конфигурации


    @XmlAttribute(name = "display1Serial")
    private String display1Serial; // серийный номер первого дисплея
    @XmlAttribute(name = "display2Serial")
    private String display2Serial; // серийный номер второго дисплея

    /**
     * invNumber is a String and is omitted when null.
     */
    @XmlAttribute(name = "invNum")
    private String invNumber; // инфентарный номер

    /**
     * Each array entry becomes a separate "files" child element carrying that FileInfo's n, s, m
     * and c attributes. A null array writes none, and unmarshalling a document without such
     * elements leaves the field null.
     */
    @XmlElement(name = "files")
    private FileInfo[] files;

    /**
     * JAXB needs this empty constructor; all fields start as null or 0 until the setters or the
     * unmarshaller fill them.
     */
    public SystemInfo() {
    }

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
     * The caller's array is stored itself, not copied, so changing its entries afterwards changes
     * what this object marshals.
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
        // Lists every field. files is concatenated as the array reference, so the output shows the
        // array type and identity hash rather than the FileInfo entries; Arrays.toString would
        // print the entries.
        return "SystemInfo{" +
                "osType=" + osType +
                ", osName=" + osName +
                ", osVersion=" + osVersion +
                ", appVersion=" + appVersion +
                ", skinVersion=" + skinVersion +
                ", javaVersion=" + javaVersion +
                ", fxVersion=" + fxVersion +
                ", kernelVersion=" + kernelVersion +
                ", cpuCount=" + cpuCount +
                ", cpuName=" + cpuName +
                ", cpuFreq=" + cpuFreq +
                ", mbVendor=" + mbVendor +
                ", mbModel=" + mbModel +
                ", mbSerial=" + mbSerial +
                ", memSize=" + memSize +
                ", appMem=" + appMem +
                ", swapSize=" + swapSize +
                ", hddName=" + hddName +
                ", hddSize=" + hddSize +
                ", hddSerial=" + hddSerial +
                ", displaysCount=" + displaysCount +
                ", display1=" + display1 +
                ", display2=" + display2 +
                ", videoCard=" + videoCard +
                ", homePath=" + homePath +
                ", memFreq=" + memFreq +
                ", cnfCrc=" + cnfCrc +
                ", cnfModificationDate=" + cnfModificationDate +
                ", display1Serial=" + display1Serial +
                ", display2Serial=" + display2Serial +
                ", invNumber=" + invNumber +
                ", files=" + files +
                '}';
    }
}
