/*
 * Talks a byte-framed serial protocol with the coin acceptor. Commands are five-byte frames
 * starting 0xE2 that carry a per-channel address, a function code and an additive checksum; the
 * reply is read at once and must echo the address and function. Events are five-byte frames whose
 * first byte lies in 0x90..0x99; those arriving while a reply is awaited are dispatched inline,
 * and pollEvent reads one event when bytes are pending. Event 0x97 passes its fourth byte to the
 * CoinListener as the coin nominal. DTR switches acceptance as a whole, and detectType probes the
 * port with a channel command.
 */
package ru.torteza.hardware.device.cashin.eu9;

import static ru.torteza.io.util.ByteUtils.bytesToHexSpaced;
import static ru.torteza.io.util.ByteUtils.intToHexByte;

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

/**
 * Класс, реализующий протокол общения с приемником монет EU9.
 */
public final class Eu9Connection implements ValidatorDevice {

    private static int CHANNEL_COUNT = 12;
    private final SerialPort port;
    private Logger log;
    private CoinListener listener;
    /**
     * TRUE maps to one 19200 8N1 parameter set and FALSE to none, so detectType(false) always ends
     * in NoSuchDeviceException.
     */
    private final Map<Boolean, SerialParams[]> enabledParams;

    public Eu9Connection(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
        if (this.log == null) {
            this.log = Logger.getLogger("coin");
        }
        // Sets a 50 ms port timeout at construction, ahead of every read this class makes.
        port.setTimeout(50);
        //здесь определяем параметры, на которых производится испытание для каждого типа
        enabledParams = new HashMap<Boolean, SerialParams[]>();
        enabledParams.put(Boolean.TRUE, new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
                });
        enabledParams.put(Boolean.FALSE, new SerialParams[]{
            });
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    private CoinListener getListener() {
        return listener;
    }

    public void setListener(CoinListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        port.close();
    }

    public void setDtr(boolean enable) throws IOException {
        port.setDTR(enable);
    }

    public void enableChannel(int channelId) throws IOException {
        sendCommand(channelId, 0xF);
    }

    public void disableChannel(int channelId) throws IOException {
        sendCommand(channelId, 0x8F);
    }

    /**
     *
     * @param channelId [0..11]
     * @param functionId 0x8F - disable, 0xF - enable
     * @throws IOException
     */
    private void sendCommand(int channelId, int functionId) throws IOException {
        // Frame layout: 0xE2, address 4 + channelId * 7, 0x55, function, checksum. Example:
        // disabling channel 2 gives E2 12 55 8F, and the checksum is 226 + 18 + 85 + 143 = 472,
        // wrapped to 216 (0xD8).
        final byte[] req = new byte[]{
            (byte) 0xE2, (byte) (4 + channelId * 7), (byte) 0x55, (byte) functionId, 0
        };
        req[4] = checksum(req);

        log.debug(">>" + bytesToHexSpaced(req));
        port.write(req);
        final byte[] res = readResponse();
        log.debug("<<" + bytesToHexSpaced(res));
        if (!verifyChecksum(res)) {
            throw new IOException("Crc is not correct: " + bytesToHexSpaced(res));
        }
        // The reply must carry the request's address in byte 1 and its function code in byte 2.
        if (req[1] != res[1] || req[3] != res[2]) {
            throw new IOException("Answer is not correct, req=" + bytesToHexSpaced(req) + ", res=" + bytesToHexSpaced(res));
        }
    }

    private byte[] readResponse() throws IOException {
        // Skips bytes until a command reply starts; an event start byte found on the way is
        // handled at once, so a coin reported during a command is still passed to the listener.
        while (true) {
            final int b1 = port.readByte();
            if (b1 == 0xE2) {
                final byte[] res = port.read(4);
                final byte[] ans = new byte[5];
                ans[0] = (byte) 0xE2;
                System.arraycopy(res, 0, ans, 1, 4);
                return ans;
            } else if (b1 >= 0x90 && b1 <= 0x99) {
                pollEvent((byte) b1);
            } else {
                log.error("Read wrong byte: " + intToHexByte(b1));
            }
        }
    }

    public void pollEvent(int start) throws IOException {
        // ничего не считано - ждать начала пакета
        if (start == 0) {
            if (port.avaliable() > 0) {
                while (true) {
                    start = port.readByte();
                    if (start >= 0x90 && start <= 0x99) {
                        log.debug("Start byte is found");
                        break;
                    } else {
                        log.debug("Read wrong byte: " + intToHexByte(start));
                    }
                }
            } else {
                return;
            }
        }
        // читаем 4-е байта
        final byte[] res = port.read(4);
        byte[] ans = new byte[5];
        ans[0] = (byte) start;
        System.arraycopy(res, 0, ans, 1, 4);
        log.debug("Read event: " + bytesToHexSpaced(ans));
        dispatchEvent(ans);
    }

    private void dispatchEvent(byte[] ans) {
        final byte a0 = ans[0];
        // Only 0x97 is acted on, and only with a listener set; byte 3 is passed as the nominal.
        if ((a0 & 0xFF) == 0x97) {
            log.info("Event: " + bytesToHexSpaced(ans));
            log.info("Coin accepted");
            if (listener != null) {
                log.info("Notify listener");
                listener.onCoinAccepted(ans[3]);
            }
        } else {
            log.debug("Unknown event: " + bytesToHexSpaced(ans));
        }
    }

    /**
     * Adds every byte except the last into a byte, so the sum wraps modulo 256; used both to fill
     * requests and to check replies.
     */
    private static byte checksum(byte[] res) {
        byte crc = 0;
        for (int i = 0; i < res.length - 1; i++) {
            final byte a = res[i];
            crc += a & 0xFF;
        }
        return crc;
    }

    private boolean verifyChecksum(byte[] res) {
        final byte crc = checksum(res);
        // A frame is valid when its last byte equals the wrapped sum of the bytes before it.
        if (res[res.length - 1] == crc) {
            return true;
        }
        return false;
    }

    @Override
    public void resetDevice() throws IOException {
        // сброс устройства не выполняется
    }

    @Override
    public FirmwareInfo readFirmware() throws IOException {
        // Returns a fixed FirmwareInfo, since no firmware query is sent.
        return new FirmwareInfo("-");
    }

    @Override
    public SerialParams[] getSerialParams() {
        return enabledParams.get(Boolean.TRUE);
    }

    /**
     * Проход по списку возможных параметров серийного порта, попытка открыть
     * порт, проверка наличия устройства.<br/> В случае успеха возвращается
     * {@code null}.
     *
     * @param considerWorkings брать в расчет параметры рабочих установок в
     * любом случае {@code true}, либо только если разобрано расширенное
     * устройство {@code false}
     * @return {@code null}, если устройство найдено
     * @throws NoSuchDeviceException когда известных устройств в списке нет
     */
    @Override
    public DeviceType detectType(boolean considerWorkings) throws NoSuchDeviceException {
        // For each parameter set, applies it, opens the port and sends a disable command to
        // channel 0; a reply that passes the checksum and echo checks means the device is there,
        // and the method returns null.
        for (SerialParams params : enabledParams.get(considerWorkings)) {
            try {
                log.info(port.getName() + " Ищу EU9 с параметрами: "
                        + params);
                port.putParams(params);
                port.open();

                disableChannel(0);

                log.info(port.getName() + " Нашли");
                return null;
            } catch (Exception e1) {
                log.error(port.getName() + " Не нашли");
                continue;
            } finally {
                // Runs on success and on failure, so the port is always left closed after probing.
                port.close();
            }
        }
        // Thrown when no parameter set got a valid reply.
        throw new NoSuchDeviceException();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.EU9Coin;
    }
}
