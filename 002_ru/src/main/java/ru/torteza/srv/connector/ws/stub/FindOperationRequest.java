/*
 * JAXB search request for finding an operation, with every criterion written as an attribute: a
 * date string, sum, check number, account, point id and a string check value. The two full
 * constructors differ only in how the check is given, either as an Integer in check or as a String
 * in bigCheck. The other check field stays null, so its attribute is omitted.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindOperationRequest")
public class FindOperationRequest
{
    @XmlAttribute(name = "date")
    private String  date;
    @XmlAttribute(name = "sum")
    private Integer sum;
    @XmlAttribute(name = "check")
    private Integer check;
    @XmlAttribute(name = "account")
    private String  account;
    
    @XmlAttribute(name = "point")
    private Short   point;
    
    @XmlAttribute(name = "bigcheck")
    private String  bigCheck;

    
    public FindOperationRequest()
    {
        super();
    }
    
    /**
     * A literal null as the third argument matches both this overload and the String one, so it
     * does not compile without a cast.
     */
    public FindOperationRequest(String date,
            int sum,
            Integer check,
            String account,
            Short pointId)
    {
        super();
        this.date = date;
        // The int sum is autoboxed into the Integer field, so both full constructors always set a
        // sum. Only the no-argument constructor or setSum(null) leaves the sum attribute absent.
        this.sum = sum;
        this.check = check;
        this.account = account;
        this.point = pointId;
    }
    
    /**
     * Example: new FindOperationRequest(d, 100, "A1", acc, p) sets bigCheck to "A1" and leaves
     * check null.
     */
    public FindOperationRequest(String date,
            int sum,
            String bigCheck,
            String account,
            Short pointId)
    {
        super();
        this.date = date;
        this.sum = sum;
        this.bigCheck = bigCheck;
        this.account = account;
        this.point = pointId;
    }
    

    public String getAccount()
    {
        return account;
    }
    
    public void setAccount(String account)
    {
        this.account = account;
    }
    
    public Integer getCheck()
    {
        return check;
    }
    
    public void setCheck(Integer check)
    {
        this.check = check;
    }
    
    public String getDate()
    {
        return date;
    }
    
    public void setDate(String date)
    {
        this.date = date;
    }
    
    public Integer getSum()
    {
        return sum;
    }
    
    public void setSum(Integer sum)
    {
        this.sum = sum;
    }
    
    public Short getPoint()
    {
        return point;
    }
    
    public void setPoint(Short tpId)
    {
        this.point = tpId;
    }

    public String getBigCheck()
    {
        return bigCheck;
    }

    public void setBigCheck(String bigCheck)
    {
        this.bigCheck = bigCheck;
    }
    
}
