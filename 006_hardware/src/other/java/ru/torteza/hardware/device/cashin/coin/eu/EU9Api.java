/*
 * Talks to an EU-9 coin acceptor over serial using fixed five-byte frames whose last byte is an
 * additive checksum. Channel commands are frames that start with 0xE2. While readAnswer waits for
 * the 0xE2 reply, any event frame that starts with 0x90–0x99 is handled first, so event handling
 * can run inside a channel call. processEvent forwards coin-accepted events (0x97) to the
 * listener. Accepting as a whole is switched by the DTR line, not by a frame.
 */
package ru.torteza.hardware.device.cashin.coin.eu;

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

public class EU9Api implements ValidatorApi {

    //количество каналов приемника
    public static final int CHANNEL_COUNT = 12;
    private final SerialPort port; //последовательный порт
    private Logger log;
    private EventListener listener;
    private final Map<Boolean, SerialParams[]> serialParams;

    public EU9Api(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
        // A null logger falls back to the "coin" logger.
        if (this.log == null) {
            this.log = Logger.getLogger("coin");
        }
        port.setTimeout(50);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(Boolean.TRUE, new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)});

        // The fallback list is empty, so look(false) runs its loop zero times and throws
        // NoSuchDeviceException.
        serialParams.put(Boolean.FALSE,
                new SerialParams[]{
                });
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Включает и выключает приемник монет.
     *
     * @throws IOException
     */
    public void setEnable(boolean enable) throws IOException {
        // The DTR line level is the on/off switch; no frame is sent.
        port.setDTR(enable);
    }

    /**
     * Включает канал.
     *
     * @param channelId номер канала.
     * @throws IOException
     */
    public void enableChannel(int channelId) throws IOException {
        // The enable code 0x0F differs from the disable code 0x8F only in the top bit.
        operateChannel(channelId, 0x0F);
    }

    /**
     * Выключает канал.
     *
     * @param channelId номер канала.
     * @throws IOException
     */
    public void disableChannel(int channelId) throws IOException {
        operateChannel(channelId, 0x8F);
    }

    /**
     * Включает или выключает канал.
     *
     * @param channelId номер канала.
     * @param functionId код операции.
     * @throws IOException
     */
    private void operateChannel(int channelId, int functionId) throws IOException {
        // Frame layout: 0xE2, address 4 + 7 * channel (channel 0 gives 0x04, channel 3 gives
        // 0x19), 0x55, function code, then a placeholder that is replaced by the checksum.
        byte[] req = new byte[]{
            ByteUtils.toByte(0xE2),
            ByteUtils.toByte(0x04 + channelId * 7),
            0x55,
            ByteUtils.toByte(functionId),
            0x00};
        // The checksum covers the first four bytes and fills the last one.
        req[4] = getCrc(req);

        log.debug(">>" + ByteUtils.bytesToHexSpaced(req));
        port.write(req);

        byte[] res = readAnswer(req);
        log.debug("<<" + ByteUtils.bytesToHexSpaced(res));
        if (checkCrc(res)) {
            // The reply must echo the request's address in byte 1 and its function code in byte 2;
            // otherwise the call fails even when the checksum is correct.
            if (req[1] != res[1] || req[3] != res[2]) {
                throw new IOException("Answer is not correct, req=" + ByteUtils.bytesToHexSpaced(req) + ", res="
                        + ByteUtils.bytesToHexSpaced(res));
            }
        } else {
            throw new IOException("Crc is not correct: " + ByteUtils.bytesToHexSpaced(res));
        }
    }

    /**
     * Читает ответ, попутно обрабатывая поступившие события.
     *
     * @param ans отправленная команда.
     * @return ответ.
     */
    private byte[] readAnswer(byte[] ans) throws IOException {
        // There is no count limit: the loop ends only on a 0xE2 start byte or when a port read
        // throws. Stray bytes are logged and dropped.
        while (true) {
            int b = port.readByte();
            if (b == 0xE2) {
                // The start byte is already consumed, so four more bytes complete the frame, and
                // the 0xE2 is put back at index 0.
                byte[] res = port.read(4);
                byte[] ans1 = new byte[5];
                ans1[0] = ByteUtils.toByte(0xE2);
                System.arraycopy(res, 0, ans1, 1, 4);
                return ans1;
            } else if (b >= 0x90 && b <= 0x99) {
                // The start byte is passed on, so readEvent skips its search and reads only the
                // remaining four bytes.
                readEvent(ByteUtils.toByte(b));
            } else {
                log.error("Read wrong byte: " + ByteUtils.intToHexByte(b));
            }
        }
    }

    public void readEvent(int start) throws IOException {
        // A start of 0 means search mode: return at once if nothing is buffered, otherwise discard
        // bytes until an event start byte 0x90–0x99 arrives.
        if (start == 0) {
            if (port.avaliable() <= 0) {
                return;
            }
            while (true) {
                start = port.readByte();
                if (start >= 0x90 && start <= 0x99) {
                    log.debug("Start byte is found");
                    break;
                } else {
                    log.debug("Read wrong byte: " + ByteUtils.intToHexByte(start));
                }
            }
        }
        byte[] res = port.read(4);
        byte[] ans = new byte[5];
        ans[0] = ByteUtils.toByte(start);
        System.arraycopy(res, 0, ans, 1, 4);
        log.debug("Read event: " + ByteUtils.bytesToHexSpaced(ans));
        processEvent(ans);
    }

    private void processEvent(byte[] event) {
        if ((event[0] & 0xFF) == 0x97) {
            log.info("Event: " + ByteUtils.bytesToHexSpaced(event));
            log.info("Coin accepted");
            if (listener != null) {
                log.info("Notify listener");
                // Byte 3 of the event frame is passed as the coin nominal.
                listener.onCoin(event[3]);
            }
        } else {
            log.debug("Unknown event: " + ByteUtils.bytesToHexSpaced(event));
        }
    }

    /**
     * Adds every byte except the last and wraps at 256: E2 04 55 0F gives 226 + 4 + 85 + 15 = 330,
     * which wraps to 74 = 0x4A.
     */
    private byte getCrc(byte[] res) {
        byte crc = 0x00;
        for (int i = 0; i < res.length - 1; i++) {
            crc += ByteUtils.toByte(res[i]);
        }
        return crc;
    }

    private boolean checkCrc(byte[] res) {
        byte crc = getCrc(res);
        // Recomputes the sum over all bytes but the last and compares it with the last byte.
        return res[res.length - 1] == crc;
    }

    @Override
    public void test() throws IOException {
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo("-");
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Reports only the preferred 19200 baud set.
        return serialParams.get(true);
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                log.info(port.getName() + " Ищу EU9 с параметрами: " + params);
                port.putParams(params);
                port.open();
                // Closing channel 0 serves as the probe: it succeeds only if a reply with a valid
                // checksum echoes the request. On success the method returns null, and the finally
                // block closes the port either way.
                disableChannel(0);
                log.info(port.getName() + " Нашли");
                return null;
            } catch (Exception ex) {
                log.error(port.getName() + " Не нашли");
            } finally {
                port.close();
            }
        }
        throw new NoSuchDeviceException();
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.EU9Coin;
    }
}
