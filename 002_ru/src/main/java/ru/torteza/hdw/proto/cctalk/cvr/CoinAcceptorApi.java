package ru.torteza.hdw.proto.cctalk.cvr;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoreApi;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

public class CoinAcceptorApi extends CoreApi {

    public CoinAcceptorApi(SerialPort port, Logger log) {
        super(port, 2, log);
    }

    public CoinAcceptorApi(SerialPort port, int dest, Logger log) {
        super(port, dest, log);
    }

    public CoinAcceptorApi(SerialPort port, org.apache.log4j.Logger log) {
        this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }

    public CoinAcceptorApi(SerialPort port, int dest, org.apache.log4j.Logger log) {
        this(port, dest, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }


    public int requestStatus() throws IOException {
        byte[] data = conn.sendMessage(248);

        return ByteUtil.convert(data[0]);
    }

    public PoolingPriority requestPoolingPriority() throws IOException {
        byte[] data = conn.sendMessage(249);
        return new PoolingPriority(ByteUtil.convert(data[0]), ByteUtil.convert(data[1]));
    }

    public int requestDatabaseVersion() throws IOException {
        byte[] data = conn.sendMessage(243);

        return ByteUtil.convert(data[0]);
    }

    public void testSolenoids(int bitmask) throws IOException {
        conn.sendMessage(240, ByteUtil.toByteArray(bitmask));
    }

    public void testOutputLines(int bitmask) throws IOException {
        conn.sendMessage(238, ByteUtil.toByteArray(bitmask));
    }

    public byte[] readInputLines() throws IOException {
        return conn.sendMessage(237, true);
    }

    public int readOptoStates() throws IOException {
        return ByteUtil.convert(conn.sendMessage(236)[0]);
    }

    /**
     *
     * @param mask маска представлена в виде 0bbbb00, bbbb - "1" не разрешать прием монеты соответствующая позиции
     * @throws IOException
     */
    public void modifyInhibitStatus(int mask) throws IOException {
        conn.sendMessage(231, new byte[] {(byte)(mask & 0xFF), (byte)((mask >> 8) & 0xFF)});
    }

    /**
     * Вернет маску ограничения, в которой - "1" не разрешать прием монеты соответствующая позиции
     * @throws IOException
     */
    public int requestInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(230);
        return ByteUtil.LittleEndian.getInt(data, 0, 2);
    }

    public void latchOutputLines(int bitmask) throws IOException {
        conn.sendMessage(233, ByteUtil.toByteArray(bitmask));
    }

    public SelfCheckState performSelfCheck() throws IOException {
        byte[] data = conn.sendMessage(232);

        return new SelfCheckState(
                ByteUtil.convert(data[0]),
                data.length > 1 ? Integer.valueOf(ByteUtil.convert(data[1])) : null
        );
    }

    public BufferedCredit readBufferedCredit() throws IOException {
        byte[] data = conn.sendMessage(229);
        EventPair[] eps = new EventPair[] {
                null, null, null, null, null
        };
        for (int i=0; i<5; i++) {
            EventPair ep = new EventPair(data[i*2 + 1] & 0xFF, data[i*2 + 2] & 0xFF);
            eps[i] = ep;
        }
        return new BufferedCredit(ByteUtil.convert(data[0]), eps);
    }

    public void modifyMasterInhibitStatus(int mask) throws IOException {
        conn.sendMessage(228, ByteUtil.toByteArray(mask));
    }

    public int requestMasterInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(227);
        return data[0];
    }

    public Integer requestInsertionCounter() throws IOException {
        byte[] data = conn.sendMessage(226, true);
        if (data!=null)
            return ByteUtil.convert(data[0]) + (ByteUtil.convert(data[1]) << 8) + (ByteUtil.convert(data[2]) << 16);
        else
            return null;
    }

    public Integer requestAcceptCounter() throws IOException {
        byte[] data = conn.sendMessage(225, true);
        if (data!=null)
            return ByteUtil.convert(data[0]) + (ByteUtil.convert(data[1]) << 8) + (ByteUtil.convert(data[2]) << 16);
        else
            return null;
    }

    public Integer requestRejectCounter() throws IOException {
        byte[] data = conn.sendMessage(194, true);
        if (data!=null) {
                        return ByteUtil.convert(data[0]) + (ByteUtil.convert(data[1]) << 8)
                    + (ByteUtil.convert(data[2]) << 16);
        }
        else
            return null;
    }

    public Integer requestFraudCounter() throws IOException {
        byte[] data = conn.sendMessage(193, true);
        if (data!=null) {
            return ByteUtil.convert(data[0]) + (ByteUtil.convert(data[1]) << 8)
                    + (ByteUtil.convert(data[2]) << 16);
        }
        else
            return null;
    }

    /**
     *
     * @param mask маска представлена в виде 00b0, где b - "1" - не перемещать монету в приемный лоток
     * @throws IOException
     */
    public void modifySorterOverrideStatus(int mask) throws IOException {
        conn.sendMessage(222, ByteUtil.toByteArray(mask));
    }

    /**
     *
     * @return маска ограничений в 00b0 формате, b - "1" не прием в локоток
     * @throws IOException
     */
    public int requestSorterOverrideStatus() throws IOException {
        return ByteUtil.convert(conn.sendMessage(221)[0]);
    }


    public void setAcceptLimit(int limit) throws IOException {
        conn.sendMessage(135, ByteUtil.toByteArray(limit));
    }

    public int requestSorterPaths(int position) throws IOException {
        byte[] res = conn.sendMessage(209, ByteUtil.toByteArray(position));

        return ByteUtil.convert(res[0]);
    }

    /**
     * @param position срабатывание эл. магнита 0-3
     * @param path кодозамещения
     * @throws IOException
     */
    public void modifySorterPaths(int position, int path) throws IOException {
        conn.sendMessage(210, ByteUtil.toByteArray(position, path));
    }

    public int requestDefaultSorterPath() throws IOException {
        byte[] res = conn.sendMessage(188);

        return ByteUtil.convert(res[0]);
    }

    /**
     * Позиция кодозамещения, которая будет выбрана по умолчанию
     * @throws IOException
     */
    public void modifyDefaultSorterPath(int path) throws IOException {
        conn.sendMessage(189, ByteUtil.toByteArray(path));
    }


    public Integer requestSecuritySettings(int coinId) throws IOException {
        byte[] res = conn.sendMessage(180, ByteUtil.toByteArray(coinId), true, null, null);
        if (res!=null)
            return ByteUtil.convert(res[0]);
        else
            return null;
    }

    public int modifySecuritySettings(int coinId, int settings) throws IOException {
        byte[] res = conn.sendMessage(181, ByteUtil.toByteArray(coinId, settings));
        return ByteUtil.convert(res[0]);
    }

    public String requestCoinId(int position) throws IOException {
        byte[] data = conn.sendMessage(184, ByteUtil.toByteArray(position));
        try {
            String res = new String(data);
            if (!"......".equals(res))
                return res;
            else
                return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public Integer requestThermistorReading() throws IOException {
        byte[] res = conn.sendMessage(173, true);
        if (res!=null)
            return ByteUtil.convert(res[0]);
        else
            return null;
    }


}
