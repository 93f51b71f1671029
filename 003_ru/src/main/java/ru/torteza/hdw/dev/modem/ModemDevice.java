package ru.torteza.hdw.dev.modem;

import java.io.IOException;

public interface ModemDevice {

    /**
     * Инициализация модема
     *
     * @throws OpenException
     */
    void open() throws OpenException;

    /**
     * Закрытие модема
     *
     */
    void close();

    /**
     * Получение информации о модеме
     *
     * @return информация о модеме
     */
    ModemInfo getInfo() throws IOException;

    /**
     * Получение информации о сети
     *
     * @return информация о сети
     */
    NetworkInfo getNetworkInfo() throws IOException, NotRegisteredException;

    /**
     * Signal strength of the current network; fails with NotRegisteredException when there is no
     * registration.
     */
    int getSignalStrength() throws IOException, NotRegisteredException;

    SmsService getSmsService();

    /**
     * Low-level command access for this device.
     */
    ModemApi getCommands();

    ModemOptions getOptions();
}
