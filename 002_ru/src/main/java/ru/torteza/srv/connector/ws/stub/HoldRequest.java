/*
 * JAXB request describing a hold. The session string, point date, payment tool, sum with its
 * currency, service id, pma and token are attributes, and extra input attributes form a wrapped
 * list. There is only the implicit no-argument constructor, so an instance is built with setters
 * or filled by JAXB. Every accessor reads or writes its field as is, with no checks.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HoldRequest")
public class HoldRequest
{
    @XmlAttribute(name = "session")
    private String session;
    
    @XmlAttribute(name = "pDate")
    private Date pointDate;

    @XmlAttribute(name = "paymentTool")
    private short paymentTool;
    
    /**
     * sum is a primitive int and is always written, as 0 if never set. paymentTool and idService
     * also default to 0.
     */
    @XmlAttribute(name = "sum")
    private int sum;

    /**
     * currency is a String and is left out of the XML when null, even while sum is present.
     */
    @XmlAttribute(name = "cur")
    private String currency;
    
    @XmlAttribute(name = "service")
    private short idService;
    
    @XmlAttribute(name = "pma")
    private String pma;

    @XmlAttribute(name = "token")
    private String token;
    
    /**
     * Each entry becomes an attribute element inside one attributes wrapper. A null list omits the
     * wrapper, and an empty list writes it empty. InputElement is the same type used for the input
     * fields of GroupOperationStub and ChildOperationStub.
     */
    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    private List<InputElement> attributes;

    public String getSession()
    {
        return session;
    }

    public void setSession(String session)
    {
        this.session = session;
    }

    public Date getPointDate()
    {
        return pointDate;
    }

    public void setPointDate(Date pointDate)
    {
        this.pointDate = pointDate;
    }

    public short getPaymentTool()
    {
        return paymentTool;
    }

    public void setPaymentTool(short paymentTool)
    {
        this.paymentTool = paymentTool;
    }

    public int getSum()
    {
        return sum;
    }

    public void setSum(int sum)
    {
        this.sum = sum;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public short getIdService()
    {
        return idService;
    }

    public void setIdService(short idService)
    {
        this.idService = idService;
    }

    public String getPma()
    {
        return pma;
    }

    public void setPma(String pma)
    {
        this.pma = pma;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public List<InputElement> getAttributes()
    {
        return attributes;
    }

    /**
     * Stores the caller's list reference, so later changes to that list appear when the request is
     * marshalled.
     */
    public void setAttributes(List<InputElement> attributes)
    {
        this.attributes = attributes;
    }
    
}
