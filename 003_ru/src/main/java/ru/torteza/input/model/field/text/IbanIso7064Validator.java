/*
 * Accepts a numeric string whose value modulo 97 equals 1. BigInteger is used so that long digit
 * strings do not overflow.
 */
package ru.torteza.input.model.field.text;

import java.math.BigInteger;

public class IbanIso7064Validator extends BaseNumericValidator {
    private static final BigInteger modulus  = new BigInteger("97");

    @Override
    public boolean _validate(String data) {
        BigInteger number = new BigInteger(data);
        if(number.mod(modulus).intValue() == 1){
            return true;
        }
        return false;
    }

    private static final long serialVersionUID = 1L;

}
