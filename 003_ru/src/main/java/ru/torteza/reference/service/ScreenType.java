/*
 * Describes how one screen is shown: its code, alignment, background, image prefix, a parameter
 * string and whether to show the service name. Each field maps to an XML attribute, so instances
 * can be read from or written to XML and also Java-serialized.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScreenType")
public class ScreenType implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 2570599596431724224L;

    /**
     * Every field is bound as an XML attribute; the XML names img_prefix and ssn differ from the
     * field names imgPrefix and showServiceName, so renaming a field does not change the XML but
     * editing these names does.
     */
    @XmlAttribute(name = "code")
    private String code;
    @XmlAttribute(name = "align")
    private short align;
    @XmlAttribute(name = "background")
    private String background;
    @XmlAttribute(name = "img_prefix")
    private String imgPrefix;
    @XmlAttribute(name = "params")
    private String params;
    @XmlAttribute(name = "ssn")
    private boolean showServiceName;

    /**
     * No-arg constructor for JAXB; with FIELD access it writes the fields directly, bypassing the
     * setters.
     */
    public ScreenType() {
    }

    /**
     * Leaves params null and showServiceName false, so they must be set through their setters
     * after construction.
     */
    public ScreenType(String code, short align, String background, String imgPrefix) {
        this.code = code;
        this.align = align;
        this.background = background;
        this.imgPrefix = imgPrefix;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isShowServiceName() {
        return showServiceName;
    }

    public void setShowServiceName(boolean showServiceName) {
        this.showServiceName = showServiceName;
    }

    public short getAlign() {
        return align;
    }

    public void setAlign(short align) {
        this.align = align;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImgPrefix() {
        return imgPrefix;
    }

    public void setImgPrefix(String imgPrefix) {
        this.imgPrefix = imgPrefix;
    }

    /**
     * Omits params and showServiceName, so two screens that differ only there print the same.
     */
    @Override
    public String toString() {
        return "ScreenType["
                + "code=" + code + ", align=" + align + ", background=" + background + ", imgPrefix=" + imgPrefix + ']';
    }
}
