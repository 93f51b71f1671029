package ru.torteza.hdw.proto.cctalk.cdm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoreApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class PayoutApi extends CoreApi {

    private Map<Integer, HopperApi> hApis;

    public PayoutApi(SerialPort port, Logger log) {
        // Destination address defaults to 3.
        this(port, 3, log);
    }

    public PayoutApi(SerialPort port, int dest, Logger log) {
        super(port, dest, log);
        // Overrides any timeout already set on the port with 2000.
        port.setTimeout(2000);
        hApis = new HashMap<>();
    }

    /**
     * An address outside 3 to 9 throws from the HopperApi constructor and is never put in the map,
     * so it throws again on each call.
     */
    public HopperApi getHopperApi(int address) {
        HopperApi ha = hApis.get(address);
        if(ha == null) {
            ha = new HopperApi(conn, address, log);
            hApis.put(address, ha);
        }
        return ha;
    }

    /**
     * Абсолютный счетчик выданных монет
     * @param hopperNo - номер хоппера
     * @throws IOException
     */
    public int requestAbsoluteCount(int hopperNo) throws IOException {
        byte[] data = conn.sendMessage(207, conv(hopperNo));
        return BU.c(data[0]);
    }

    /**
     * Запрос емкости хоппера
     *
     * @param hopperNo номер хоппера
     * @throws IOException
     */
    public int requestCapacity(int hopperNo) throws IOException {
        byte[] data = conn.sendMessage(186, conv(hopperNo));
        return BU.c(data[0]);
    }

    /**
     * Запрос оставленного кол-ва монет в тракте
     * @return Кол-во оставшихся в тракте монет
     * @throws IOException
     */
    public int requestFloat(int hopperNo) throws IOException {
        byte[] data = conn.sendMessage(174, conv(hopperNo));
        return BU.c(data[0]);
    }


    /**
     * Запрос значения выдаваемой монеты
     */
    public String requestHopperCoin() throws IOException {
        byte[] data = conn.sendMessage(171);
        // Bytes are decoded with the platform default charset.
        return new String(data);
    }

    /**
     * Кол-во выданных монет с учетом реверса, 24-битное значение (младший байт первым)
     */
    public int requestHopperDispenseCount() throws IOException {
        byte[] data = conn.sendMessage(168);
        // Byte 0 fills bits 0 to 7, byte 1 bits 8 to 15, byte 2 bits 16 to 23; bytes 0x10, 0x27,
        // 0x00 give 16 + 39 * 256 = 10000. The largest result, 16777215, fits in an int.
        return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
    }

    
    /**
     *
     * @param position позиция монеты
     * @return значение монеты или null, если позиция пуста
     * @throws IOException
     */
    public String requestCoinHopperValue(int position) throws IOException {
        byte[] data = conn.sendMessage(131, new byte[] {(byte)(position & 0xFF)});
        try {
            String res = new String(data);
            // Six dots mark an empty position and give null; an exception while building the
            // String also gives null.
            if("......".equals(res)) {
                return null;
            }
            return res;
        } catch (Exception ex) {
            return null;
        }
    }
}
