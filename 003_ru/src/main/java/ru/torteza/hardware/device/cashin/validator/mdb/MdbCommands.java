package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

/**
 * Протокол купюроприемников MDB реализован в виде набора методов, повторяющих
 * команды протокола. Класс только конвертирует команды MDB в отсылаемые через
 * транспорт байты и не хранит в себе состояние устройства.
 */
public final class MdbCommands {

    /**
     * Последовательный порт, на котором расположено устройство
     */
    private final SerialPort port;
    /**
     * Транспорт для обмена с устройством
     */
    private final MdbCommander transport;

    /**
     * Создает набор команд для взаимодействия с купюроприемником.
     *
     * @param port   последовательный порт
     * @param logger журнал для сообщений
     */
    public MdbCommands(final SerialPort port,
                       final Logger logger) {
        this.port = port;
        this.transport = new MdbCommander(port, logger);
    }

    /* функции опроса устройства */

    /**
     * Проверяет жив ли купюроприемник на данном порте
     */
    public final boolean isAlive() throws IOException {
        final int result;
        result = this.transport.poll(10);
        // Only a poll result of exactly 46 counts as alive; any other value returns false.
        if (result == 46) {
            return true;
        }
        return false;
    }

    /* функции, использующие прием-передачи через транспортный канал */

    /**
     * Посылает команду сброса (48).
     */
    public final byte[] sendReset() throws IOException {
        return this.transport.sendData(new int[]{48});
    }

    /**
     * Посылает команду запроса конфигурации (49).
     */
    public final byte[] sendSetup() throws IOException {
        return this.transport.sendData(new int[]{49});
    }

    private byte[] sendCommand54() throws IOException {
        return this.transport.sendData(new int[]{54});
    }

    /**
     * Посылает команду 50 с двумя байтами параметров.
     *
     * @param low  первый байт
     * @param high второй байт
     */
    public final byte[] sendSecurity(final int low, final int high) throws IOException {
        // Parameters follow command byte 50 in the order low, high.
        return this.transport.sendData(new int[]{50, low, high});
    }

    /**
     * Команда посылает купюроприемнику команду на укладку купюры, либо
     * команду на возврат купюры
     *
     * @param flag true - укладка, false - возврат
     */
    public final byte[] sendEscrow(final boolean flag) throws IOException {
        if (flag) {
            // Second byte 0x01 stacks the bill in escrow, 0x00 returns it.
            return this.transport.sendData(new int[]{53, 0x01});
        } else {
            return this.transport.sendData(new int[]{53, 0x00});
        }
    }

    /**
     * Опрашивает купюроприемник и возвращает байт его состояния (-1, если
     * ответ слишком короткий)
     */
    public final byte pollStatus() throws IOException {
        byte ret = -1;
        final byte[] tmp = this.transport.sendData(new int[]{51});
        // An exact match with ENABLE_BYTES maps to 0; otherwise the second byte of the
        // reply is the status and the first is ignored.
        if (Arrays.equals(tmp, MdbCommander.ENABLE_BYTES)) {
            ret = 0;
        } else if (tmp.length >= 2) {
            ret = tmp[1];
        }
        return ret;
    }

    /**
     * Посылает купюроприемнику 4 байта маски
     */
    public final byte[] sendBillMask(final int[] state) throws IOException {
        final int[] command = new int[5];
        command[0] = 52;
        // state needs at least four entries, and any further entries are ignored; the frame is 52
        // followed by state[0..3].
        for (int i = 1; i < 5; ++i) {
            command[i] = state[i - 1];
        }
        return this.transport.sendData(command);
    }

    /**
     * Посылает команду получения информации об устройстве.
     */
    public final byte[] sendIdentification() throws IOException {
        // Identification is sent as 55 with one zero parameter byte.
        final int[] command = new int[]{55, 0};
        return this.transport.sendData(command);
    }

    /* функции управления транспортом */
   
	/**
	 * Открывает порт с параметрами: без управления потоком, линии dtr и rts в false
	 */
    public final void openPort() throws IOException {
        // Flow control, RTS and DTR are set again after every open, in this order.
        this.port.open();
        this.port.setFlow(Flow.None);
        this.port.setRTS(false);
        this.port.setDTR(false);
    }

    /**
     * Закрывает порт
     */
    public final void closePort() {
        this.port.close();
    }

}
