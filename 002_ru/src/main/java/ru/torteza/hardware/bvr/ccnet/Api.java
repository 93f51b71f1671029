/*
 * Drives a CCNET bill validator over a serial port. Each public method builds one command and
 * hands it to Connector. Connector frames the command with a CRC, retries on I/O errors and
 * returns only the payload, which is the reply without its 3-byte header and 2-byte CRC; the
 * method then decodes that payload. Connector holds the retry settings, so configureForSearch
 * changes how every later call behaves. The firmware update methods all share one command code,
 * differ only by their data bytes, and send no acknowledgement frame.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.hdw.base.SerialDeviceApi;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

public final class Api extends SerialDeviceApi {

    private final Connector conn;

    public Api(SerialPort port, Logger log) {
        super(port);
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        conn = new Connector(port, log);
    }

    /**
     * Adapts a log4j logger by looking up the slf4j logger of the same name; a null log4j logger
     * fails here with NullPointerException.
     */
    public Api(SerialPort port, org.apache.log4j.Logger log) {
        this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }


    @Override
    protected void configurePort(SerialPort port) throws IOException {
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    @Override
    public void configureForSearch() {
        // One attempt makes a missing device fail fast; with a single attempt Connector never
        // reaches its random delay between retries, so the zero bound is never used.
        conn.setAttempts(1);
        conn.setAttemptsTimeout(0);
    }

    public void reset() throws IOException {
        conn.sendCommand(Connector.CMD_RESET);
    }

    public BillType[] billTable() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_BILLTABLE);
        // The table is 24 fixed 5-byte slots, each holding a nominal byte, three currency
        // characters and a power-of-ten exponent.
        if (data.length != 24 * 5) {
            throw new IOException("Data size must have 120 byte length");
        }
        LinkedList<BillType> table = new LinkedList<>();
        for (int i = 0; i < 24; i++) {
            // Slot bytes 5, 'R', 'U', 'B', 2 give a nominal of 5 * 10^2 = 500. Slots giving zero
            // or less are skipped, and the slot index i becomes the bill id, so ids can have gaps.
            int nominal = data[i * 5] * (int) Math.pow(10, data[i * 5 + 4]);
            if (nominal > 0) {
                String currency = "" + (char) data[i * 5 + 1] + (char) data[i * 5 + 2] + (char) data[i * 5 + 3];
                // Slots whose currency reads bar, in any case, are also left out.
                if (!currency.equalsIgnoreCase("bar")) {
                    table.add(new BillType(i, currency, nominal));
                }
            }
        }
        return table.toArray(new BillType[table.size()]);
    }

    public CcnetStatus poll() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_POLL);
        if (data.length < 1) {
            throw new IOException("Empty answer");
        }
        // The second status byte is optional; a one-byte answer yields sub-code 0.
        return new CcnetStatus(ByteUtil.toUnsignedInt(data[0]), data.length >= 2 ? ByteUtil.toUnsignedInt(data[1]) : 0);
    }

    public void search() throws IOException {
        // Only checks that something answers a poll: the header wait is a short 120 ms and the
        // payload is dropped. A silent port ends in IOException once all attempts run out.
        conn.sendCommand(Connector.CMD_POLL, 120);
    }

    /**
     * Разрешить прием банкнот
     *
     * @return Состояние устройства
     * @throws IOException
     */
    public final int enable() throws IOException {
        byte mask = (byte) 255;
        byte data[] = {mask, mask, mask, mask, mask, mask};
        // Six 0xFF bytes set every bit of the enable masks; the first payload byte is returned as
        // an unsigned value.
        byte[] res = conn.sendCommand(Connector.CMD_ENABLE, data);
        return ByteUtil.toUnsignedInt(res[0]);
    }

    /**
     * Запретить прием банкнот
     *
     * @return Состояние устройства
     * @throws IOException
     */
    public final int disable() throws IOException {
        byte mask = 0;
        byte data[] = {mask, mask, mask, mask, mask, mask};
        // Uses the same command code as enable, so only the all-zero mask bytes differ from an
        // enable request.
        byte[] res = conn.sendCommand(Connector.CMD_DISABLE, data);
        return ByteUtil.toUnsignedInt(res[0]);
    }

    public final void stackCash() throws IOException {
        conn.sendCommand(Connector.CMD_STACK);
    }

    public final void returnCash() throws IOException {
        conn.sendCommand(Connector.CMD_RETURN);
    }

    /**
     * Идентификация устройства
     *
     * @return Информация об устройстве
     * @throws IOException
     */
    public final CcnetInfo identification() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_IDENTIFICATION);
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        // The last 7 payload bytes are not read. Of the rest, the first 15 form the part number
        // and the remainder the serial number; unprintable bytes become spaces before trimming.
        for (int i = 0; i < data.length - 7; i++) {
            char symbol = (char) data[i];
            if (i < 15) {
                sb1.append(ByteUtil.PrintableBytes.isPrintable(symbol) ? symbol : ' ');
            } else {
                sb2.append(ByteUtil.PrintableBytes.isPrintable(symbol) ? symbol : ' ');
            }
        }
        String pn = sb1.toString().trim();
        String model;
        String firmware;
        // Part number ABC-12 splits at its first dash into model ABC and firmware 12; without a
        // dash both fields hold the whole part number.
        if (pn.contains("-")) {
            int pos = pn.indexOf('-');
            model = pn.substring(0, pos);
            firmware = pn.substring(pos + 1);
        } else {
            model = firmware = pn;
        }
        return new CcnetInfo(model, firmware, pn, sb2.toString().trim());
    }

    /**
     * Получить состояние устройства
     *
     * @return Данные состояния
     * @throws IOException
     */
    public final byte[] getStatus() throws IOException {
        return conn.sendCommand(Connector.CMD_STATUS);
    }

    public boolean updateStart() throws IOException {
        // Update-mode calls pass false, so no ACK frame follows the reply. This start call allows
        // 3000 ms for the header and reports success only for a non-empty reply whose first byte
        // is zero.
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, null, false, 3000);
        return data != null && data.length != 0 && data[0] == 0;
    }

    public int getUpdateStatus() throws IOException {
        // Data byte 0 here, 1 in getBlockSize and 3 in updateEnd select what the shared update
        // command returns.
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{0}, false);
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public byte getBlockSize() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{1}, false);
        return data[0];
    }

    public int writeUpdating(byte[] block) throws IOException {
        // The block is sent as the command data; formMessage writes 0 in the length byte once the
        // data reaches 64 bytes.
        byte[] response = conn.sendCommand(Connector.CMD_UPDATE_MODE, block, false, 3000);
        return ByteUtil.toUnsignedInt(response[0]);
    }

    public int updateEnd() throws IOException {
        byte[] data = conn.sendCommand(Connector.CMD_UPDATE_MODE, new byte[]{3}, false);
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public boolean isDownloadMode() throws IOException {
        try {
            // A normal status reply means ordinary mode. A 6-byte not-implemented reply makes
            // sendCommandEx raise WrongCommandException, and a non-zero block size is then taken
            // as download mode.
            conn.sendCommandEx(Connector.CMD_STATUS, null, true, null);
            return false;
        } catch (WrongCommandException ex) {
            return getBlockSize() != 0;
        }
    }
}
