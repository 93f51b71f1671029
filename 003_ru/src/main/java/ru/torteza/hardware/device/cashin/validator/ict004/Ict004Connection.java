/*
 * Speaks the ICT004 single-byte serial protocol: each command is one byte written under a
 * one-second timeout, and the device answers with status bytes. detectType probes the device by
 * opening the port, sending disable and querying status, expecting 0x5E back. pollStatus reads
 * only when bytes are already waiting, while awaitStatus blocks for the outcome after a stack
 * command. open must be called before any send or read.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Ict004Connection implements ValidatorDevice {

    private SerialPort port;
    /**
     * Holds a single set of 9600 baud, eight data bits, one stop bit and even parity, so detection
     * tries exactly one configuration.
     */
    private SerialParams[] serialParams;
    private Logger log;

    /**
     * A null port is refused at once; the port is not opened here, so open must follow.
     */
    public Ict004Connection(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        } else {
            this.port = serialPort;
        }
        serialParams = new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),};

        this.log = Logger.getLogger("cashin");
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return serialParams;
    }

    @Override
    public final DeviceType detectType(boolean strict) throws NoSuchDeviceException {
        // Without strict, and when no parameter set yields 0x5E, this always throws
        // NoSuchDeviceException. A match returns DeviceType.Ict004.
        if (strict) {
            for (SerialParams params : serialParams) {
                try {
                    // Each attempt opens the port and the finally block closes it again, so the
                    // port is closed after detection whatever the outcome.
                    port.putParams(params);
                    open();
                    sendDisable();
                    IctStatus tmp = queryStatus();
                    if (tmp.getStatus() == 0x5E) {
                        return DeviceType.Ict004;
                    }
                } catch (Exception e) {
                    // try the next parameters
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + DeviceType.Ict004);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Ict004;
    }

    @Override
    public final void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
        // Runs on every open, including the reopen after an I/O error, so flow control is off and
        // DTR is raised each time.
        port.setDTR(true);
    }

    @Override
    public final void close() {
        port.close();
    }

    private IctStatus queryStatus() throws IOException {
        // Clearing both buffers first means the byte read next is the reply to this query, not a
        // leftover status.
        port.flush(Flush.RxTx);
        port.setTimeout(1000);
        log.debug(">>0x0c");
        port.write((byte) 0x0c);
        int res = port.readByte();
        log.debug(String.format("<< %02x", res));

        // The query reply is a single byte, so the sub-status here is always zero.
        return new IctStatus(res, 0);
    }

    private void sendPoll() throws IOException {
        port.setTimeout(1000);
        log.debug(">>0x0c");
        port.write((byte) 0x0c);
    }

    public final IctStatus pollStatus() throws IOException {
        // A non-blocking check: with nothing waiting it returns null at once, which the validator
        // loop treats as no news.
        if (port.avaliable() > 0) {
            port.setTimeout(1000);
            int res = port.readByte();
            log.debug(String.format("<< %02x", res));
            // these states are followed by a sub-status byte
            if ((res == 0x80) || (res == 0x81) || (res == 0x82)) {
                // The follower byte is read under the same one-second timeout set above.
                return new IctStatus(res, port.readByte());
            } else {
                return new IctStatus(res, 0);
            }
        } else {
            return null;
        }
    }

    public final IctStatus awaitStatus() {
        port.setTimeout(1000);
        // Allows up to 60 reads of one second each, about a minute in all; bytes equal to 0x3E are
        // passed over, and a failed read also uses up one attempt.
        for (int i = 0; i < 60; i++) {
            try {
                int res = port.readByte();
                if (res == 0x3e) {
                    continue;
                } else {
                    return new IctStatus(res, 0);
                }
            } catch (IOException e) {
            }
        }
        // Null means that sixty attempts yielded only 0x3E bytes or read errors.
        return null;
    }

    public final void sendStack() throws IOException {
        log.debug(">>0x02");
        // Sends the same byte as sendStackEnable; the two differ only in where they are called
        // from.
        sendCommand((byte) 0x02);
    }

    public final void sendReject() throws IOException {
        log.debug(">>0x0f");
        sendCommand((byte) 0x0f);
    }

    public final void sendEnable() throws IOException {
        log.debug(">>0x3e");
        sendCommand((byte) 0x3E);
    }

    public final void sendDisable() throws IOException {
        log.debug(">>0x5c");
        // Sends 0x5E, the same value that detectType expects back from its status query.
        sendCommand((byte) 0x5E);
    }

    public final void sendStackEnable() throws IOException {
        log.debug(">>0x02");
        sendCommand((byte) 0x02);
    }

    public final void sendReset() throws IOException {
        log.debug(">>0x30");
        // The character '0' is the byte 0x30.
        sendCommand((byte) '0');
    }

    private void sendCommand(byte command) throws IOException {
        // Each command sets the one-second timeout before writing; nothing is read back here, and
        // replies arrive through pollStatus or awaitStatus.
        port.setTimeout(1000);
        port.write(command);
    }

    @Override
    public final void resetDevice() throws IOException {
        sendReset();
    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        // прошивка не отдается напрямую
        return new FirmwareInfo("-");
    }
}
