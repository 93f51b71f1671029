/*
 * JAXB mapping of a BUTTON element with ButtonAction, Enable and UserAction attributes, each kept
 * as a string and null when absent.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BUTTON")
public class Button {

    /**
     * These strings equal AnswerListener.ACTION_NEXT and ACTION_CANCEL, so the same text is used
     * on both sides.
     */
    public static final String BUTTON_ACTION_ENTER = "Enter";
    public static final String BUTTON_ACTION_CANCEL = "Cancel";

    private String buttonAction;
    /**
     * Enable is a string, not a boolean, so its text is not interpreted here.
     */
    private String enable;
    private String userAction;

    public String getButtonAction() {
        return buttonAction;
    }

    @XmlAttribute(name = "ButtonAction")
    public void setButtonAction(String buttonAction) {
        this.buttonAction = buttonAction;
    }

    public String getEnable() {
        return enable;
    }

    @XmlAttribute(name = "Enable")
    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getUserAction() {
        return userAction;
    }

    @XmlAttribute(name = "UserAction")
    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    @Override
    public String toString() {
        return "Button{" + "buttonAction=" + buttonAction + ", enable=" + enable + ", userAction=" + userAction + '}';
    }
}
