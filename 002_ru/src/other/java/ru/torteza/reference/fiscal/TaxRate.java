/*
 * Immutable tax rate (id, code, name, integer rate) created through the nested Builder, whose
 * chained setters fill fields that build() copies into the final fields of a new instance.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

public class TaxRate implements Serializable {

    private static final long serialVersionUID = -4726973973808566061L;

    private final short idTaxRate;
    private final String code;
    private final String name;
    private final int rate;

    /**
     * Reachable only through Builder.build(); nothing is validated, so build() with no setter
     * calls yields id 0, rate 0 and null code and name.
     */
    private TaxRate(Builder builder) {
        idTaxRate = builder.idTaxRate;
        code = builder.code;
        name = builder.name;
        rate = builder.rate;
    }

    public short getIdTaxRate() {
        return idTaxRate;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Unlike FiscalDepartment.Builder, this builder is not final and may be subclassed.
     */
    public static class Builder {
        private short idTaxRate;
        private String code;
        private String name;
        private int rate;

        public Builder idTaxRate(short val) {
            idTaxRate = val;
            return this;
        }

        public Builder code(String val) {
            code = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder rate(int val) {
            rate = val;
            return this;
        }

        public TaxRate build() {
            return new TaxRate(this);
        }
    }
}
