/*
 * Base class for a Mifare card. It adds a card type code to the uid kept by ContactlessCard and
 * declares uid request, key-B authentication, transfer, block read and block write as abstract
 * operations for subclasses.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.dev.crd.CardReaderException;

public abstract class MifareCard extends ContactlessCard {
    private static int CMD_REQUEST = 1;
    private static int CMD_SELECT = 4;
    private static int CMD_AUTH_KEY_A = 96;
    private static int CMD_AUTH_KEY_B = 97;
    private static int CMD_TRANSFER = 192;
    private static int CMD_READ = 193;
    private static int CMD_WRITE = 194;

    /**
     * Type code supplied by the subclass constructor; it is fixed once the object is built.
     */
    private final int type;

    protected MifareCard(byte[] uid, int type) {
        super(uid);
        this.type = type;
    }

    private int getType() {
        return type;
    }

    /**
     * Команда запроса uid карты
     */
    public abstract void getUid() throws CardReaderException;

    /**
     * Команда аутентификации ключа В
     */
    public abstract void authenticateKeyB() throws CardReaderException;

    public abstract void transfer() throws CardReaderException;

    /**
     * Команда чтения блока данных
     */
    public abstract byte[] readBlock() throws CardReaderException;

    /**
     * Команда записи блока данных
     */
    public abstract void writeBlock() throws CardReaderException;
}
