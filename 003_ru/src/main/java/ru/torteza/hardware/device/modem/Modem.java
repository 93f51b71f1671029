/*
 * Declares the operations a modem driver offers: identity and firmware queries, memory sizes,
 * reset and power control, PIN entry, echo, operator and SIM checks, signal and registration
 * status, command execution, and SMS storage, service centre, mode and sending. Every method
 * declares ModemException, and sendSms also declares MessageFormatException.
 */
package ru.torteza.hardware.device.modem;

import java.util.Map;

public interface Modem {
    public String getManufacturer() throws ModemException;

    public String getModel() throws ModemException;

    public String getImei() throws ModemException;

    public long getFreeMemory() throws ModemException;

    public long getTotalMemory() throws ModemException;

    public void reset() throws ModemException;

    public void powerOff() throws ModemException;

    public void powerOn() throws ModemException;

    public boolean isReady() throws ModemException;

    public boolean enterPin(final String pin) throws ModemException;

    public boolean setEcho(final boolean set) throws ModemException;

    public boolean selectOperator(final String operatorId) throws ModemException;

    public boolean isSimReady() throws ModemException;

    public int getSignalQuality() throws ModemException;

    public int getErrorCode() throws ModemException;

    /**
     * The result holds a state integer and possibly null lac and cid strings, as Registration
     * allows.
     */
    public Registration getRegistration() throws ModemException;

    /**
     * Each of the four execute variants takes a command and a flush flag; the timeout forms add a
     * duration in ms.
     */
    public String execute(String command, boolean flush) throws ModemException;

    public String executeRaw(String command, boolean flush) throws ModemException;

    public String executeWithTimeout(String command, boolean flush, int ms) throws ModemException;

    public String executeRawWithTimeout(String command, boolean flush, int ms) throws ModemException;

    public String getOperator() throws ModemException;

    // Интерфейс памяти для сообщений

    public int getStorageUsed() throws ModemException;

    public boolean selectStorage(final int storageNumber) throws ModemException;

    public boolean deleteSms(final String number) throws ModemException;

    public MemoryStore[] getMemoryStores() throws ModemException;

    public Map<String, SmsBox> getSmsBoxes() throws ModemException;

    public boolean setServiceCenter(final String number) throws ModemException;

    public boolean isSmsAvailable() throws ModemException;

    /**
     * SmsMode supplies the numeric code of each mode: Text 1, PDU 0.
     */
    public boolean setSmsMode(SmsMode smsMode) throws ModemException;

    public boolean sendSms(String number, String message) throws MessageFormatException, ModemException;

    public String getFirmwareVersion() throws ModemException;
}
