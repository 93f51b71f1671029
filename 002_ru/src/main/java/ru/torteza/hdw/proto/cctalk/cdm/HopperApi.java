package ru.torteza.hdw.proto.cctalk.cdm;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.Connection;
import ru.torteza.io.ByteUtil;

/**
 * Commands for one hopper. Every request goes to hopperId rather than the
 * connection's default destination.
 */
public class HopperApi {
    /**
     * Обмен сообщениями с устройством
     */
    private final Connection conn;
    /**
     * Адрес хопера на шине ccTalk
     */
    private final int hopperId;
    /**
     * Логгер для вывода отладочной информации
     */
    private final Logger log;

    /**
     * Конструктор
     *
     * @param conn    канал обмена сообщениями с устройством
     * @param hopperId адрес хопера на шине
     * @param log     логгер
     */
    public HopperApi(Connection conn, int hopperId, Logger log) {
        if (conn == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        // Accepts addresses 3 to 9 inclusive.
        if (hopperId < 3 || hopperId > 9) {
            throw new IllegalArgumentException("HopperId must be in range 3..9, but has value: " + hopperId);
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.conn = conn;
        this.hopperId = hopperId;
        this.log = log;
    }

    /**
     * Запрос статуса хоппера
     *
     * @return статус хоппера
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public HopperStatus requestHopperStatus() throws IOException {
        // Needs four reply bytes, each converted with ByteUtil.toUnsignedInt.
        byte[] data = conn.sendMessage(0xA6, null, false, hopperId, null);
        return new HopperStatus(ByteUtil.toUnsignedInt(data[0]), ByteUtil.toUnsignedInt(data[1]),
                ByteUtil.toUnsignedInt(data[2]), ByteUtil.toUnsignedInt(data[3]));
    }

    /**
     * Выдача определенного количества монет
     *
     * @param key   ключ
     * @param count количество монет которое будет выдано
     * @return число фактически выданных монет
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int dispenseHopperCoins(byte[] key, int count) throws IOException {
        // The key must be exactly 8 bytes, and it is sent inverted, not as given.
        if (key == null || key.length != 8) {
            throw new IllegalArgumentException("Key");
        }
        byte[] fd = new byte[9];
        for (int i = 0; i < 8; i++) {
            // 255 minus the value is the bitwise complement of the byte; for example, 0x12 becomes
            // 0xED.
            fd[i] = ByteUtil.lowByte(255 - ByteUtil.toUnsignedInt(key[i]));
        }
        // The count follows the key as the ninth byte.
        fd[8] = ByteUtil.lowByte(count);
        // Connection also logs header 0xA7 at info level. A failed exchange is repeated with the
        // same frame, up to attemptCount times.
        byte[] data = conn.sendMessage(0xA7, fd, false, hopperId, null);
        // The first reply byte is returned as the number of coins.
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Выдача определенного количества монет для специфичного устройства
     *
     * @param key   ключ
     * @param count количество монет которое будет выдано
     * @return число фактически выданных монет
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int dispenseHopperCoinsCubeMk2(byte[] key, int count) throws IOException {
        // The three key bytes are sent unchanged, followed by the count; there is no inversion
        // here.
        if (key.length != 3) {
            throw new IllegalArgumentException("Key");
        }
        byte[] fd = new byte[4];
        System.arraycopy(key, 0, fd, 0, key.length);
        fd[3] = ByteUtil.lowByte(count);
        // Same 0xA7 header and retry behaviour as dispenseHopperCoins, but with a 4-byte payload.
        byte[] data = conn.sendMessage(0xA7, fd, false, hopperId, null);
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Запрос ключа шифрования сообщений
     *
     * @return ключ шифрования
     */
    public byte[] requestCipherKey() throws IOException {
        return conn.sendMessage(0xA0, null, false, hopperId, null);
    }

    /**
     * Запрос серийного номера
     *
     * @return серийный номер
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] requestSerialNumber() throws IOException {
        return conn.sendMessage(0xF2, null, false, hopperId, null);
    }

    /**
     * Запрос текущего набора переменных
     *
     * @return текущий набор переменных
     */
    public VariableSet requestVariableSet() throws IOException {
        byte[] data = conn.sendMessage(0xF7, null, false, hopperId, null);
        // Needs six reply bytes.
        return new VariableSet(ByteUtil.toUnsignedInt(data[0]), ByteUtil.toUnsignedInt(data[1]), ByteUtil.toUnsignedInt(data[2]),
                ByteUtil.toUnsignedInt(data[3]), ByteUtil.toUnsignedInt(data[4]), ByteUtil.toUnsignedInt(data[5]));
    }

    /**
     * Добавление энтропии в генератор псевдослучайных чисел в микропроцессоре ccTalk
     *
     * @param data данные используемые в качестве добавляемой энтропии
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public void pumpRNG(byte[] data) throws IOException {
        // Requires exactly 8 bytes of entropy.
        if (data == null || data.length != 8) {
            throw new IllegalArgumentException("Data must be 8 bytes");
        }
        conn.sendMessage(0xA1, data, false, hopperId, null);
    }

    /**
     * Запрос высоких и низких выключателей
     *
     * @return состояние выключателей
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public HiLoStatus requestHighLowStatus() throws IOException {
        byte[] data = conn.sendMessage(0xd9, null, false, hopperId, null);
        // Only bits 0, 1, 4 and 5 of the first byte are used, in that order as constructor
        // arguments.
        return new HiLoStatus((data[0] & 1) > 0, (data[0] & 2) > 0,
                (data[0] & (1 << 4)) > 0, (data[0] & (1 << 5)) > 0);
    }

    /**
     * Сброс устройства
     *
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public void resetDevice() throws IOException {
        conn.sendMessage(0x01, null, false, hopperId, null);
    }

    /**
     * Редактирование текущих настроек
     *
     * @param currentLimit           текущий предел
     * @param motorStopDelay         motor stop delay
     * @param payoutTimeout          таймаут ожидания выдачи
     * @param singleCoinPayoutEnable включение в режим выдачи поштучно
     */
    public void modifyVarialbeSet(int currentLimit, int motorStopDelay, int payoutTimeout, boolean singleCoinPayoutEnable)
            throws IOException {
        // Four one-byte fields sent in this order; the flag becomes 1 or 0.
        conn.sendMessage(0xA5, new byte[]{ByteUtil.lowByte(currentLimit),
                        ByteUtil.lowByte(motorStopDelay), ByteUtil.lowByte(payoutTimeout),
                        ByteUtil.lowByte(singleCoinPayoutEnable ? 1 : 0)},
                false, hopperId, null);
    }

    /**
     * Остановка выдачи монет
     *
     * @return количество выданных монет
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public int emergencyStop() throws IOException {
        byte[] data = conn.sendMessage(0xAC, null, false, hopperId, null);
        // The first reply byte is returned as the count of coins already paid out.
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Полное тестирование устройства
     *
     * @return статус тестирования
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] testHopper() throws IOException {
        // Sent to hopperId, not to the connection's default destination.
        return conn.sendMessage(0xA3, null, false, hopperId, null);
    }

    /**
     * Включение\выключение устройства
     *
     * @param enable true - включить, иначе выключить
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public void enableHopper(boolean enable) throws IOException {
        // 0xA5 enables the hopper; 0 disables it.
        conn.sendMessage(0xA4, new byte[]{enable ? (byte) 0xA5 : (byte) 0}, false, hopperId, null);
    }

    /**
     * Вывод в лог текущего состояния зарегистрированных регистров хопера
     *
     * @param regs регистры
     */
    public void printHopperRegisters(byte[] regs) {
        // Anything other than exactly two bytes is ignored without writing a log line.
        if (regs == null || regs.length != 2) {
            return;
        }

        // Only set bits are logged. Bits 0x08 and 0x20 here match the constants in
        // HopperRegisters.
        int r = ByteUtil.toUnsignedInt(regs[0]);
        log.info("Register 0: {}", ByteUtil.toHexString(new byte[]{regs[0]}));
        if ((r & 0x01) != 0) {
            log.info("    Absolute maximum current exceeded");
        }
        if ((r & 0x02) != 0) {
            log.info("    Payout timeout occurred");
        }
        if ((r & 0x04) != 0) {
            log.info("    Motor reversed during last payout to clear a jam ");
        }
        if ((r & 0x08) != 0) {
            log.info("    Opto fraud attempt, path blocked during idle");
        }
        if ((r & 0x10) != 0) {
            log.info("    Opto fraud attempt, short-circuit during idle");
        }
        if ((r & 0x20) != 0) {
            log.info("    Opto blocked permanently during payout");
        }
        if ((r & 0x40) != 0) {
            log.info("    Power-up detected");
        }
        if ((r & 0x80) != 0) {
            log.info("    Payout disabled");
        }
        log.info("Register 1: {}", ByteUtil.toHexString(new byte[]{regs[1]}));
        r = ByteUtil.toUnsignedInt(regs[1]);
        if ((r & 0x01) != 0) {
            log.info("    Opto fraud attempt, short-circuit during payout");
        }
        if ((r & 0x02) != 0) {
            log.info("    Single coin payout mode");
        }
        if ((r & 0x04) != 0) {
            log.info("    Checksum A error");
        }
        if ((r & 0x08) != 0) {
            log.info("    Checksum B error");
        }
        if ((r & 0x10) != 0) {
            log.info("    Checksum C error");
        }
        if ((r & 0x20) != 0) {
            log.info("    Checksum D error");
        }
        if ((r & 0x40) != 0) {
            log.info("    Power fail during NV Memory write");
        }
        if ((r & 0x80) != 0) {
            log.info("    PIN number mechanism enabled");
        }
        log.info("---");
    }

    /**
     * Вывод в лог текущего состояния зарегистрированных регистров хопера
     *
     * @param regs регистры
     */
    public void printFullHopperRegisters(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }

        // Logs every flag as true or false, including clear ones, using the same bit layout as
        // printHopperRegisters.
        int r = ByteUtil.toUnsignedInt(regs[0]);
        log.info("Register 0");
        log.info("  Absolute maximum current exceeded:                {}", (r & 0x01) != 0);
        log.info("  Payout timeout occurred:                          {}", (r & 0x02) != 0);
        log.info("  Motor reversed during last payout to clear a jam: {}", (r & 0x04) != 0);
        log.info("  Opto fraud attempt, path blocked during idle:     {}", (r & 0x08) != 0);
        log.info("  Opto fraud attempt, short-circuit during idle:    {}", (r & 0x10) != 0);
        log.info("  Opto blocked permanently during payout:           {}", (r & 0x20) != 0);
        log.info("  Power-up detected:                                {}", (r & 0x40) != 0);
        log.info("  Payout disabled:                                  {}", (r & 0x80) != 0);

        log.info("Register 1");
        r = ByteUtil.toUnsignedInt(regs[1]);
        log.info("  Opto fraud attempt, short-circuit during payout:  {}", (r & 0x01) != 0);
        log.info("  Single coin payout mode:                          {}", (r & 0x02) != 0);
        log.info("  Checksum A error:                                 {}", (r & 0x04) != 0);
        log.info("  Checksum B error:                                 {}", (r & 0x08) != 0);
        log.info("  Checksum C error:                                 {}", (r & 0x10) != 0);
        log.info("  Checksum D error:                                 {}", (r & 0x20) != 0);
        log.info("  Power fail during NV Memory write:                {}", (r & 0x40) != 0);
        log.info("  PIN number mechanism enabled:                     {}", (r & 0x80) != 0);
        log.info("---");
    }
}
