package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

/**
 * Произвольный ответ без данных
 *
 *
 */
public class VoidResponse implements CommandResponse {
    /**
     * Reads nothing, so any data and pos are accepted, even an empty array.
     */
    @Override
    public void init(byte[] data, int pos) {
        //nothing
    }
}
