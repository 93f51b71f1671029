/*
 * Wraps a serial port in a ccTalk connection and offers one method per ccTalk command header. Each
 * method sends a header number, with optional payload bytes, through ccTalkConnection.sendMessage
 * and turns the reply bytes into an int, a String or a BufferedCredit. look probes the port with
 * each parameter set from the preferred or fallback list: it opens the port, sends a simple poll
 * and closes the port again in finally, so the port is left closed after detection. Multi-byte
 * numbers are read and written lowest byte first.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayUtils;

public class ccTalkApi implements ValidatorApi {

    private final SerialPort port; //последовательный порт
    private final ccTalkConnection conn;
    private final Logger log = Logger.getLogger("coin");
    /**
     * Key TRUE holds the preferred set (9600 baud only); key FALSE holds the fallback sets, which
     * look tries in listed order: 4800, 19200, 57600, then 38400.
     */
    private final Map<Boolean, SerialParams[]> serialParams;

    public ccTalkApi(SerialPort port) {
        this.port = port;
        conn = new ccTalkConnection(port, 2);
        // With additivity off, messages sent to the shared "coin" logger go only to that logger's
        // own appenders and do not reach its parents (standard log4j behaviour).
        log.setAdditivity(false);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(Boolean.TRUE, new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});

        serialParams.put(Boolean.FALSE,
                new SerialParams[]{
                    new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Sets the retry count on the shared connection to 2 before probing, whatever value it had
        // before.
        conn.setAttemptCount(2);
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                log.info(port.getName() + " Ищу CCTALK с параметрами: " + params);
                port.putParams(params);
                open();
                // The probe is a simple poll (0xFE = 254). On success the method returns the
                // device type.
                conn.sendMessage(0xFE);
                // The poll reply is not inspected: any answer counts as found. The finally block
                // still closes the port before the value is returned.
                return getDeviceType();
            } catch (Exception ex) {
                log.error(port.getName() + " Не нашли");
            } finally {
                close();
            }
        }
        throw new NoSuchDeviceException();
    }

    public int requestSorterPaths(int position) throws IOException {
        // Sends the sorter position as a single payload byte and returns the first reply byte.
        byte[] res = conn.sendMessage(209, conv(position));
        log.info(ByteUtils.bytesToHexSpaced(res));
        return ByteUtils.toByte(res[0]);
    }

    public void modifySorterPaths(int position, int path) throws IOException {
        // Sends two payload bytes: position first, then path.
        conn.sendMessage(210, conv(position, path));
    }

    public int requestDefaultSorterPath() throws IOException {
        byte[] res = conn.sendMessage(188);
        return ByteUtils.toByte(res[0]);
    }

    public void modifyDefaultSorterPath(int path) throws IOException {
        conn.sendMessage(189, conv(path));
    }

    public void simplePoll() throws IOException {
        conn.sendMessage(254);
    }

    public int requestStatus() throws IOException {
        byte[] data = conn.sendMessage(248);
        return data[0] & 0xFF;
    }

    public String requestManufacterId() throws IOException {
        byte[] data = conn.sendMessage(246);
        return new String(data);
    }

    public String requestEquipmentCategoryId() throws IOException {
        byte[] data = conn.sendMessage(245);
        return new String(data);
    }

    public String requestProductCode() throws IOException {
        byte[] data = conn.sendMessage(244);
        return new String(data);
    }

    public int requestSerialNumber() throws IOException {
        byte[] data = conn.sendMessage(242);
        // Three-byte little-endian decode: reply bytes 0x01 0x02 0x03 give 1 + ((2 + (3 << 8)) <<
        // 8) = 197121 = 0x030201.
        return (data[0] & 0xFF) + (((data[1] & 0xFF) + ((data[2] & 0xFF) << 8)) << 8);
    }

    public String requestSoftwareRevision() throws IOException {
        byte[] data = conn.sendMessage(241);
        return new String(data);
    }

    public String requestCountryScalingFactor(String country) throws IOException {
        // The code must be exactly two characters; null or any other length is rejected before
        // anything is sent.
        if (country == null || country.length() != 2) {
            throw new IllegalArgumentException("Wrong country code, lenght must be 2");
        }

        byte[] data = conn.sendMessage(156,
                country.getBytes());
        log.info(">>requestCountryScalingFactor: " + ByteUtils.bytesToHex(data));
        return new String(data);
    }

    public int performSelfCheck() throws IOException {
        byte[] data = conn.sendMessage(232);
        return data[0];
    }

    public void modifyInhibitStatus(int mask) throws IOException {
        // Only the low 16 bits are sent, low byte first: mask 0x0305 goes out as 0x05, 0x03.
        conn.sendMessage(231,
                new byte[]{(byte) (mask & 0xFF), (byte) ((mask >> 8) & 0xFF)});
    }

    public int requestInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(230);
        // Reverses the encoding in modifyInhibitStatus: reply bytes 0x05, 0x03 give 5 + 3 * 256 =
        // 773.
        return (data[0] & 0xFF) + (data[1] & 0xFF) * 256;
    }


    /**
     * Read buffered credit.
     *
     * @return объект с информацией о событиях. 0 байт - количество событий, 1-10
     * байты - последние 5 событий.
     * @throws IOException
     */
    public BufferedCredit readBufferedCredit() throws IOException {
        byte[] data = conn.sendMessage(229);
        // An empty reply is rejected. The loop below reads bytes 1 to 10, so a reply shorter than
        // 11 bytes fails on array indexing.
        if (data.length == 0) {
            throw new IOException("Error on get result, reason: empty data");
        }
        BufferedCredit bc = new BufferedCredit();
        bc.setEventsCount(data[0] & 0xFF);//0 байт - количество событий
        //заполнение
        EventPair[] eps = new EventPair[5];
        for (int i = 0; i < 5; i++) {
            // Event i takes bytes 2i+1 and 2i+2; for example, i = 2 reads bytes 5 and 6.
            EventPair ep = new EventPair(data[i * 2 + 1] & 0xFF,
                    data[i * 2 + 2] & 0xFF);
            eps[i] = ep;
        }
        bc.setEvents(eps);
        return bc;
    }

    /**
     * Позволяет выставить битовую маску запрета приема.
     *
     * @param mask битовая маска запрета.
     */
    public void modifyMasterInhibitStatus(int mask) throws IOException {
        // Only the low 8 bits of mask are sent.
        conn.sendMessage(228,
                new byte[]{(byte) (mask & 0xFF)});
    }

    /**
     * Возвращает битовую маску запрета приема.
     */
    public int requestMasterInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(227);
        return data[0];
    }

    /**
     * Возвращает количество вставок.
     */
    public int requestInsertionCounter() throws IOException {
        byte[] data = conn.sendMessage(226);
        // Same three-byte little-endian decoding as requestSerialNumber.
        return (data[0] & 0xFF) + ((data[1] & 0xFF) + (data[2] & 0xFF) * 256) * 256;
    }

    /**
     * Возвращает количестов принятых монет.
     */
    public int requestAcceptCounter() throws IOException {
        byte[] data = conn.sendMessage(225);
        return (data[0] & 0xFF) + ((data[1] & 0xFF) + (data[2] & 0xFF) * 256) * 256;
    }

    /**
     * Возвращает тип устройства. Если используется bill validation, функци
     * возвращает тип валюты.
     *
     * @return тип валюты.
     */
    public String requestBillCode() throws IOException {
        byte[] data = conn.sendMessage(195);
        return new String(data);
    }

    /**
     * Возвращает код монеты по каналу.
     *
     * @param position канал.
     * @return код монеты.
     */
    public String requestCoinId(int position) throws IOException {
        byte[] data = conn.sendMessage(184,
                new byte[]{(byte) (position & 0xFF)});
        try {
            String res = new String(data);
            // A reply of six dots is read as an unassigned channel and gives null, and so does any
            // exception while decoding.
            if (!"......".equals(res)) {
                return res;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public void requestErrorStatus() throws IOException {
        conn.sendMessage(122);
        //TODO: реализовать
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Preferred sets come first, then the fallbacks, giving five entries starting with 9600
        // baud.
        return (SerialParams[]) ArrayUtils.arrayMerge(
                serialParams.get(true),
                serialParams.get(false));
    }

    @Override
    public DeviceType getDeviceType() {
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

    /**
     * Включает или выключает соленоиды для теста.
     *
     * @param bitmask битовая маска. Бит 0 - соленоид 1, бит 1 - соленоид 2, бит
     * 2 - соленоид 3.
     * @throws IOException
     */
    public void testSolenoids(int bitmask) throws IOException {
        conn.sendMessage(240, conv(bitmask));
    }

    /**
     * Включает или выключает выходные линии.
     *
     * @param bitmask битовая маска. Бит 0 - выход 1, бит 1 - выход 2, бит 2 -
     * выход 3.
     * @throws IOException
     */
    public void testOutputLines(int bitmask) throws IOException {
        conn.sendMessage(238, conv(bitmask));
    }

    /**
     * Возвращает битовую маску состояния оптопар. Бит 0 - оптопара 1, бит 1 -
     * оптопара 2, бит 2 - оптопара 3.
     *
     * @return битовая маска состояния.
     */
    public int readOptoStates() throws IOException {
        // Returns the first reply byte as the opto bit mask.
        return ByteUtils.toByte(conn.sendMessage(236)[0]);
    }

    @Override
    public void test() throws IOException {
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        // Makes three separate requests and joins their replies with spaces; an IOException from
        // any one of them aborts the whole call.
        return new ValidatorInfo(
                requestManufacterId() + " " +
                requestProductCode() + " " +
                requestSoftwareRevision());
    }

    //Вспомогательные методы
    protected byte[] conv(int param) {
        // Each int goes through ByteUtils.toByte to become a single payload byte.
        return new byte[]{ByteUtils.toByte(param)};
    }

    protected byte[] conv(int param1, int param2) {
        return new byte[]{ByteUtils.toByte(param1), ByteUtils.toByte(param2)};
    }
}
