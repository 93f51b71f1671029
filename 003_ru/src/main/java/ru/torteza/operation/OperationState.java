package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Слепок состояния операции
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationState")
public class OperationState implements Serializable {

    /** Идентификатор версии сериализации */
    static final long serialVersionUID = 1L;
        
    /** Успех */
    public static final short SUCCESS = 0;
    /** Ошибка службы данных */
    public static final short DB_ERROR = 1;
    /** Ошибка подписи */
    public static final short SIGN_ERROR = 2;
    /** Заблокирована точка продажи */
    public static final short POINT_BLOCKED_ERROR = 3;
    /** Временная ошибка */
    public static final short TEMPORARY_ERROR = 4;
    /** Ошибка кода устройства */
    public static final short HW_CODE_ERROR = 5;
    /** Ошибка платежа на поврежденных купюрах */
    public static final short BAD_CASH_ERROR = 6;

    /** Идентификатор операции */
    @XmlAttribute(name = "id")
    private int idOperation;
    
    /** Номер документа */
    @XmlAttribute(name = "check")
    private int check;
    
    /** Код ошибки записи */
    @XmlAttribute(name = "error")
    private short error;

    /** Конструктор по умолчанию */
    public OperationState() {
    }

    /** Конструктор с параметрами */
    public OperationState(int idOperation, int check, short error) {
        // Codes are not range-checked; error is expected to be one of the constants above.
        this.idOperation = idOperation;
        this.check = check;
        this.error = error;
    }

    /** Получить идентификатор операции */
    public int getIdOperation() {
        // In XML this value is the id attribute; check and error keep their own names.
        return idOperation;
    }

    /** Получить номер документа */
    public int getCheck() {
        return check;
    }

    /** Получить код ошибки записи */
    public short getError() {
        // SUCCESS is 0. That is also what the no-argument constructor leaves and what
        // unmarshalling yields when the error attribute is absent.
        return error;
    }
    
    
    @Override
    public String toString() {
        // Prints the numeric code, not its constant name.
        return new StringBuilder("OperationState{")
                .append("idOperation=").append(idOperation)
                .append(", check=").append(check)
                .append(", error=").append(error)
                .append('}').toString();
    }
}
