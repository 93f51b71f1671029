/*
 * Probes a serial port for ITL SSP hardware and wraps a SmartPayoutDevice protocol object on that
 * port. open, close, resetDevice and readFirmware pass straight through to the protocol object.
 * detectType applies each stored serial parameter set, opens the port, syncs, asks for the unit
 * type and maps the reply to a DeviceType. It closes the port before it returns or throws. getType
 * always reports NV200, whatever detectType finds.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.hardware.proto.essp.Crc16;
import ru.torteza.hardware.proto.essp.PacketTransport;
import ru.torteza.hardware.proto.essp.Result;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.SmartPayoutDevice;
import ru.torteza.hardware.proto.essp.StatusCommands;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * SMART Payout (NV200) serial port device
 */
public final class ItlDevice implements ValidatorDevice {

    private SerialPort port;
    private SmartPayoutDevice protocol;
    private final Logger logger = Logger.getLogger("payout");
    private SerialParams[] serialParams;

    /**
     * A null port is rejected at once with a NullPointerException whose message is "Port".
     */
    public ItlDevice(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("Port");
        }
        // detectType tries only this one parameter set.
        this.serialParams = new SerialParams[] {
                new SerialParams(9600),
        };
        this.port = port;
        protocol = new SmartPayoutDevice(port, 0, logger);
    }

    @Override
    public final void resetDevice() throws IOException {
        protocol.resetDevice();
    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        // Wraps the data of the protocol's firmware-version reply.
        return new FirmwareInfo(protocol.getFirmwareVersion().getData());
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return serialParams;
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.NV200;
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // When preferred is false, no probe is made and the method throws NoSuchDeviceException
        // straight away.
        if (preferred) {
            for (SerialParams sp : serialParams) {
                port.putParams(sp);
                try {
                    port.open();
                    protocol.enable();
                    Result<Integer> res = protocol.getUnitType();
                    // An unsuccessful unit-type reply ends the probe with null; no further
                    // parameter sets are tried and nothing is thrown.
                    if (!res.isSuccess()) {
                        return null;
                    }
                    // Unit type 3 gives SmartHopper and 6 gives SmartPayout. Type 0 reads the
                    // setup, and a protocol version of 3 gives SspValidator while any other gives
                    // ItlValidator. Every other type gives null.
                    if (res.getData() == 3) {
                        return DeviceType.SmartHopper;
                    } else if (res.getData() == 6) {
                        return DeviceType.SmartPayout;
                    } else if (res.getData() == 0) {
                        // Reads the setup over a new plain CRC16 packet transport on the same
                        // port, not through the protocol object.
                        StatusCommands cmd = new StatusCommands(new PacketTransport(port, new Crc16(), logger),
                                0, 6, logger);
                        ValidatorSetup setup = cmd.getSetup();
                        if (setup.getProtocolVersion() == 3) {
                            return DeviceType.SspValidator;
                        } else {
                            return DeviceType.ItlValidator;
                        }
                    } else {
                        return null;
                    }
                } catch (IOException |SSPException ex) {
                    // An IO or SSP failure is only logged, and the loop moves on to the next
                    // parameter set; when every set fails, the exception below is thrown.
                    logger.info("Fail looking", ex);
                } finally {
                    // Runs on every path, including the returns, so the port is always closed
                    // after probing and the caller must open it again.
                    port.close();
                }
            }
        }
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not ITL device");
    }

    @Override
    public final void open() throws IOException {
        protocol.open();
    }

    @Override
    public final void close() {
        protocol.close();
    }
}
