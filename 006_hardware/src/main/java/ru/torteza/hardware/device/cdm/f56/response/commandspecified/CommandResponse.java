package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

/**
 * На верхнем уровне классификации любой ответ при помощи этого класса реализует разбор из себя объекта ответа
 * и формирует его объекта - представление
 *
 */
public interface CommandResponse {

    /**
     * Метод формирует объек ответа
     * @param data данные ответа
     * @param offset отступ
     */
    void init(byte[] data, int offset);
}
