/*
 * JAXB mapping of the DISPLAY element: a frame id attribute plus child elements for a message,
 * buttons, several kinds of parameters, a transport card type and a discount. Repeated children
 * such as BUTTON or AMOUNT_PARAMETER are collected into ArrayLists and single ones into plain
 * fields, and anything absent stays null. The add methods let code build a display by hand,
 * creating a list on first use.
 */
package ru.torteza.ecard.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DISPLAY")
public class Display {


    public static final String USER_ACTION_PRESSED = "Pressed";

    private String displayFrameId;
    private Message message;
    /**
     * Lists stay null until a setter or add method runs, so callers must check for null before
     * iterating; for example, getButton() on a display without BUTTON elements returns null.
     */
    private ArrayList<Button> button;
    private ArrayList<AmountParameter> amountParameter;
    private ArrayList<DateTimeParameter> dateTimeParameter;
    private TransportCardType transportCardType;
    private DiscountPercent discountPercent;
    private ArrayList<BooleanParameter> booleanParameter;
    private ArrayList<NumericParameter> numericParameter;
    private ArrayList<CompoundParameter> compoundParameter;

    public String getDisplayFrameId() {
        return displayFrameId;
    }

    @XmlAttribute(name = "DisplayFrameId")
    public void setDisplayFrameId(String displayFrameId) {
        this.displayFrameId = displayFrameId;
    }

    public Message getMessage() {
        return message;
    }

    @XmlElement(name = "MESSAGE")
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this display.
     */
    public ArrayList<Button> getButton() {
        return button;
    }

    @XmlElement(name = "BUTTON")
    public void setButton(ArrayList<Button> button) {
        this.button = button;
    }

    public ArrayList<AmountParameter> getAmountParameter() {
        return amountParameter;
    }

    @XmlElement(name = "AMOUNT_PARAMETER")
    public void setAmountParameter(ArrayList<AmountParameter> AmountParameter) {
        this.amountParameter = AmountParameter;
    }

    public ArrayList<DateTimeParameter> getDateTimeParameter() {
        return dateTimeParameter;
    }

    @XmlElement(name = "DATE_TIME_PARAMETER")
    public void setDateTimeParameter(ArrayList<DateTimeParameter> DateTimeParameter) {
        this.dateTimeParameter = DateTimeParameter;
    }

    public TransportCardType getTransportCardType() {
        return transportCardType;
    }

    @XmlElement(name = "TRANSPORT_CARD_TYPE")
    public void setTransportCardType(TransportCardType TransportTypeCard) {
        this.transportCardType = TransportTypeCard;
    }

    public DiscountPercent getDiscountPercent() {
        return discountPercent;
    }

    @XmlElement(name = "DISCOUNT_PERCENT")
    public void setDiscountPercent(DiscountPercent discountPercent) {
        this.discountPercent = discountPercent;
    }

    public ArrayList<BooleanParameter> getBooleanParameter() {
        return booleanParameter;
    }

    /**
     * BOOLEAN_PARAMETER children map to BooleanParameter objects, whose Value is kept as text.
     */
    @XmlElement(name = "BOOLEAN_PARAMETER")
    public void setBooleanParameter(ArrayList<BooleanParameter> BooleanParameter) {
        this.booleanParameter = BooleanParameter;
    }

    public ArrayList<NumericParameter> getNumericParameter() {
        return numericParameter;
    }

    @XmlElement(name = "NUMERIC_PARAMETER")
    public void setNumericParameter(ArrayList<NumericParameter> NumericParameter) {
        this.numericParameter = NumericParameter;
    }

    public ArrayList<CompoundParameter> getCompoundParameter() {
        return compoundParameter;
    }

    @XmlElement(name = "COMPOUND_PARAMETER")
    public void setCompoundParameter(ArrayList<CompoundParameter> CompoundParameter) {
        this.compoundParameter = CompoundParameter;
    }

    /**
     * Creates the list on the first call, so one addButton on a fresh Display gives a list of size
     * 1. Later calls append, duplicates and null included.
     */
    public void addButton(Button button) {
        if (this.button == null) {
            this.button = new ArrayList<>();
        }
        this.button.add(button);
    }
    
    /**
     * Uses the same lazy creation as addButton. The other parameter lists have no add methods and
     * must be set whole.
     */
    public void addAmountParameter(AmountParameter amountParameter) {
        if (this.amountParameter == null) {
            this.amountParameter = new ArrayList<>();
        }
        this.amountParameter.add(amountParameter);
    }

    @Override
    public String toString() {
        // The card type is printed under the label transportTypeCard, not under its field name.
        return "Display{" + "displayFrameId=" + displayFrameId + ", "
                + "message=" + message + ", "
                + "button=" + button + ", "
                + "amountParameter=" + amountParameter + ", "
                + "dateTimeParameter=" + dateTimeParameter + ", "
                + "transportTypeCard=" + transportCardType + ", "
                + "discountPercent=" + discountPercent + ", "
                + "booleanParameter=" + booleanParameter + ", "
                + "numericParameter=" + numericParameter + ", "
                + "compoundParameter=" + compoundParameter + '}';
    }
}
