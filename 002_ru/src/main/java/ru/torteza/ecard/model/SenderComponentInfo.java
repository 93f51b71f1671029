/*
 * JAXB binding for a SENDER_COMPONENT_INFO element, several of which SenderInfo collects into a
 * list. Every value is an attribute: FileName, Description, MajorVersion, MinorVersion and
 * Revision, all kept as strings. The public no-argument constructor lets JAXB instantiate the
 * object, which it then fills through each annotated setter.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SENDER_COMPONENT_INFO")
public class SenderComponentInfo {
    private String fileName;
    private String description;
    /**
     * The version parts are strings rather than numbers, so they keep their text exactly as given
     * and compare only as text; an absent attribute leaves its field null.
     */
    private String majorVersion;
    private String minorVersion;
    private String revision;

    public SenderComponentInfo() {
    }

    public String getFileName() {
        return fileName;
    }

    @XmlAttribute(name = "FileName")
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    @XmlAttribute(name = "Description")
    public void setDescription(String description) {
        this.description = description;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    @XmlAttribute(name = "MajorVersion")
    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    @XmlAttribute(name = "MinorVersion")
    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    public String getRevision() {
        return revision;
    }

    @XmlAttribute(name = "Revision")
    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String toString() {
        return "SenderComponentInfo{" +
                "fileName=" + fileName +
                ", description=" + description +
                ", majorVersion=" + majorVersion +
                ", minorVersion=" + minorVersion +
                ", revision=" + revision +
                '}';
    }
}
