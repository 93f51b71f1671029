package ru.torteza.emv;

/**
 * The three-digit service code of track 2 data.
 */
public class ServiceCode {

    private final String code;

    public ServiceCode(String code) {
        this.code = code;
    }

    public String asString() {
        return code;
    }
}
