/*
 * Holds the receipt details of a card payment as plain strings and binds them to XML through JAXB
 * field access. Each field with an @XmlAttribute becomes an attribute under that name. The
 * currency field has no annotation, so JAXB writes it as a child element. The raw cheque is
 * excluded from XML. Constructors set every value except the raw cheque, and no value is parsed or
 * checked. After construction, only the currency and the raw cheque can change, through their
 * setters.
 */
package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Структура данных безналичного платежа
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashlessData")
public class CashlessData implements Serializable {
    
    /**
     * Идентификатор версии сериализации
     */
    static final long serialVersionUID = 1L;
    
    /** Номер карты, сохраненный не полностью */
    @XmlAttribute(name = "cardNumber")
    private String cardNumber;
    
    /** Сохраненный телефон клиента */
    @XmlAttribute(name = "client")
    private String client;
    
    /** ID терминала*/
    @XmlAttribute(name = "terminal")
    private String terminal;
    
    /** Дата и время проведения операции */
    @XmlAttribute(name = "dateTimeTransmission")
    private String dateTimeTransmission;
    
    /** Системный номер трассировки */
    @XmlAttribute(name = "systemTransaction")
    private String systemTransaction;
    
    /** Местное время операции */
    @XmlAttribute(name = "dateTimeLocalTransaction")
    private String dateTimeLocalTransaction;
    
    /** Номер ссылки извещения */
    @XmlAttribute(name = "retrRefNumber")
    private String retrRefNumber;
    
    /** Код авторизации */
    @XmlAttribute(name = "authIdentResponse")
    private String authIdentResponse;
    
    /** Валюта транзакции */
    private String currency;
    
    @XmlTransient
    private String rawCheque;
    
    /** Конструктор по умолчанию */
    public CashlessData() {
    }

    /**
     * Конструктор, задающий все параметры, кроме валюты
     */
    public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission,
            String systemTransaction, String dateTimeLocalTransaction,
            String retrRefNumber, String authIdentResponse) {
        // Delegates to the full constructor with a null currency. A later setCurrency call can
        // fill it; until then getCurrency returns null and toString prints "currency=null".
        this(cardNumber, client, terminal, dateTimeTransmission,
                systemTransaction, dateTimeLocalTransaction,
                retrRefNumber, authIdentResponse, null);
    }

    /**
     * Stores each argument reference as given, with no null checks or format checks. Date and time
     * values stay strings, so their format is whatever the caller supplies.
     */
    public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission,
            String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber,
            String authIdentResponse, String currency) {
        this.cardNumber = cardNumber;
        this.client = client;
        this.terminal = terminal;
        this.dateTimeTransmission = dateTimeTransmission;
        this.systemTransaction = systemTransaction;
        this.dateTimeLocalTransaction = dateTimeLocalTransaction;
        this.retrRefNumber = retrRefNumber;
        this.authIdentResponse = authIdentResponse;
        this.currency = currency;
    }
        
    /** Получение номера карты, сохраненного не полностью */
    public String getCardNumber() {
        return cardNumber;
    }

    /** Получение сохраненного телефона клиента */
    public String getClient() {
        return client;
    }

    /** Получение ID терминала*/
    public String getTerminal() {
        return terminal;
    }

    /** Получение даты и время проведения операции */
    public String getDateTimeTransmission() {
        return dateTimeTransmission;
    }

    /** Получение системного номер трассировки */
    public String getSystemTransaction() {
        return systemTransaction;
    }

    /** Получение местного времени операции */
    public String getDateTimeLocalTransaction() {
        return dateTimeLocalTransaction;
    }

    /** Получение номера ссылки извещения */
    public String getRetrRefNumber() {
        return retrRefNumber;
    }

    /** Получение кода авторизации */
    public String getAuthIdentResponse() {
        return authIdentResponse;
    }

    /** Получение валюты транзакции */
    public String getCurrency() {
        return currency;
    }

    /**
     * Lets the currency be filled in after an instance was built with the eight-argument
     * constructor.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The raw cheque is set only here, never by a constructor.
     */
    public void setRawCheque(String rawCheque) {
        this.rawCheque = rawCheque;
    }

    public String getRawCheque() {
        return rawCheque;
    }
    
    /**
     * Null fields are appended as the text "null". The card number and client phone are printed as
     * stored.
     */
    @Override
    public String toString() {
        return new StringBuilder("CashlessData{")
                .append("cardNumber=").append(cardNumber)
                .append(", client=").append(client)
                .append(", terminal=").append(terminal)
                .append(", dateTimeTransmission=").append(dateTimeTransmission)
                .append(", systemTransaction=").append(systemTransaction)
                .append(", dateTimeLocalTransaction=").append(dateTimeLocalTransaction)
                .append(", retrRefNumber=").append(retrRefNumber)
                .append(", authIdentResponse=").append(authIdentResponse)
                .append(", currency=").append(currency)
                .append('}').toString();
    }
}
