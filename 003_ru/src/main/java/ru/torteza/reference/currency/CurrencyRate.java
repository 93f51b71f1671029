package ru.torteza.reference.currency;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Possible value of the terminal exchange rate of "currency" to the basic terminal currency) between the State <c>from</c> 
 * Element of the class is used to get the exchange rates required by the terminal operation.
 * 
 * @see ru.torteza.reference.currency.ProviderCurrencyRate
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name ="CurrencyRate")
public class CurrencyRate implements Serializable
{
    static final long serialVersionUID = -3732994176955173095L;

    /**
     * Boxed, so a missing "sid" attribute stays null rather than 0.
     */
    @XmlAttribute(name = "sid")
    private Short serviceId;
    
    @XmlAttribute(name="f")
    private Date from;

    // валюта
    @XmlAttribute(name="c")
    private String currency;

    // номинал для указанной валюты (например, JPY 100)
    @XmlAttribute(name="n")
    private int nominal;

    // (фиксированное) значение курса валюты
    @XmlAttribute(name="r")
    private double rate;

    /**
     * Used when unmarshalling from XML. Fields keep their defaults when an attribute is absent:
     * nominal 0, rate 0.0, references null.
     */
    public CurrencyRate()
    {
    }

    /**
     * Does no argument checks and leaves serviceId null until setServiceId is called.
     */
    public CurrencyRate(Date from, String currency, int nominal, double rate)
    {
        this.from = from;
        this.currency = currency;
        this.nominal = nominal;
        this.rate = rate;
    }

    public Short getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(Short serviceId)
    {
        this.serviceId = serviceId;
    }
    
    public Date getFrom()
    {
        return from;
    }

    public void setFrom(Date from)
    {
        this.from = from;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public int getNominal()
    {
        return nominal;
    }

    public void setNominal(int nominal)
    {
        this.nominal = nominal;
    }

    public double getRate()
    {
        return rate;
    }

    public void setRate(double rate)
    {
        this.rate = rate;
    }

    @Override
    public String toString()
    {
        // Leaves out serviceId, so two rates for different services can print the same.
        return "CurrencyRate{" + "from=" + from + ", currency=" + currency + ", nominal=" + nominal + ", rate=" + rate + '}';
    }

}
