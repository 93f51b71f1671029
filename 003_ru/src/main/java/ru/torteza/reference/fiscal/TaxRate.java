/*
 * Immutable tax rate record with an id, a code, a name and an integer rate, assembled through the
 * nested builder; the private constructor copies whatever the builder holds at the moment build is
 * called.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

/**
 * Налоговые ставки
 *
 */
public class TaxRate implements Serializable
{

    private static final long serialVersionUID = -4726973973808566061L;

    private final short idTaxRate;

    private final String code;

    private final String name;

    /**
     * Stored as an int exactly as given; this class applies no scaling or range to it.
     */
    private final int rate;

    private TaxRate(TaxRateBuilder builder)
    {
        this.idTaxRate = builder.idTaxRate;
        this.code = builder.code;
        this.name = builder.name;
        this.rate = builder.rate;
    }

    public short getIdTaxRate()
    {
        return idTaxRate;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getRate()
    {
        return rate;
    }

    public static class TaxRateBuilder
    {

        private short idTaxRate;

        private String code;

        private String name;

        private int rate;

        public final TaxRateBuilder withIdTaxRate(short idTaxRate)
        {
            this.idTaxRate = idTaxRate;
            return this;
        }

        public final TaxRateBuilder withCode(String code)
        {
            this.code = code;
            return this;
        }

        public final TaxRateBuilder withName(String name)
        {
            this.name = name;
            return this;
        }

        public final TaxRateBuilder withRate(int rate)
        {
            this.rate = rate;
            return this;
        }

        /**
         * Does no validation, so unset fields yield 0 or null; the builder can be reused, and each
         * call returns a new object that later with calls do not affect.
         */
        public final TaxRate build()
        {
            return new TaxRate(this);
        }

    }

}
