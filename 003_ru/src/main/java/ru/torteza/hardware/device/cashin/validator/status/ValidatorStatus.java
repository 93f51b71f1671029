/*
 * Enumerates validator states, each pairing an integer code with a flag that says whether the
 * state is an error, and maps a raw code back to its constant by a linear search.
 */
package ru.torteza.hardware.device.cashin.validator.status;

public enum ValidatorStatus {
    /**
     * Only Ok and Init are built with a false flag; every other constant counts as an error.
     */
    Ok(0, false),
    Init(-99, false),
    StackOverflow(0x01, true), // переполнение стека
    StackOut(0x02, true), // извлечение стопки.
    JammInHead(0x03, true), // замятие купюры головки.
    JammInStack(0x04, true),
    StackMotorError(0x05, true), //  мотор штабелиста
    TransportMotorError(0x06, true),// мотор протяжки
    AlignMotorError(0x07, true),    // мотор выравнивания
    InitStackError(0x08, true),
    OpticCanalError(0x09, true),
    MagneticCanalError(0x0A, true),
    CapacitanceCanalError(0x0B, true),
    ConnectionError(-2, true),
    Servicing(-8, true);

    private final int code;
    private final boolean error;

    private ValidatorStatus(int code, boolean error) {
        this.code = code;
        this.error = error;
    }

    public final int getCode() {
        return code;
    }

    public final boolean isError() {
        return error;
    }

    /**
     * Scans values() in declaration order and returns the first match. All codes are distinct, so
     * at most one constant matches, and an unknown code such as 0x0C yields null, which callers
     * must check.
     */
    public static ValidatorStatus getByCode(int code) {
        for (ValidatorStatus vs : values()) {
            if (vs.code == code) {
                return vs;
            }
        }
        return null;
    }
}
