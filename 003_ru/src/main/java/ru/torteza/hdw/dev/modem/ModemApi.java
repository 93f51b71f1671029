package ru.torteza.hdw.dev.modem;

import java.util.List;
import java.util.Map;

/**
 * Modem command set; every call may throw ModemException.
 */
public interface ModemApi {

    /**
     * Возвращает производителя модема
     * @throws ModemException
     */
    String getManufacturer() throws ModemException;

    /**
     * Возвращает модель модема
     * @throws ModemException
     */
    String getModel() throws ModemException;

    /**
     * Возвращает версию прошивки устройства
     * @throws ModemException
     */
    String getRevision() throws ModemException;

    /**
     * Получение серийного номера модема
     * @return Номер IMEI
     * @throws ModemException
     */
    long getImei() throws ModemException;

    /**
     * Получение номера SIM-карты
     * @return Номер IMSI SIM-карты
     * @throws ModemException
     */
    long getImsi() throws ModemException;

    /**
     * Сброс модема
     * @throws ModemException
     */
    void reset() throws ModemException;

    /**
     * Включение питания модема
     * @throws ModemException
     */
    void powerOn() throws ModemException;

    /**
     * Отключение питания модема
     * @throws ModemException
     */
    void powerOff() throws ModemException;

    /**
     * Запрос готовности модема
     * @return true, если модем готов
     * @throws ModemException
     */
    boolean isReady() throws ModemException;

    /**
     * Разблокировка SIM-карты PIN-кодом
     * @return True если разблокировка произошла
     * @throws ModemException
     */
    boolean unlockSim(String pin) throws ModemException;

    /**
     * Управление режимом эхо
     * @param value true — режим эхо включен, false — выключен
     * @throws ModemException
     */
    boolean setEchoEnabled(boolean value) throws ModemException;

    /**
     * Набор номера телефона
     * @throws ModemException
     */
    boolean dial(String number) throws ModemException;

    /**
     * Возвращает, был ли обнаружен сигнал
     * @return True, если сеть обнаружена
     */
    boolean hasSignal() throws ModemException;

    /**
     * Возвращает уровень GSM-сигнала
     */
    int getSignalLevel() throws ModemException;

    /**
     * Уровень заряда батареи
     *
     * @throws ModemException
     */
    int getBatteryLevel() throws ModemException;



    /**
     * Возвращает статус регистрации в сети
     * @throws ModemException
     */
    NetworkRegistration getRegistration() throws ModemException;

    /**
     * Отправка простой AT-команды с выводом в лог
     *
     * @param command команда, которая отправляется в порт
     * @param waitAns включает ожидание ответа
     * @return результат выполнения команды
     * @throws ModemException
     */
    String sendCommand(String command, boolean waitAns) throws ModemException;

    /**
     * Sends the command as given; waitAns chooses whether to wait for a reply, which is returned
     * as a string.
     */
    String sendRawCommand(String command, boolean waitAns) throws ModemException;


    /**
     * Like sendRawCommand but with an explicit timeout; the unit of timeout is set by the
     * implementation.
     */
    String sendRawCommandWithTimeout(String command, boolean waitAter, int timeout) throws ModemException;

    /**
     * Отправка простой AT-команды
     *
     * @param command команда, которая отправляется в порт
     * @param timeout таймаут
     * @return результат выполнения команды
     * @throws ModemException
     */
    String sendCommandWithTimeout(String command, boolean waitAns, int timeout) throws ModemException;

    /**
     * Получение названия оператора
     * @return возвращает строку - имя оператора
     * @throws ModemException
     */
    String getOperatorName() throws ModemException;

    /**
     * Возвращает статус SIM-карты
     * @throws ModemException
     */
    int getSimStatus() throws ModemException;



    /**
     * Удаление SMS из памяти устройства
     * @param index индекс (номер) сообщения
     * @throws ModemException
     */
    boolean deleteSms(int index)  throws ModemException;

    /**
     * Проверка корректности пин кода
     * @param pin PIN код в виде строки
     * @return Возвращает состояние правильности ввода кода
     * @throws ModemException
     */
    boolean checkPin(String pin)  throws ModemException;

    /**
     * Lists the message storages the modem reports, each as a StorageInfo with a name and a type.
     */
    StorageInfo[] getStorages() throws ModemException;

    /**
     * SMS storages keyed by name, each with its capacity and current message count.
     */
    Map<String, SmsBox> getSmsBoxes() throws ModemException;

    /**
     * Sets the SMS service centre address; the result tells whether the modem accepted it.
     */
    boolean setSmsCenter(String center) throws ModemException;

    /**
     * Проверяет, зарегистрирован ли модуль в сети.
     * @throws ModemException
     */
      boolean isRegistered() throws ModemException;

    /**
     * Устанавливает хранилище для SMS-сообщений.
     * @param box указание хранилища
     * @throws ModemException
     */
    boolean selectSmsBox(int box)  throws ModemException;


    /**
     * Посылает SMS на телефонный номер designation
     * @param message содержание SMS
     * @param designation телефонный номер, куда будет направлено SMS
     * @param timeout Таймаут ожидания
     * @throws MessageFormatException
     * @throws ModemException
     */
    boolean sendSms(String message, String designation, int timeout) throws MessageFormatException, ModemException;


    /**
     * Returns the stored messages as parsed SmsMessage objects.
     */
    List<SmsMessage> getSmsList() throws ModemException;

    /**
     * Reads a single stored message selected by address.
     */
    SmsMessage getSms(int address) throws ModemException;

    /**
     * Service centre address as currently set in the modem.
     */
    String getSmsCenterAddress() throws ModemException;

    /**
     * Sets a new PIN; true if the modem accepted it.
     */
    boolean setPin(String pin) throws ModemException;
    /**
     * Sends an SMS and returns the report as a string; the text is passed both as message and as
     * utfMessage, and timeout bounds the wait.
     */
    String sendSmsWithReport(String message, String designation, String utfMessage, int timeout) throws ModemException;

}
