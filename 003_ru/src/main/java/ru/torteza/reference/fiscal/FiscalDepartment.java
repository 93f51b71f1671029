/*
 * Immutable fiscal department record holding a number, a name and a tax-rate id, created only
 * through the nested builder, whose call to the private constructor copies the builder's current
 * values.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

/**
 * Фискальное подразделение
 *
 */
public class FiscalDepartment implements Serializable
{

    private static final long serialVersionUID = -4853976631623884945L;

    private final short num;

    private final String name;

    private final short idTaxRate;

    private FiscalDepartment(FiscalDepartmentBuilder builder)
    {
        this.num = builder.num;
        this.name = builder.name;
        this.idTaxRate = builder.idTaxRate;
    }

    public short getNum()
    {
        return num;
    }

    public String getName()
    {
        return name;
    }

    public short getIdTaxRate()
    {
        return idTaxRate;
    }

    public static final class FiscalDepartmentBuilder
    {

        private short num;

        private String name;

        private short idTaxRate;

        public final FiscalDepartmentBuilder withNum(short num)
        {
            this.num = num;
            return this;
        }

        public final FiscalDepartmentBuilder withName(String name)
        {
            this.name = name;
            return this;
        }

        public final FiscalDepartmentBuilder withIdTaxRate(short idTaxRate)
        {
            this.idTaxRate = idTaxRate;
            return this;
        }

        /**
         * Performs no checks, so fields never set come out as 0 or null; each call yields a
         * separate object, and later builder calls do not change departments already built.
         */
        public final FiscalDepartment build()
        {
            return new FiscalDepartment(this);
        }

    }

}
