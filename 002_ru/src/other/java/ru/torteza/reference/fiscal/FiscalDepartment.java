/*
 * Immutable fiscal department record (number, name, tax rate id) made through the nested Builder:
 * chained setter calls fill the builder, then build() copies the values into final fields.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

public class FiscalDepartment implements Serializable {

    private static final long serialVersionUID = -4853976631623884945L;

    private final short num;
    private final String name;
    private final short idTaxRate;

    /**
     * Private, so instances come only from Builder.build(); values are copied, so changing or
     * reusing the builder afterwards does not affect departments already built.
     */
    private FiscalDepartment(Builder builder) {
        num = builder.num;
        name = builder.name;
        idTaxRate = builder.idTaxRate;
    }

    public short getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public short getIdTaxRate() {
        return idTaxRate;
    }

    /**
     * Unset builder fields keep Java defaults, 0 for num and idTaxRate and null for name, and
     * build() does no validation.
     */
    public static final class Builder {
        private short num;
        private String name;
        private short idTaxRate;

        public Builder num(short val) {
            num = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder idTaxRate(short val) {
            idTaxRate = val;
            return this;
        }

        public FiscalDepartment build() {
            return new FiscalDepartment(this);
        }
    }
}
