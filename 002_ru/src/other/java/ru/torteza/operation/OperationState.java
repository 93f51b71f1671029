/*
 * Reports the outcome of processing one operation as its id, check number and a short error code,
 * with SUCCESS as zero. JAXB maps the three fields to the XML attributes id, check and error. The
 * fields can be set only by the full constructor or by unmarshalling.
 */
package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the private fields directly, so unmarshalling works without setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationState")
public class OperationState implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    /**
     * Codes stored in error.
     */
    public static final short SUCCESS = 0;
    public static final short DB_ERROR = 1;
    public static final short SIGN_ERROR = 2;
    public static final short POINT_BLOCKED_ERROR = 3;
    public static final short TEMPORARY_ERROR = 4;
    public static final short HW_CODE_ERROR = 5;
    public static final short BAD_CASH_ERROR = 6;
    
    @XmlAttribute(name = "id")
    private int idOperation;
    @XmlAttribute(name = "check")
    private int check;
    @XmlAttribute(name = "error")
    private short error;
    
    /**
     * No-argument constructor lets JAXB create instances before it fills the fields.
     */
    public OperationState() {
        
    }
    
    public OperationState(int idOperation, int check, short error) {
        this.idOperation = idOperation;
        this.check = check;
        this.error = error;
    }
    
    public int getIdOperation() {
        return idOperation;
    }    
    
    public int getCheck() {
        return check;
    }
    
    public short getError() {
        return error;
    }

    @Override
    public String toString() {
        return "OperationState{" + "idOperation=" + idOperation + ", check=" + check + ", error=" + error + '}';
    }
    
}
