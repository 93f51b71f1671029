/*
 * Mutable settings of one fraud-control rule, optionally bound to a service id, with counters,
 * timeouts and switches read and written through plain accessors. It has no XML mapping, only Java
 * serialization, and applies no checks: every primitive starts at 0 or false and idService at null
 * until its setter is called.
 */
package ru.torteza.reference.fraud;

import java.io.Serializable;

/**
 * Правило фрод контроля
 *
 */
public class FraudControlRule implements Serializable
{

    /**
     * Streams written earlier stay readable across field additions only while this explicit value
     * stays the same.
     */
    static final long serialVersionUID = 1L;

    /**
     * сервис, на который действует правило
     */
    private Short idService;

    /**
     * сколько подозрительных операций подряд
     */
    private short rejectKol;

    private int minNominalNote;

    /**
     * Held as a short, so its maximum is 32767, while sendTimeout is an int; a caller with a
     * larger value must fit it into this range.
     */
    private short timeout;

    private boolean optionalSuccess;

    private int sendTimeout;

    /**
     * включить ли аппаратные средства детектирования закладки
     */
    private boolean hardwareDetection;

    /**
     * включить ли эвристические алгоритмы анализа операций
     */
    private boolean heuristicAnalysis;

    public Short getIdService()
    {
        return idService;
    }

    /**
     * Accepts null, since the id is boxed.
     */
    public void setIdService(Short idService)
    {
        this.idService = idService;
    }

    public short getRejectKol()
    {
        return rejectKol;
    }

    public void setRejectKol(short rejectKol)
    {
        this.rejectKol = rejectKol;
    }

    public int getMinNominalNote()
    {
        return minNominalNote;
    }

    public void setMinNominalNote(int minNominalNote)
    {
        this.minNominalNote = minNominalNote;
    }

    public short getTimeout()
    {
        return timeout;
    }

    public void setTimeout(short timeout)
    {
        this.timeout = timeout;
    }

    public boolean isOptionalSuccess()
    {
        return optionalSuccess;
    }

    public void setOptionalSuccess(boolean optionalSuccess)
    {
        this.optionalSuccess = optionalSuccess;
    }

    public int getSendTimeout()
    {
        return sendTimeout;
    }

    public void setSendTimeout(int sendTimeout)
    {
        this.sendTimeout = sendTimeout;
    }

    public boolean isHardwareDetection()
    {
        return hardwareDetection;
    }

    public void setHardwareDetection(boolean hardwareDetection)
    {
        this.hardwareDetection = hardwareDetection;
    }

    public boolean isHeuristicAnalysis()
    {
        return heuristicAnalysis;
    }

    public void setHeuristicAnalysis(boolean heuristicAnalysis)
    {
        this.heuristicAnalysis = heuristicAnalysis;
    }

    /**
     * Lists every field, so a new field must be added here for it to appear in the output.
     */
    @Override
    public String toString()
    {
        return "FraudControlRule{" + "idService=" + idService + ", rejectKol=" + rejectKol + ", minNominalNote=" + minNominalNote + ", timeout=" + timeout + ", optionalSuccess=" + optionalSuccess + ", sendTimeout=" + sendTimeout + ", hardwareDetection=" + hardwareDetection + ", heuristicAnalysis=" + heuristicAnalysis + '}';
    }

}
