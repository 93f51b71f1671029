/*
 * JAXB representation of a group operation as exchanged over the web service. The operation,
 * check, service and commission ids and the date are attributes. Input fields, a keeper, the sum
 * result, child operations, the payment tool, cashless data and hold sessions are elements. The
 * class holds data only: the no-argument constructor leaves fields at their defaults, and setters
 * fill them before marshalling or JAXB sets the fields directly when unmarshalling.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.app.hold.HoldSession;
import ru.torteza.operation.CashlessData;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupOperation")
public class GroupOperationStub
{
    /**
     * The int attributes id, check, sid and cid cannot be null, so they are always written, with 0
     * when never set.
     */
    @XmlAttribute(name = "id")
    private int idOperation;
    @XmlAttribute(name = "check")
    private int checkNumber;
    @XmlAttribute(name = "sid")
    private int idService;
    @XmlAttribute(name = "cid")
    private int idCommission;
    @XmlAttribute(name = "date")
    private Date date;
    
    /**
     * inputElements starts as an empty list, while childs and holdSessions start null. A null list
     * writes no elements at all.
     */
    @XmlElement(name = "inputElement")
    private List<InputElement> inputElements = new LinkedList<InputElement>();
    
    @XmlElement(name = "keeper")
    private KeeperStub keeper;
    @XmlElement(name = "sum")
    private SumResult sumResult;
    
    @XmlAttribute(name = "pin")
    private String pinCode;
    
    /**
     * Each child operation is a repeated child element placed directly under the group, with no
     * wrapper element.
     */
    @XmlElement(name = "child")
    private List<ChildOperationStub> childs;

    
    @XmlAttribute(name = "feHash")
    private String feHash;
    
    /**
     * paymentTool is an int mapped as an element, not an attribute. In HoldRequest it is a short
     * attribute instead.
     */
    @XmlElement(name = "paymentTool")
    private int paymentTool;
    
    @XmlElement(name = "cashless")
    private CashlessData cashlessData;

    /**
     * Each HoldSession becomes a session element inside one sessions wrapper. A null list omits
     * the wrapper, while an empty list still writes an empty sessions element.
     */
    @XmlElementWrapper(name = "sessions")
    @XmlElement(name = "session")
    private List<HoldSession> holdSessions;
    
    public GroupOperationStub()
    {
    }

    public int getCheckNumber()
    {
        return checkNumber;
    }
    public Date getDate()
    {
        return date;
    }
    public int getIdCommission()
    {
        return idCommission;
    }
    public int getIdOperation()
    {
        return idOperation;
    }
    public int getIdService()
    {
        return idService;
    }
    public KeeperStub getKeeper()
    {
        return keeper;
    }
    public String getPinCode()
    {
        return pinCode;
    }

    public SumResult getSumResult()
    {
        return sumResult;
    }
    public void setCheckNumber(int checkNumber)
    {
        this.checkNumber = checkNumber;
    }
    public void setDate(Date date)
    {
        this.date = date;
    }
    public void setIdCommission(int idCommissionService)
    {
        this.idCommission = idCommissionService;
    }
    public void setIdOperation(int idOpping)
    {
        this.idOperation = idOpping;
    }
    public void setIdService(int idService)
    {
        this.idService = idService;
    }
    public void setKeeper(KeeperStub keeper)
    {
        this.keeper = keeper;
    }
    public void setPinCode(String pinCode)
    {
        this.pinCode = pinCode;
    }
    public void setSumResult(SumResult sumResult)
    {
        this.sumResult = sumResult;
    }
    /**
     * Returns the stored list itself, so callers can add children after setChilds. Without a
     * setChilds call it returns null.
     */
    public List<ChildOperationStub> getChilds()
    {
        return childs;
    }
    
    public void setChilds(List<ChildOperationStub> childs)
    {
        this.childs = childs;
    }

    public List<InputElement> getInputElements()
    {
        return inputElements;
    }

    public void setInputElements(List<InputElement> inputElements)
    {
        this.inputElements = inputElements;
    }

    public String getFeHash()
    {
        return feHash;
    }

    public void setFeHash(String feHash)
    {
        this.feHash = feHash;
    }

    public int getPaymentTool()
    {
        return paymentTool;
    }

    public void setPaymentTool(int paymentTool)
    {
        this.paymentTool = paymentTool;
    }

    public CashlessData getCashlessData()
    {
        return cashlessData;
    }

    public void setCashlessData(CashlessData cashlessData)
    {
        this.cashlessData = cashlessData;
    }

    public List<HoldSession> getHoldSessions()
    {
        return holdSessions;
    }

    public void setHoldSessions(List<HoldSession> holdSessions)
    {
        this.holdSessions = holdSessions;
    }
}
