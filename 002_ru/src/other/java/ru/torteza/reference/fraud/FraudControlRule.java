/*
 * Mutable per-service fraud control settings: a service id plus a reject count, minimum note
 * denomination, two timeouts and detection switches, kept in plain fields with getters and setters
 * and no validation. It has no JAXB annotations and relies on Java serialization only, and
 * toString prints all eight fields.
 */
package ru.torteza.reference.fraud;

import java.io.Serializable;

/**
 * Правила контроля мошенничества по услуге
 */
public class FraudControlRule implements Serializable {

    /**
     * Deserialization compares this value with the one in the stream, so changing it stops
     * previously serialized rules from being read.
     */
    static final long serialVersionUID = 1L;

    /**ИД услуги*/
    private Short idService;

    /**количество отказов*/
    private short rejectKol;

    /**минимальный номинал купюры*/
    private int minNominalNote;

    /**таймаут*/
    private short timeout;

    /**опциональное успешное выполнение*/
    private boolean optionalSuccess;

    /**таймаут отсылки*/
    private int sendTimeout;

    /**использовать ли аппаратное обнаружение*/
    private boolean hardwareDetection;

    /**использовать ли эвристический анализ*/
    private boolean heuristicAnalysis;


    /**
     * Boxed Short, so a rule may have no service id (null), while on a new instance the other
     * numeric fields start at 0 and the flags at false.
     */
    public Short getIdService() {
        return idService;
    }

    public void setIdService(Short idService) {
        this.idService = idService;
    }

    public short getRejectKol() {
        return rejectKol;
    }

    public void setRejectKol(short rejectKol) {
        this.rejectKol = rejectKol;
    }

    public int getMinNominalNote() {
        return minNominalNote;
    }

    public void setMinNominalNote(int minNominalNote) {
        this.minNominalNote = minNominalNote;
    }

    public short getTimeout() {
        return timeout;
    }

    /**
     * Stored as a short, so a caller narrowing a larger int wraps around: (short) 40000 becomes
     * -25536.
     */
    public void setTimeout(short timeout) {
        this.timeout = timeout;
    }

    public boolean isOptionalSuccess() {
        return optionalSuccess;
    }

    public void setOptionalSuccess(boolean optionalSuccess) {
        this.optionalSuccess = optionalSuccess;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * Accepts any int, including zero or negative values; sendTimeout is an int while timeout is a
     * short.
     */
    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    public boolean isHardwareDetection() {
        return hardwareDetection;
    }

    public void setHardwareDetection(boolean hardwareDetection) {
        this.hardwareDetection = hardwareDetection;
    }

    public boolean isHeuristicAnalysis() {
        return heuristicAnalysis;
    }

    public void setHeuristicAnalysis(boolean heuristicAnalysis) {
        this.heuristicAnalysis = heuristicAnalysis;
    }

    @Override
    public String toString() {
        return "FraudControlRule{" +
                "idService=" + idService +
                ", rejectKol=" + rejectKol +
                ", minNominalNote=" + minNominalNote +
                ", timeout=" + timeout +
                ", optionalSuccess=" + optionalSuccess +
                ", sendTimeout=" + sendTimeout +
                ", hardwareDetection=" + hardwareDetection +
                ", heuristicAnalysis=" + heuristicAnalysis +
                '}';
    }
}
