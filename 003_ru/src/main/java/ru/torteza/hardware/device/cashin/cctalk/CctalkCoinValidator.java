/*
 * Drives a ccTalk coin validator over a serial port. Each query sends one header code, with or
 * without a payload, through a shared CctalkFrameTransport, and decodes the returned data bytes
 * into numbers, strings or credit events. detectType probes the port with candidate serial
 * settings. open and close only open and close the port, so the other calls need the port opened
 * first. Settings are kept in a preferred group and a fallback group, which getSerialParams joins
 * in that order.
 */
package ru.torteza.hardware.device.cashin.cctalk;

import java.io.IOException;
import java.util.HashMap;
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

public final class CctalkCoinValidator implements ValidatorDevice {

    /**
     * The same port object is handed to the transport, so the transport's reads and writes depend
     * on it being opened and closed here.
     */
    private final SerialPort port;
    private final CctalkFrameTransport transport;

    public CctalkCoinValidator(SerialPort port) {
        this.port = port;
        // The transport sets the port's timeout when it is built, and its frames go to device
        // address 2.
        this.transport = new CctalkFrameTransport(port, 2);
        logger = Logger.getLogger("coin");
        // With additivity off, messages of the shared coin logger stay away from parent appenders.
        logger.setAdditivity(false);
        paramsByPreference = new HashMap<Boolean, SerialParams[]>();
        // The TRUE entry holds only the 9600 baud setting, which is tried first.
        paramsByPreference.put(Boolean.TRUE, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        });

        // The FALSE entry holds the fallback rates in the order they are probed.
        paramsByPreference.put(Boolean.FALSE, new SerialParams[]{
                new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
        });
    }

    private final Logger logger;

    /**
     * Keyed by the preferred flag of detectType; the constructor fills both keys, so get never
     * returns null here.
     */
    private final Map<Boolean, SerialParams[]> paramsByPreference;


    /**
     * Проверяем работоспособность устройства.
     */
    @Override
    public DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        transport.setRetryCount(2);
        // Each candidate setting is applied, the port is opened and a poll (header 254) is sent;
        // the first reply with any content yields the device type.
        for (SerialParams params : paramsByPreference.get(preferred)) {
            try {
                logger.info(port.getName() + " Ищу CCTALK с параметрами: " + params);
                port.putParams(params);
                this.open();
                transport.request(254);
                return getType();
            } catch (Exception e) {
                logger.error(port.getName() + " Не нашли");
            } finally {
                // This also runs on success, so the port is closed again whenever detectType
                // returns.
                this.close();
            }
        }
        // Reached only when every setting in the chosen group has failed.
        throw new NoSuchDeviceException();
    }


    private int getPathStatus(int position) throws IOException {
        byte[] res = transport.exchange(0xD1, encodeByte(position));
        logger.info(ByteUtils.bytesToHexSpaced(res));
        // Only the first reply byte is used, taken as unsigned 0..255.
        return res[0] & 0xFF;
    }

    public void setPath(int position, int path) throws IOException {
        //Установить положение направляющей заслонки
        transport.exchange(0xD2, encodeWord(position, path));
    }

    public int getInhibitStatus() throws IOException {
        return transport.exchange(0xBC, null)[0] & 0xFF;
    }

    public void setInhibitStatus(int path) throws IOException {
        transport.exchange(0xBD, encodeByte(path));
    }

    public void poll() throws IOException {
        transport.request(0xFE);
    }

    private int readStatusByte() throws IOException {
        return (transport.request(0xF8)[0] & 0xFF);
    }

    public String getManufacturerId() throws IOException {
        byte[] data = transport.request(0xF6);
        return new String(data);
    }

    public String getEquipmentCategory() throws IOException {
        byte[] data = transport.request(0xF5);
        return new String(data);
    }

    public String getProductCode() throws IOException {
        byte[] data = transport.request(0xF4);
        return new String(data);
    }

    public int getSerialNumber() throws IOException {
        byte[] data = transport.request(0xF2);
        // Three bytes, least significant first: bytes 01 02 03 give 1 + ((2 + (3 << 8)) << 8) =
        // 0x030201 = 197121.
        return (data[0] & 0xFF) + (((data[1] & 0xFF) + ((data[2] & 0xFF) << 8)) << 8);
    }

    public String getBuildCode() throws IOException {
        byte[] data = transport.request(0xF1);
        return new String(data);
    }

    public String getCountryScalingFactor(String country) throws IOException {
        // Exactly two characters are required, and their bytes in the platform default charset
        // become the payload.
        if (country.length() != 2)
            throw new IllegalArgumentException("Wrong country code, lenght must be 2");
        byte[] data = transport.exchange(0x9C, country.getBytes());
        logger.info(">>requestCountryScalingFactor: " + ByteUtils.bytesToHex(data));
        return new String(data);
    }

    private int getSorterCount() throws IOException {
        return transport.request(0xE8)[0];
    }

    public void setInhibitMask(int mask) throws IOException {
        // The low byte goes first, so mask 0x0103 is sent as 03 01.
        transport.exchange(0xE7, new byte[]{(byte) mask, (byte) (mask >> 8)});
    }

    private int getCoinCounter() throws IOException {
        byte[] data = transport.request(0xE6);
        // Two bytes, least significant first, giving 0..65535.
        return (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
    }

    public BufferedCredit readCreditResult() throws IOException {
        byte[] data = transport.request(229);

        // An empty reply is reported as an IOException; a non-empty one still needs 11 bytes for
        // the loop below.
        if (data.length == 0)
            throw new IOException("Error on get result, reason: empty data");

        BufferedCredit credit = new BufferedCredit();
        // The first byte is the event count; the five byte pairs after it are kept as they are.
        credit.setCount(data[0] & 0xFF);
        CoinEvent[] coins = new CoinEvent[5];
        for (int i = 0; i < 5; i++) {
            // Pair i sits at offsets 2i+1 and 2i+2, so i = 2 reads bytes 5 and 6.
            coins[i] = new CoinEvent(data[(i << 1) + 1] & 0xFF, data[(i << 1) + 2] & 0xFF);
        }
        credit.setEvents(coins);
        return credit;
    }

    public void enable(int mask) throws IOException {
        transport.exchange(0xE4, new byte[]{1});
    }

    private int getStatusCode() throws IOException {
        return transport.request(0xE3)[0];
    }

    private int getTotalAccepted() throws IOException {
        byte[] data = transport.request(0xE2);
        return data[0] + (data[1] + (data[2] << 8) << 8);
    }

    private int getTotalRejected() throws IOException {
        byte[] data = transport.request(0xE1);
        return data[0] + (data[1] + (data[2] << 8) << 8);
    }

    private String getCurrencyCode() throws IOException {
        byte[] data = transport.request(0xC3);
        return new String(data);
    }

    public String getCoinId(int position) throws IOException {
        byte[] data = transport.exchange(0xB8, new byte[]{(byte) position});
        try {
            String res = new String(data);
            // A reply of six dots maps to null, as does any exception while building the string.
            if (!"......".equals(res))
                return res;
            else
                return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void requestStatus() throws IOException {
        transport.request(0x7A);
    }

    @Override
    public SerialParams[] getSerialParams() {
        // Preferred setting first, then the fallbacks: 9600, 4800, 19200, 57600, 38400.
        return ArrayConcat.concatenate(new SerialParams[][]{
                paramsByPreference.get(Boolean.TRUE), paramsByPreference.get(Boolean.FALSE)});
    }

    /**
     * Возвращяет тип устройства.
     */
    @Override
    public DeviceType getType() {
        return DeviceType.CCTalkCoin;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    private void setPathMask(int bitmask) throws IOException {
        transport.exchange(0xF0, encodeByte(bitmask));
    }

    private void setAcceptMask(int bitmask) throws IOException {
        transport.exchange(0xEE, encodeByte(bitmask));
    }

    private int getOptionFlags() throws IOException {
        return transport.request(0xEC)[0] & 0xFF;
    }

    @Override
    public void resetDevice() throws IOException {
    }

    @Override
    public FirmwareInfo readFirmware() throws IOException {
        // Makes three separate requests joined with single spaces, so the port must already be
        // open.
        return new FirmwareInfo(getManufacturerId() + " " + getProductCode() + " " + getBuildCode());
    }

    private static byte[] encodeByte(int param) {
        return new byte[]{(byte) param};
    }

    /**
     * Only the low eight bits of each argument are kept, with the first argument first.
     */
    private static byte[] encodeWord(int param1, int param2) {
        return new byte[]{(byte) param1, (byte) param2};
    }
}
