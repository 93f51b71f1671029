package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * API для валидатора
 */
public final class Api {

    private final Connector conn;

    /**
     * Создает API
     *
     * @param port порт для ВПУ
     * @param log логгер
     */
    public Api(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        conn = new Connector(port, log);
    }

    /**
     * Открывает ВПУ
     *
     * @throws IOException в случае ошибки
     */
    public void open() throws IOException {
        conn.open();
    }

    /**
     * Закрывает ВПУ.
     */
    public void close() {
        conn.close();
    }

    /**
     * Сбрасывает ВПУ
     *
     * @throws IOException в случае ошибки
     */
    public void reset() throws IOException {
        conn.sendCommand(Connector.CMD_RESET);
    }

    /**
     * Возвращает табоицу купюр
     *
     * @return массив БД п купюрам
     * @throws IOException в случае ошибки
     */
    public BillType[] billTable() throws IOException {
        // The table has 24 slots of 5 bytes each: a nominal byte, three currency characters and a
        // decimal exponent. Any other length is rejected.
        byte[] data = conn.sendCommand(Connector.CMD_BILLTABLE);
        if (data.length != 120) {
            throw new IOException("Data size must have 120 byte length");
        }
        LinkedList<BillType> table = new LinkedList<>();
        for (int i = 0; i < 24; i++) {
            // The value is the first byte times ten to the power of the fifth byte, e.g. 5 and 2
            // give 500. Bytes are signed, so a first byte above 127 or a negative exponent gives a
            // value of zero or less, and the slot is skipped.
            int nominal = data[i * 5] * (int) Math.pow(10, data[i * 5 + 4]);
            if (nominal > 0) {
                String currency = "" + (char) data[i * 5 + 1] + (char) data[i * 5 + 2] + (char) data[i * 5 + 3];
                if (!currency.equalsIgnoreCase("bar")) {
                    // The id is the slot index, not the position in the returned array, so ids
                    // keep the gaps left by empty or skipped slots.
                    table.add(new BillType(i, currency, nominal));
                }
            }
        }
        return table.toArray(new BillType[table.size()]);
    }

    /**
     * Опрашивает ВПУ
     *
     * @return статус ВПУ
     * @throws IOException в случае ошибки
     */
    public CcnetStatus poll() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_POLL);
        if (data.length < 1) {
            throw new IOException("Empty answer");
        }
        // The second status byte is optional and reads as 0 when the answer has only one byte.
        return new CcnetStatus(BU.c(data[0]), data.length >= 2 ? BU.c(data[1]) : 0);
    }

    /**
     * Начало приема купюр.
     *
     * @throws IOException в случае ошибки
     */
    public void search() throws IOException {
        // Sends POLL with a 120 ms read timeout instead of the default.
        conn.sendCommand(Connector.CMD_POLL, 0x0078);
    }

    /**
     * Разрешение приема за исключением банкнот, указанных в битовых массивах
     *
     * @return возникшая ошибка
     * @throws IOException в случае ошибки
     */
    public final int enable() throws IOException {
        // All six bytes are set, so every bit in the mask is on. The first answer byte is returned
        // as an unsigned value.
        byte[] data = new byte[]{-1, -1, -1, -1, -1, -1};
        byte[] res = conn.sendCommand(Connector.CMD_ENABLE, data);
        return BU.c(res[0]);
    }

    /**
     * Запрет купюроприемника
     *
     * @return возникшая ошибка
     * @throws IOException в случае ошибки
     */
    public final int disable() throws IOException {
        byte[] data = new byte[]{0, 0, 0, 0, 0, 0};
        byte[] res = conn.sendCommand(Connector.CMD_DISABLE, data);
        return BU.c(res[0]);
    }

    /**
     * Команда осуществляет перемещение банкноты изнакопительного
     * устройства выбора к устройству укладки или к стопе
     *
     * @throws IOException
     */
    public final void stackCash() throws IOException {
        conn.sendCommand(Connector.CMD_STACK);
    }

    /**
     * Команда осуществляет перемещение банкноты из на-копительного устройства
     * выбора к узлу возврата
     *
     * @throws IOException в случае ошибки
     */
    public final void returnCash() throws IOException {
        conn.sendCommand(Connector.CMD_RETURN);
    }

    /**
     * Идентификация ВПУ.
     * @return информация
     * @throws IOException в слцчае ошибки
     */
    public final CcnetInfo identification() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_IDENTIFICATION);
        StringBuilder partBuilder = new StringBuilder();
        StringBuilder serialBuilder = new StringBuilder();
        // The last 7 answer bytes are never read. Bytes 0..14 form the part number and the rest
        // form the serial number. Characters rejected by BU.isStringChar become spaces before
        // trimming.
        for (int i = 0; i < data.length - 7; i++) {
            char symbol = (char) data[i];
            if (i < 15) {
                partBuilder.append(BU.isStringChar(symbol) ? symbol : ' ');
            } else {
                serialBuilder.append(BU.isStringChar(symbol) ? symbol : ' ');
            }
        }
        String pn = partBuilder.toString().trim();
        String model, firmware;
        // The part number is split at the first '-': "AB-12" gives model "AB" and firmware "12".
        // Without a dash, both fields hold the whole part number.
        if (pn.contains("-")) {
            int pos = pn.indexOf('-');
            model = pn.substring(0, pos);
            firmware = pn.substring(pos + 1);
        } else {
            firmware = pn;
            model = pn;
        }
        return new CcnetInfo(model, firmware, pn, serialBuilder.toString().trim());
    }

    /**
     * Возвращает статус.
     * @return массив с данными статуса
     * @throws IOException в случае ошибки
     */
    public final byte[] getStatus() throws IOException {
        return conn.sendCommand(Connector.CMD_STATUS);
    }

    /**
     * команда запуска обновления микроконтроллера.
     * @return true в случае успеха
     * @throws IOException в случае ошибки
     */
    public boolean updateStart() throws IOException {
        // No ACK is sent for update-mode commands, and the start command waits up to 3000 ms. Only
        // a first answer byte of 0 counts as success.
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, null, false, 3000);
        return data != null && data.length != 0 && data[0] == 0;
    }

    /**
     * команда запроса состояния модуля.
     * @return статус
     * @throws IOException в случае ошибки
     */
    public int getUpdateStatus() throws IOException {
        // The single data byte selects the update sub-command: 0x00 for status, 0x01 for block
        // size, 0x03 for end.
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{0x00}, false);
        return BU.c(data[0]);
    }

    /**
     * команда запроса размера блока данных.
     * @return размер блока
     * @throws IOException в случае ошибки
     */
    public byte getBlockSize() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{0x01}, false);
        // Returned as a raw signed byte, so sizes above 127 come out negative.
        return data[0];
    }

    /**
     * команда записи блока данных.
     * @param block массив с данными блока
     * @return статус
     * @throws IOException
     */
    public int writeUpdating(byte[] block) throws IOException {
        // The block is sent unchanged as the data of the update command, with a 3000 ms timeout.
        byte[] respose = conn.sendCommand(Connector.CMD_UPDATE_MODE, block, false, 3000);
        return BU.c(respose[0]);
    }

    /**
     * команда запроса завершения переноса
     * @return статус
     * @throws IOException в случае ошибки
     */
    public int updateEnd() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{0x03}, false);
        return BU.c(data[0]);
    }

    /**
     * Проверка режима загрузки.
     * @return true если загрузка
     * @throws IOException в слуае ошибки
     */
    public boolean isDownloadMode() throws IOException {
        try {
            // sendCommandEx is used so that a device rejection arrives as WrongCommandException
            // instead of being wrapped in IOException. An ordinary status answer means normal
            // mode.
            conn.sendCommandEx(Connector.CMD_STATUS, null, true, null);
            return false;
        } catch (WrongCommandException ex) {
            // After a rejection, a non-zero block size means download mode. IOException from this
            // query propagates.
            return getBlockSize() != 0;
        }
    }

    /**
     * Возвращает коннектор для команд обновления.
     * @return коннектор
     */
    public Connector getConnector() {
        // Returns the same instance Api uses, so callers share its port and retry settings.
        return conn;
    }
}
