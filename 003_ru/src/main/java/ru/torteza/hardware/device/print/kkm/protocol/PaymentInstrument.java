/*
 * Holds the settings of one payment instrument as plain get/set pairs with no validation, so each
 * int stays 0 and the name stays null until set.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public final class PaymentInstrument
{
    /**
     * Read and written through getId and setId.
     */
    private int instrumentId;
    /**
     * Read and written through getName and setName.
     */
    private String instrumentName;
    private int twoLines;
    private int change;
    private int currency;
    private int mask;
    private int course;

    public PaymentInstrument()
    {}

    public final int getCourse()
    {
        return course;
    }

    public final void setCourse(int course)
    {
        this.course = course;
    }

    public final int getCurrency()
    {
        return currency;
    }

    public final void setCurrency(int currency)
    {
        this.currency = currency;
    }

    public final int getId()
    {
        return instrumentId;
    }

    public final void setId(int id)
    {
        this.instrumentId = id;
    }

    public final int getMask()
    {
        return mask;
    }

    public final void setMask(int mask)
    {
        this.mask = mask;
    }

    public final String getName()
    {
        return instrumentName;
    }

    public final void setName(String name)
    {
        this.instrumentName = name;
    }

    public final int getChange()
    {
        return change;
    }

    /**
     * The parameter named sdacha is stored into change.
     */
    public final void setChange(int sdacha)
    {
        this.change = sdacha;
    }

    public final int getTwoLines()
    {
        return twoLines;
    }

    public final void setTwoLines(int twoLines)
    {
        this.twoLines = twoLines;
    }

    @Override
    public final String toString()
    {
        // Labels change as sdacha and course as cource, so anything reading these log lines must
        // match those keys.
        return "PaymentInstrument[" + "id=" + instrumentId + ",name=" + instrumentName + ",two-lines=" + twoLines + ",sdacha=" + change + ",currency="
                + currency + ",mask=" + mask + ",cource=" + course + "]";
    }
}
