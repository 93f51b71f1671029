/*
 * Drives a bill validator over one serial port: each operation becomes a command sent through a
 * CcnetConnection, and the reply bytes are decoded into bill types, status codes or identification
 * strings. The constructor fixes two serial setups keyed by a flag, 9600 baud under true and 19200
 * under false; detectType probes only the set for the flag it gets, while getSerialParams joins
 * both. Firmware update calls share one command code and differ by their data bytes, and the
 * closing group of methods forwards to the commands above under other names.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayConcat;

public class CcnetApi implements ValidatorDevice {

    /**
     * Each flag maps to the serial setups detectType tries for it, in array order; the map is
     * filled only in the constructor.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private SerialPort port;
    private CcnetConnection conn;

    public CcnetApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Needs SerialPort");
        }
        port = serialPort;
        // The connection's constructor closes the port, so a port passed in already open is closed
        // once this returns and needs open() before any command.
        conn = new CcnetConnection(serialPort);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
                });
        serialParams.put(false, new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
                });
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Yields the true set followed by the false set, so with the constructor's values it
        // returns two entries, 9600 then 19200.
        return ArrayConcat.concatenate(serialParams.get(true),
                serialParams.get(false));
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        SerialParams[] ports = serialParams.get(preferred);
        for (SerialParams params : ports) {
            try {
                port.putParams(params);
                // One attempt means no back-off sleep, and 750 ms is allowed for the start byte;
                // these settings stay on the connection afterwards, so later commands also get a
                // single attempt.
                conn.setAttempts(1);
                conn.setAttemptsTimeout(500);
                conn.setIoTimeout(750);
                conn.open();
                // A reset that draws a checked reply counts as finding the device; any exception
                // is dropped and the next setup is tried, and the finally leaves the port closed
                // either way.
                reset(); // TODO юзать тест
                return null;
            } catch (Exception ex) {
            } finally {
                conn.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "
                + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Ccnet;
    }

    @Override
    public final void open() throws IOException {
        // With the constructor's two setups this is never true, so the port keeps whatever
        // parameters it last had, such as those detectType left set.
        if (getSerialParams().length == 1) {
            port.putParams(getSerialParams()[0]);
        }
        conn.open();
    }

    @Override
    public final void close() {
        conn.close();
    }

    public final SerialPort getPort() {
        return port;
    }

    public final void reset() throws IOException {
        conn.sendCommand(CcnetConnection.CMD_RESET);
    }

    public final BillType[] billTable() throws IOException {
        final byte[] data = conn.sendCommand(CcnetConnection.CMD_BILLTABLE);
        // The reply must hold 24 five-byte records: a value byte, three currency characters and a
        // power of ten; a record 5, three letters, 2 gives 5 * 10^2 = 500.
        if (data.length != 24 * 5) {
            throw new IOException("Data size must have 120 byte length");
        }
        LinkedList<BillType> table = new LinkedList<BillType>();
        for (int i = 0; i < 24; i++) {
            int nominal = data[i * 5] * (int) Math.pow(10, data[i * 5 + 4]);
            // Zero records are skipped; since bytes are signed, a value byte of 0x80 or above
            // gives a negative nominal and is skipped too, while the kept record's position stays
            // its index.
            if (nominal > 0) {
                String currency = "" + (char) data[i * 5 + 1]
                        + (char) data[i * 5 + 2]
                        + (char) data[i * 5 + 3];
                BillType bt = new BillType(i, currency, nominal);
                table.add(bt);
            }
        }
        return table.toArray(new BillType[table.size()]);
    }

    public final CcnetStatus poll() throws IOException {
        byte[] data = conn.sendCommand(CcnetConnection.CMD_POLL);
        CcnetStatus result = new CcnetStatus();
        if (data.length >= 1) {
            result.setStatus(data[0] & 0xFF);
        }
        if (data.length >= 2) {
            result.setSubStatus(data[1] & 0xFF);
        }
        return result;
    }

    public final void enable() throws IOException {
        byte mask = (byte) 0xFF;
        byte[] data = new byte[]{mask, mask, mask, mask, mask, mask};
        conn.sendCommand(CcnetConnection.CMD_ENABLE, data);
    }

    public final void disable() throws IOException {
        byte mask = (byte) 0x00;
        byte[] data = new byte[]{mask, mask, mask, mask, mask, mask};
        conn.sendCommand(CcnetConnection.CMD_DISABLE, data);
    }

    public final void stackCash() throws IOException {
        conn.sendCommand(CcnetConnection.CMD_STACK);
    }

    public final void returnCash() throws IOException {
        conn.sendCommand(CcnetConnection.CMD_RETURN);
    }

    public final CcnetInfo identification() throws IOException {
        byte[] data = conn.sendCommand(CcnetConnection.CMD_IDENTIFICATION);
        StringBuilder pnBuilder = new StringBuilder();
        StringBuilder tailBuilder = new StringBuilder();
        // The last seven bytes are left out; of the rest, the first 15 form the part number and
        // any further ones the tail, non-printable bytes becoming spaces before trimming.
        for (int i = 0; i < data.length - 7; i++) {
            char symbol = (char) data[i];
            if (i < 15) {
                pnBuilder.append(ByteUtils.isPrintable(symbol) ? symbol : ' ');
            } else {
                tailBuilder.append(ByteUtils.isPrintable(symbol) ? symbol : ' ');
            }
        }
        String pn = pnBuilder.toString().trim();
        String model, firmware;
        // Split at the first hyphen: 'AB-12' gives model 'AB' and firmware '12'; without a hyphen
        // both take the whole part number.
        if (pn.contains("-")) {
            int pos = pn.indexOf('-');
            model = pn.substring(0, pos);
            firmware = pn.substring(pos + 1);
        } else {
            model = firmware = pn;
        }
        // см. формат ответа на cmd identification
        return new CcnetInfo(model, firmware, pn, tailBuilder.toString().trim());
    }

    @Override
    public void resetDevice() throws IOException {
        reset();
    }

    @Override
    public FirmwareInfo readFirmware() throws IOException {
        CcnetInfo info = identification();
        return new FirmwareInfo(info.getPartNumber());
    }

    public boolean updateStart() throws IOException {
        // Update-mode calls pass sendAns false, so no acknowledgement follows the reply; starting
        // succeeds when the first reply byte is 0.
        byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, null, false);
        return data != null && data[0] == 0;
    }

    public int getUpdateStatus() throws IOException {
        // The first data byte picks the update subcommand: 0 reads status here, 1 the block size,
        // 3 ends the session, and 5 is sent by setHighBaudrate, whose reply the connection takes
        // without a CRC check.
        final byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{0}, false);
        return data[0];
    }

    public int setHighBaudrate() throws IOException {
        final byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{5, 0, (byte) 0xC2, 1}, false);
        return data[0];
    }

    public byte getBlockSize() throws IOException {
        final byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{1}, false);
        return data[0];
    }

    public int writeUpdating(byte[] block) throws IOException {
        // The block is sent as-is, so a block starting with 5 also gets no reply CRC check; the
        // result is masked to 0..255, unlike getUpdateStatus.
        final byte[] respose = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, block, false);
        return respose[0] & 0xff;
    }

    public int updateEnd() throws IOException {
        final byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{3}, false);
        return data[0] & 0xFF;
    }

    public boolean isDownloadMode() throws IOException {
        try {
            // An ordinary reply means normal mode; a six-byte reply with data byte 0x30 raises
            // WrongCommandException, and then a nonzero block size confirms update mode.
            conn.sendCommandEx(CcnetConnection.CMD_STATUS, null, true);
            return false;
        } catch (WrongCommandException ex) {
            return getBlockSize() != 0;
        }
    }

    // The names the 003 driver and firmware flasher call, for the commands above.

    public final CcnetStatus getStatus() throws IOException {
        return poll();
    }

    public final void powerUp() throws IOException {
        reset();
    }

    public final void exitUpdateMode() throws IOException {
        reset();
    }

    public final BillType[] getBillTable() throws IOException {
        return billTable();
    }

    public final CcnetInfo getInfo() throws IOException {
        return identification();
    }

    public final CcnetInfo getVersionInfo() throws IOException {
        return identification();
    }

    public final CcnetInfo getIdentification() throws IOException {
        return identification();
    }

    public final void accept() throws IOException {
        stackCash();
    }

    public final void reject() throws IOException {
        returnCash();
    }

    public int readUpdateStatus() throws IOException {
        return getUpdateStatus();
    }

    public boolean activateUpdateMode() throws IOException {
        return updateStart();
    }

    public boolean isUpdatingModeActive() throws IOException {
        // Sends the same start command as activateUpdateMode, so checking the mode also requests
        // it.
        return updateStart();
    }

    public int switchToHighBaudRate() throws IOException {
        return setHighBaudrate();
    }

    public byte getBlockSizeCode() throws IOException {
        return getBlockSize();
    }

    public byte getMaxBlockSize() throws IOException {
        return getBlockSize();
    }

    public int writeBlock(byte[] block) throws IOException {
        return writeUpdating(block);
    }

    public int sendBlock(byte[] block) throws IOException {
        return writeUpdating(block);
    }

    public int stopUpdateMode() throws IOException {
        return updateEnd();
    }

    public int stopUpdatingMode() throws IOException {
        return updateEnd();
    }

    public boolean isInUpdateMode() throws IOException {
        return isDownloadMode();
    }
}
