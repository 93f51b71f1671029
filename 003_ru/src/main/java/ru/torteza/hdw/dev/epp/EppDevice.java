package ru.torteza.hdw.dev.epp;

import java.io.IOException;

import ru.torteza.hdw.base.Device;

/**
 * Pin pad device: status and layout codes, control commands, crypto access and PIN or text entry.
 */
public interface EppDevice extends Device {

    public static int STATUS_OK = 0;
    public static int STATUS_BUSY = 1;
    public static int STATUS_ERROR = 2;
    public static int STATUS_LOCKED = 3;
    public static int STATUS_ENTRY = 4;
    /**
     * LAYOUT_* values 1 and 2 repeat STATUS_BUSY and STATUS_ERROR, so a code only has meaning
     * together with its kind.
     */
    public static int LAYOUT_DIGIT = 1;
    public static int LAYOUT_ALPHA = 2;

    public EppOptions2 getOptions();

    int getState3();

    /*
     *  Команды управления устройством
     */
    public void reset();

    public void setListener(EntryListener listener);

    /*
     * Получить криптографический контекст
     */
    public EppCrypto getCrypto();

    /**
     * Активация ввода PIN
     *
     * @param request запрос ввода
     */
    public EppResource startPinEntry(PinRequest request);

    /**
     * Активация ввода текстовых данных
     *
     * @param holder держатель слушателя
     */
    public EppResource startMessageEntry(ListenerHolder holder);

    /**
     * Чтение уникального серийного номера устройства.
     */
    byte[] readUid() throws KeyNotFoundException, IOException;

    /**
     * Key check value of a key: area 1 holds the master keys, area 2 the work keys.
     */
    byte[] getKcv(int area, KeyTag keyTag) throws KeyNotFoundException, IOException;
}
