package ru.torteza.hdw.proto.cctalk.cdm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoreApi;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

/**
 * The default address 3 is the lowest address HopperApi accepts.
 */
public class PayoutApi extends CoreApi {
    private Map<Integer, HopperApi> hApis;

    public PayoutApi(SerialPort port, Logger log) {
        this(port, 3, log);
    }

    public PayoutApi(SerialPort port, int dest, Logger log) {
        super(port, dest, log);
        // sendMessage sets its own timeout on each attempt, so this 2000 ms applies only to port
        // reads that do not go through it.
        port.setTimeout(2000);
        hApis = new HashMap<Integer, HopperApi>();
    }

    public HopperApi getHopperApi(int address) {
        // Keeps one HopperApi per address, created on first use. An address outside 3..9 throws
        // and nothing is cached. The map is not synchronised.
        HopperApi ha = hApis.get(address);
        if (ha == null) {
            ha = new HopperApi(conn, address, log);
            hApis.put(address, ha);
        }
        return ha;
    }

    public int requestAbsoluteCount(int hopperNo) throws IOException {
        // hopperNo travels as data to the default destination, not as a bus address.
        byte[] data = conn.sendMessage(0xCF, ByteUtil.fromInts(new int[]{hopperNo}));
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Запрос вместимости устройства
     *
     * @return вместимость устройства
     * @throws IOException возникает при сетевой ошибке и таймаутах
     */
    public int requestCapacity(int hopperNo) throws IOException {
        byte[] data = conn.sendMessage(0xBA, ByteUtil.fromInts(new int[]{hopperNo}));
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Запрос оставшихся монет в устройстве
     *
     * @return сколько устройство имеет оставшихся монет в устройстве
     * @throws IOException возникает при сетевой ошибке и таймаутах
     */
    public int requestFloat(int hopperNo) throws IOException {
        byte[] data = conn.sendMessage(0xAE, ByteUtil.fromInts(new int[]{hopperNo}));
        return ByteUtil.toUnsignedInt(data[0]);
    }

    /**
     * Запрос данных о монете устройства
     *
     * @return данные о монете устройства
     * @throws IOException возникает при сетевой ошибке и таймаутах
     */
    public String requestHopperCoin() throws IOException {
        byte[] data = conn.sendMessage(0xAB);
        return new String(data);
    }

    /**
     * Запрос данных о выдаче монет устройства
     *
     * @return данные о выдаче монет устройства
     * @throws IOException возникает при сетевой ошибке и таймаутах
     */
    public int requestHopperDispenseCount() throws IOException {
        byte[] data = conn.sendMessage(0xA8);
        // Three bytes, least significant first: 0x10, 0x27, 0x00 gives 10000.
        return ByteUtil.toUnsignedInt(data[0]) + (ByteUtil.toUnsignedInt(data[1]) << 8) + (ByteUtil.toUnsignedInt(data[2]) << 16);
    }

    /**
     * Запрос значения наминала монеты находящиеся в устройстве в разделе данных
     *
     * @param position номер позиции, то есть, номер монеты в устройстве
     * @return значение наминала монеты в строчном виде либо null
     * @throws IOException возникает при сетевой ошибке и таймаутах
     */
    public String requestCoinHopperValue(int position) throws IOException {
        // Only the low 8 bits of position are sent, so 257 becomes 1.
        byte[] data = conn.sendMessage(0x83, new byte[]{(byte) (position & 0xFF)});
        try {
            String res = new String(data);
            // Six dots mark an empty slot and give null.
            if (!"......".equals(res)) {
                return res;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
