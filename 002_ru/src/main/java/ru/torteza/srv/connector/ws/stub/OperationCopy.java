/*
 * Holds everything kept about one paid operation so it can be sent back in an OperationCopyResult:
 * ids, check number and date, the optional PIN data, the service, commission and sums, the point,
 * dealer and keeper, and the filled form. JAXB binds every field directly. Simple values go out as
 * XML attributes and composite ones as child elements, and several XML names differ from the Java
 * names. Renaming a Java field leaves the XML unchanged, but editing an annotation name changes
 * what is written and read.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

/**
 * Copy of a paid operation as the server keeps it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationCopy")
public class OperationCopy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as the attribute id, not idOperation; as a primitive it is 0 when unset.
     */
    @XmlAttribute(name = "id")
    private int idOperation;

    /**
     * Written as the attribute check, and 0 when unset.
     */
    @XmlAttribute(name = "check")
    private int checkNumber;

    /**
     * JAXB writes a Date attribute as an xsd:dateTime text; a null date leaves the attribute out.
     */
    @XmlAttribute(name = "date")
    private Date date;

    /**
     * Written as the attribute pin; null leaves the attribute out.
     */
    @XmlAttribute(name = "pin")
    private String pinCode;

    /**
     * Written as the element pinSum.
     */
    @XmlElement(name = "pinSum")
    private Sum pinCodeNominal;

    @XmlElement(name = "service")
    private Service service;

    @XmlElement(name = "commission")
    private Commission commission;

    @XmlElement(name = "sum")
    private SumResult sumResult;

    @XmlElement(name = "point")
    private Point point;

    @XmlElement(name = "dealer")
    private Dealer dealer;

    @XmlElement(name = "keeper")
    private KeeperStub keeper;

    /**
     * JAXB writes a Map field as key and value entries inside one form element. The titles and
     * views maps below are written the same way under their own names.
     */
    @XmlElement(name = "form")
    private Map<String, String> form;

    @XmlElement(name = "titles")
    private Map<String, String> titles;

    @XmlElement(name = "views")
    private Map<String, String> views;

    /**
     * No wrapper element is added: each list item is written as a separate inputElement element,
     * in list order.
     */
    @XmlElement(name = "inputElement")
    private List<InputElement> inputElements;

    public OperationCopy() {
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Sum getPinCodeNominal() {
        return pinCodeNominal;
    }

    public void setPinCodeNominal(Sum pinCodeNominal) {
        this.pinCodeNominal = pinCodeNominal;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public KeeperStub getKeeper() {
        return keeper;
    }

    public void setKeeper(KeeperStub keeper) {
        this.keeper = keeper;
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public Map<String, String> getViews() {
        return views;
    }

    public void setViews(Map<String, String> views) {
        this.views = views;
    }

    public List<InputElement> getInputElements() {
        return inputElements;
    }

    public void setInputElements(List<InputElement> inputElements) {
        this.inputElements = inputElements;
    }

    @Override
    public String toString() {
        // Joins every field into one string. Each nested object prints through its own toString,
        // maps and lists print their entries, and a null field prints as null.
        return "OperationCopy{" + "idOperation=" + idOperation + ", checkNumber=" + checkNumber + ", date=" + date + ", pinCode=" + pinCode + ", pinCodeNominal=" + pinCodeNominal + ", service=" + service + ", commission=" + commission + ", sumResult=" + sumResult + ", point=" + point + ", dealer=" + dealer + ", keeper=" + keeper + ", form=" + form + ", titles=" + titles + ", views=" + views + ", inputElements=" + inputElements + '}';
    }
}
