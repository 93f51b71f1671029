package ru.torteza.reference.currency;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Possible value of the currency rate company with respect to the base terminal currency, the State <c>from</c> 
 * Element of the class is used to get the exchange rates required by the service provider.
 * 
 * @see ru.torteza.reference.currency.CurrencyRate
 * @see ru.torteza.reference.currency.ProviderCurrencyRate#baseCurrency
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name ="ProviderCurrencyRate")
public class ProviderCurrencyRate implements Serializable
{
    /**
     * With no constructor declared, the implicit no-argument one is used when unmarshalling. Every
     * field starts null, 0 or 0.0 until its attribute or setter fills it.
     */
    private static final long serialVersionUID = 4683534269993092866L;

    @XmlAttribute(name = "f")
    private Date from;
    
    /**
     * Boxed, so a missing "sid" attribute stays null rather than 0.
     */
    @XmlAttribute(name = "sid")
    private Short serviceId;

    // валюта
    @XmlAttribute(name="c")
    private String currency;

    // номинал для указанной валюты (например, JPY 100)
    @XmlAttribute(name="n")
    private int nominal;

    // (фиксированное) значение курса валюты
    @XmlAttribute(name="r")
    private double rate;
    
    // базовая валюта транзакции
    @XmlAttribute(name = "bc")
    private String baseCurrency;

    public Date getFrom()
    {
        return from;
    }

    public void setFrom(Date from)
    {
        this.from = from;
    }

    public Short getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(Short serviceId)
    {
        this.serviceId = serviceId;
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

    /**
     * Unlike CurrencyRate, each provider rate names its own base currency in "bc". It is null when
     * the attribute is absent.
     */
    public String getBaseCurrency()
    {
        return baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency)
    {
        this.baseCurrency = baseCurrency;
    }

    @Override
    public String toString()
    {
        // Unlike CurrencyRate.toString, this includes serviceId and baseCurrency.
        return "ProviderCurrencyRate{" + "from=" + from + ", serviceId=" + serviceId + ", currency=" + currency + ", nominal=" + nominal + ", rate=" + rate + ", baseCurrency=" + baseCurrency + '}';
    }

}
