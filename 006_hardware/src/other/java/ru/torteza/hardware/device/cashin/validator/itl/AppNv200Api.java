/*
 * Exposes an SSP connection on one serial port through the ValidatorApi interface used to probe,
 * open and identify a validator. The constructor builds one SSPApi over the port, and test,
 * getValidatorInfo, open and close each forward to it. The reported type is fixed to NV200, and
 * the only offered serial setting is 9600.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public class AppNv200Api implements ValidatorApi {

    private SerialPort port;
    /**
     * One-element array built in the constructor; getAvailableParameters returns this same array
     * object each time.
     */
    private SerialParams[] params;
    private SSPApi api;
    private final Logger log = Logger.getLogger("payout");

    public AppNv200Api(SerialPort port) {
        // A null port fails here with a NullPointerException whose message is Port, before any
        // field is assigned.
        if (port == null) {
            throw new NullPointerException("Port");
        }
        this.params = new SerialParams[]{new SerialParams(9600)};
        this.port = port;
        this.api = new SSPApi(port, 0, log);
    }

    @Override
    public void test() throws IOException {
        api.reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        // The cast requires the firmware reply's data object to be a String; any other type raises
        // ClassCastException.
        return new ValidatorInfo((String) api.getFirmware().getData());
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            // With preferred set, each offered parameter set is applied to the port in turn, which
            // here is only the 9600 entry.
            for (SerialParams sp : getAvailableParameters()) {
                port.putParams(sp);
            }
        }
        throw new NoSuchDeviceException("Device on port "+port.getName()+" is not ITL device");
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.NV200;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }
    
}
