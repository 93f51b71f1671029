/*
 * Describes how a screen is shown: a code, alignment, background, an image prefix, a params group
 * code and a switch for showing the service name. With field access, each field maps straight to
 * an XML attribute on the same element, and JAXB reads and writes the fields without calling the
 * accessors. Primitive fields left unset in the XML stay 0 or false.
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

    /** Serial Version UID */
    static final long serialVersionUID = 2570599596431724224L;

    /**
     * A null String field writes no attribute at all on marshalling, and a missing attribute
     * leaves the field null.
     */
    @XmlAttribute(name = "code")
    private String code;

    /**
     * A short attribute that stays 0 when missing from the XML.
     */
    @XmlAttribute(name = "align")
    private short align;

    @XmlAttribute(name = "background")
    private String background;

    /** Если задан - использовать картинки под Retina (с двойным размером) */
    @XmlAttribute(name = "img_prefix")
    private String imgPrefix;

    @XmlAttribute(name = "params")
    private String params;

    /**
     * The XML attribute name ssn differs from the field name; a missing attribute reads as false.
     */
    @XmlAttribute(name = "ssn")
    private boolean showServiceName;

    public ScreenType() {
    }

    /**
     * Sets only four fields, so params stays null and showServiceName stays false until their
     * setters are called.
     */
    public ScreenType(String code, short align, String background, String imgPrefix) {
        this.code = code;
        this.align = align;
        this.background = background;
        this.imgPrefix = imgPrefix;
    }

    /** Группа на экране с кодом '{@link #params}' должна насладаться нашими данными */
    public String getParams() {
        return params;
    }

    /** Группа на экране с кодом '{@link #params}' должна насладаться нашими данными */
    public void setParams(String params) {
        this.params = params;
    }

    /** Отображать название услуги в заголовке экрана */
    public boolean isShowServiceName() {
        return showServiceName;
    }

    /** Отображать название услуги в заголовке экрана */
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

    @Override
    public String toString() {
        // Omits params and showServiceName.
        return "ScreenType[" +
                "code=" + code +
                ", align=" + align +
                ", background=" + background +
                ", imgPrefix=" + imgPrefix +
                ']';
    }
}
