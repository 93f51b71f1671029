/*
 * Adapts a serial port to the SerialDeviceApi probe contract for the SCH2 hopper type. The
 * constructor wraps the port in a ccTalk PayoutApi and offers a single parameter set, 9600 baud
 * with eight data bits, one stop bit and no parity. open and close pass straight through to that
 * PayoutApi.
 */
package ru.torteza.hardware.device.hopper.sch2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.cctalk.v2.payout.PayoutApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Sch2Api implements SerialDeviceApi {
    private SerialPort port;
    private PayoutApi api;
    private SerialParams[] params;

    public Sch2Api(SerialPort port) {
        // The null check runs before the port is handed to PayoutApi, so a missing port fails here
        // rather than later inside the protocol layer.
        if(port == null) {
            throw new NullPointerException("SerialPort");
        }
        this.port = port;
        this.api = new PayoutApi(port, Logger.getLogger("hopper"));
        this.params = new SerialParams[] {
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * When preferred is true, each offered parameter set is applied to the port in turn. In every
     * case the method then throws NoSuchDeviceException, so it never returns a DeviceType.
     */
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if(preferred) {
            for(SerialParams sp : getAvailableParameters()) {
                port.putParams(sp);
            }
        }
        throw new NoSuchDeviceException("Device on port " + 
                port.getName() + " is not SCH2 Hopper");
    }

    public DeviceType getDeviceType() {
        return DeviceType.SCH2Hopper;
    }

    public void open() throws IOException {
        api.open();
    }

    public void close() {
        api.close();
    }
    
}
