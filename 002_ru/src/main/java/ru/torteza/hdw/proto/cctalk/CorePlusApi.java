package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;

/**
 * Данный класс предназначен для описания команд взаимодействия хоста с устройством
 * по протоколу ccTalk.
 */
public class CorePlusApi {
    /**
     * Обмен сообщениями
     */
    private Connection conn;

    /**
     * Конструктор
     *
     * @param conn контроллер для обмена сообщениями с устройствами посредством протокола ccTalk
     * @param log  логгер
     */
    public CorePlusApi(Connection conn, Logger log) {
        // The logger is only checked, not kept.
        if (conn == null) {
            throw new NullPointerException("ccTalkConnection");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }

        this.conn = conn;
    }

    /**
     * Запрос серийного номера у устройства
     *
     * @return серийный номер
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int requestSerialNumber() throws IOException {
        byte[] data = conn.sendMessage(0xF2);
        // Three bytes, least significant first: 0x01, 0x02, 0x03 gives 0x030201 = 197121. Fewer
        // than three reply bytes throws ArrayIndexOutOfBoundsException.
        return (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16);
    }

    /**
     * Запрос версии ПО
     *
     * @return версию ПО
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public String requestSoftwareRevision() throws IOException {
        byte[] data = conn.sendMessage(0xF1);
        return new String(data);
    }

    /**
     * Запрос даты создания устройства
     *
     * @return всегда 0
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int requestCreationDate() throws IOException {
        // Only probes whether the header is supported; the reply is discarded.
        conn.sendMessage(0xC4, true);
        return 0;
    }

    /**
     * Рассчет контрольной суммы ROM, ответ выводится в консоль
     *
     * @return всегда 0
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int calculateRomChecksum() throws IOException {
        // null means the device echoed the request but did not answer, so the header is treated as
        // unsupported and nothing is printed.
        byte[] data = conn.sendMessage(0xC5, true);
        if (data != null) {
            System.out.println(ByteUtil.toHexString(data));
        }
        return 0;
    }

    /**
     * Запрос даты последней модификации, ответ выводится в консоль
     *
     * @return всегда 0
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int requestLastModificationDate() throws IOException {
        byte[] data = conn.sendMessage(0xC3, true);
        if (data != null) {
            System.out.println(ByteUtil.toHexString(data));
        }
        return 0;
    }

    /**
     * Запрос о поддержке шифрования, ответ выводится в консоль
     *
     * @return всегда 0
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int requestEncryptionSupport() throws IOException {
        // Sends a fixed six-byte payload with the support check on; a null reply prints nothing.
        byte[] data = conn.sendMessage(0x6F,
                new byte[]{(byte) 0xAA, 0x55, 0x00, 0x00, 0x55, (byte) 0x0AA},
                true, null, null);
        if (data != null) {
            System.out.println(ByteUtil.toHexString(data));
        }
        return 0;
    }

    /**
     * Запрос о доступности хранилища данных на устройстве
     *
     * @return доступность хранилища данных
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public DataStorage requestRequestDataStorageAvailability() throws IOException {
        byte[] data = conn.sendMessage(0xD8);
        // Needs at least five reply bytes, which are passed to DataStorage as raw bytes.
        return new DataStorage(data[0], data[1], data[2], data[3], data[4]);
    }
}
