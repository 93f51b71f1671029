package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import ru.torteza.hdw.UpdateFailureException;

/**
 * Calls go prepare, then parse using the returned block size, then perform, then finish; cancel
 * restores the link when the sequence is abandoned.
 */
interface Flasher
{
    /**
     * Подготовка процесса прошивки
     *
     * @return размер блока для одной записи
     */
    int prepare() throws UpdateFailureException, IOException;

    /**
     * Программирование
     */
    void perform(List<UpdateBlock> rom) throws UpdateFailureException, IOException;

    /**
     * Завершение процесса прошивки.
     * Желательно вызывать в блоке finally. при удачной перепрошивке, этот метод переведет прошивальщик в стандартное положение
     * (например переинициализирует протокол),
     * при ошибке, этот метод попытается вернуть устройство в предыдущее положение.
     */
    void finish() throws IOException, UpdateFailureException;

    /**
     * Метод отмены процедуры прошивки.
     */
    void cancel() throws IOException;
}
