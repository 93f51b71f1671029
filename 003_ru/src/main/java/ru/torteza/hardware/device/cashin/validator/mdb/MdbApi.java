/*
 * Wraps MdbCommands into device-level operations for a bill validator on a serial port: opening
 * with a liveness check, reset, enabling and disabling by bill mask, escrow accept or reject,
 * status polling and identification parsing. The opened flag records whether the port was opened
 * and answered a poll, and open and close both check it, so repeated calls do nothing. resetDevice
 * and readFirmware open and close around their own work. enable and readStatus open the port but
 * leave it open for the caller. detectType does not touch the flag and opens and closes the port
 * itself for each parameter set.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayConcat;

/**
 * Класс для высокоуровнего взаимодействия с купюроприемниками, подключенными
 * по протоколу MDB. Не хранит внутри себя состояние валидатора!
 */
public final class MdbApi implements ValidatorDevice {
    /**
     * Keyed by the preferPreset flag of detectType. Each key holds one 38400 8N1 entry.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private SerialPort port;

    private MdbCommands protocol;
    /**
     * True only after openPort ran and one of up to three polls answered; close clears it before
     * closing the port.
     */
    private boolean opened;

    public MdbApi(final SerialPort serialPort, final Logger log) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Needs SerialPort");
        }
        if (log == null) {
            throw new IllegalArgumentException("Needs Logger");
        }

        this.port = serialPort;
        this.protocol = new MdbCommands(serialPort, log);
        this.serialParams = new HashMap<Boolean, SerialParams[]>();
        this.serialParams.put(
                Boolean.TRUE,
                new SerialParams[]{
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
                }
        );
        this.serialParams.put(
                Boolean.FALSE,
                new SerialParams[]{
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
                }
        );
    }

    public final SerialPort getPort() {
        return port;
    }

    private void setPort(final SerialPort serialPort) {
        this.port = serialPort;
    }

    @Override
    public final void resetDevice() throws IOException {
        open();
        reset();
        close();
    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        open();
        final byte[] response = protocol.sendIdentification();
        // Collects identification bytes up to the first 0x01 and drops zero bytes and spaces, so
        // padding inside the text fields disappears.
        final List<Byte> list = new LinkedList<Byte>();
        for (byte value : response) {
            if (value == 0x01) {
                break;
            }
            if (value != 0x00 && value != ' ') {
                list.add(value);
            }
        }
        // The last two kept bytes form the software version, each turned into hex text with any
        // "0x" prefix and spaces removed. A reply that keeps fewer than two bytes makes list.get
        // throw.
        String software = ByteUtils.byteToHex(list.get(list.size() - 2)).replace("0x", "").replace(" ", "");
        software += ByteUtils.byteToHex(list.get(list.size() - 1)).replace("0x", "").replace(" ", "");

        list.remove(list.size() - 1);
        list.remove(list.size() - 1);

        // The remaining bytes are decoded with the platform default charset and split by position:
        // three characters of company, twelve of serial, and the rest as model. Text shorter than
        // fifteen characters makes substring throw.
        final String tmp = new String(ByteUtils.listToBytes(list));
        final MdbInfo info = new MdbInfo();
        info.setSoftware(software);
        info.setCompany(tmp.substring(0, 3));
        info.setSerial(tmp.substring(3, 15));
        info.setModel(tmp.substring(15));
        final MdbInfo mdbInfo = info;
        close();
        return new FirmwareInfo(mdbInfo.getCompany() + " " + mdbInfo.getModel());
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Preset parameters (TRUE) come first, then the others.
        return ArrayConcat.concatenate(new SerialParams[][]{
                serialParams.get(Boolean.TRUE),
                serialParams.get(Boolean.FALSE)
        });
    }

    @Override
    public final DeviceType detectType(final boolean preferPreset) throws NoSuchDeviceException {
        // Tries each parameter set for the given preference. Any exception, including a port that
        // does not answer the poll, moves on to the next set. The finally block closes the port
        // after every attempt, even a successful one.
        for (final SerialParams param : serialParams.get(preferPreset)) {
            try {
                port.putParams(param);
                protocol.openPort();
                if (!protocol.isAlive()) {
                    throw new Exception();
                }
                reset();
                return getType();
            } catch (Exception ignored) {
            } finally {
                protocol.closePort();
            }
        }
        // Reached only when every parameter set failed.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName()
                + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Mdb;
    }

    /**
     * Открывает порт для работы с устройством.
     */
    @Override
    public final void open() throws IOException {
        // Does nothing when already open, so the open calls inside enable, readStatus and
        // readFirmware during an active session do not reopen the port.
        if (!opened) {
            // Applies parameters only when getSerialParams yields exactly one entry; otherwise the
            // port keeps whatever parameters it already has.
            if (getSerialParams().length == 1) {
                port.putParams(getSerialParams()[0]);
            }
            protocol.openPort();
            // Up to three polls; the first that answers sets opened and ends the loop.
            for (int i = 0; i < 3; ++i) {
                opened = protocol.isAlive();
                if (opened) {
                    break;
                }
            }
            if (!opened) {
                throw new IOException("Не удалось проинициализировать устройство");
            }
        }
    }

    @Override
    public final void close() {
        if (opened) {
            opened = false;
            protocol.closePort();
        }
    }

    /* протокольные функции */

    /**
     * Посылает устройству команду сброса.
     */
    public final void reset() throws IOException {
        protocol.sendReset();
    }

    /**
     * Включает купюроприемник для работы
     */
    public final void enable() throws IOException {
        open();
        protocol.isAlive();
        // Four 0xFF mask bytes switch on every bill type in command 52, and disable sends four
        // zeros. disable does not call open first, so the port must already be open when it runs.
        final int[] mask = new int[]{0xff, 0xff, 0xff, 0xff};
        protocol.sendBillMask(mask);
    }

    /**
     * Выключает купюроприемник
     */
    public final void disable() throws IOException {
        final int[] mask = new int[]{0x00, 0x00, 0x00, 0x00};
        protocol.sendBillMask(mask);
    }

    public final void escrowAccept() throws IOException {
        protocol.sendEscrow(true);
    }

    public final void escrowReject() throws IOException {
        protocol.sendEscrow(false);
    }

    /**
     * Считывает статус купюроприемника. Если старший бит ответа установлен,
     * возвращается статус купюры с ее индексом и подстатусом.
     */
    public final MdbStatus readStatus() throws IOException {
        open();
        final byte ret = protocol.pollStatus();
        // Bit 7 set marks a bill event: bits 0-3 hold the bill index and bits 4-6 the routing. For
        // example, 0x91 gives index 1 and routing 1. Codes without bit 7 become a plain status.
        // The -1 that pollStatus returns for a short reply has every bit set, so it arrives here
        // as a bill event with index 15 and routing 7.
        if ((ret & 0x80) > 0) {
            final int idBill = ret & 0x0f;
            int billRouting = ret & 0x70;
            billRouting = billRouting >> 4;
            return new MdbStatus(128, idBill, billRouting);
        } else {
            return new MdbStatus(ret);
        }
    }

    private void setBillTypes(final boolean enable) throws IOException {
        if (enable) {
            // Command 50 with both bytes 0xFF when enabling and both 0x00 when disabling.
            protocol.sendSecurity(0xFF, 0xFF);
        } else {
            protocol.sendSecurity(0x00, 0x00);
        }
    }

    private void setup() throws IOException {
        protocol.sendSetup();
    }

    /**
     * Получает информацию об устройсте
     */
    private MdbInfo readDeviceInfo() throws IOException {
        // Parses the reply the same way as readFirmware but keeps all four fields, and leaves
        // opening and closing the port to the caller.
        byte[] response = protocol.sendIdentification();
        List<Byte> list = new LinkedList<Byte>();
        for (byte value : response) {
            if (value == 0x01) {
                break;
            }
            if (value != 0x00 && value != ' ') {
                list.add(value);
            }
        }

        String software = ByteUtils.byteToHex(list.get(list.size() - 2)).replace("0x", "").replace(" ", "");
        software += ByteUtils.byteToHex(list.get(list.size() - 1)).replace("0x", "").replace(" ", "");

        list.remove(list.size() - 1);
        list.remove(list.size() - 1);

        String tmp = new String(ByteUtils.listToBytes(list));

        MdbInfo info = new MdbInfo();
        info.setSoftware(software);
        info.setCompany(tmp.substring(0, 3));
        info.setSerial(tmp.substring(3, 15));
        info.setModel(tmp.substring(15));

        return info;
    }

}
