/*
 * JAXB record of one child operation inside a group operation. The service id, operation id and
 * check number are attributes; the outgoing sum, the commission and any input elements are child
 * elements. The full constructor swaps a null sum or commission for a new Sum, so both are
 * non-null afterwards. The no-argument constructor leaves them null for JAXB to fill. The form map
 * passed to the full constructor is not stored anywhere.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChildOperation")
public class ChildOperationStub
{
    @XmlAttribute(name = "sid")
    private short                service;    
    @XmlElement(name = "sum")
    private Sum                  sumOutcome;
    @XmlElement(name = "comm")
    private Sum                  commission;
    @XmlAttribute(name = "id")
    private Integer              idOperation;
    @XmlAttribute(name = "check")
    private Integer              checkNumber;
    
    @XmlElement(name = "inputElement")
    private List<InputElement> inputElements = new LinkedList<InputElement>();
    
    public ChildOperationStub()
    {
    }
    
    /**
     * idOpping and checkNumber are boxed Integers. Passing null leaves the id or check attribute
     * out of the XML.
     */
    public ChildOperationStub(short service,
        Sum sumOutcome,
        Map<String, String> form,
        Sum commission,
        Integer idOpping,
        Integer checkNumber)
    {
        super();
        this.service = service;
        // Example: passing null for both sums gives sum and comm elements built from new Sum()
        // rather than missing elements.
        this.sumOutcome = (sumOutcome == null ? new Sum() : sumOutcome);
        this.commission = (commission == null ? new Sum() : commission);
        this.idOperation = idOpping;
        this.checkNumber = checkNumber;
    }
    
    public short getService()
    {
        return service;
    }
    
    public void setService(short service)
    {
        this.service = service;
    }
    
    
    public Sum getSumOutcome()
    {
        return sumOutcome;
    }
    
    public void setSumOutcome(Sum sumOutcome)
    {
        this.sumOutcome = sumOutcome;
    }
    
    public Sum getCommission()
    {
        return commission;
    }
    
    public void setCommission(Sum commission)
    {
        this.commission = commission;
    }
    
    
    public Integer getIdOperation()
    {
        return idOperation;
    }
    
    public void setIdOperation(Integer idOperation)
    {
        this.idOperation = idOperation;
    }
    
    public Integer getCheckNumber()
    {
        return checkNumber;
    }
    
    public void setCheckNumber(Integer checkNumber)
    {
        this.checkNumber = checkNumber;
    }
    
    public List<InputElement> getInputElements()
    {
        return inputElements;
    }
    
    public void setInputElements(List<InputElement> inputElements)
    {
        this.inputElements = inputElements;
    }

    
}
