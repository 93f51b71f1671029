/*
 * Core ccTalk commands for one device address, sent over a serial port. The constructor builds a
 * single Connection and hands it to CorePlusApi, so destination and retry settings changed here
 * also apply there. open() must run before any command. Most commands are one conn.sendMessage
 * call, with text replies decoded as strings. A resource bundle, loaded once per class, turns
 * event values and states into text, and getNominal parses three-character nominal codes.
 */
package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.acceptor.EventPair;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

public class CoreApi {
    protected final SerialPort port;
    protected final Logger log;
    private final int dest;

    protected final Connection conn;
    private final CorePlusApi corePlusApi;

    /**
     * Loaded in the static block from the "messages" bundle of this package; if that bundle is
     * missing, the class fails to initialise.
     */
    private static final ResourceBundle bundle;

    public CoreApi(SerialPort port, int dest, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger");
        }
        this.port = port;
        this.log = log;
        this.dest = dest;
        this.conn = new Connection(port, dest, log);
        this.corePlusApi = new CorePlusApi(conn, log);
    }

    public void open() throws IOException {
        port.open();
        // Restores the configured address, because searchDestination may have switched the
        // connection to address 0.
        conn.setDestinationId(dest);
    }

    /**
     * Probes the configured address with one attempt and a 350 ms timeout. If that fails, it polls
     * address 0 and returns true, and the connection stays on address 0. A second failure is
     * thrown with the destination still 0. The finally block always restores 3 attempts and 1000
     * ms.
     */
    public boolean searchDestination() throws IOException {
        try {
            conn.setParams(1, 350);
            simplePoll();
            return false;
        } catch (IOException ex) {
            conn.setDestinationId(0);
            simplePoll();
            return true;
        } finally {
            conn.resetParams();
        }
    }

    public void close() {
        port.close();
    }

    public void simplePoll() throws IOException {
        conn.sendMessage(0xFE);
    }

    public byte[] addressPoll() throws IOException {
        return conn.sendSimpleMessage(253);
    }

    public String requestManufacterId() throws IOException {
        byte[] data = conn.sendMessage(246);
        // Decodes the reply bytes with the platform default charset, as do the other string
        // requests.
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

    public String requestBuildCode() throws IOException {
        byte[] data = conn.sendMessage(192);
        return new String(data);
    }

    public CorePlusApi getCorePlusApi() {
        return corePlusApi;
    }

    public byte[] readDataBlock(int blockNo) throws IOException {
        return conn.sendMessage(215, ByteUtil.fromInts(new int[]{blockNo}));
    }

    public Connection getConnection() {
        return conn;
    }

    public String getEventInfo(EventPair ep) {
        try {
            // Any failure, such as a missing key, yields fallback text instead of an exception.
            return bundle.getString("coin.error." + ep.getValue());
        } catch (Throwable ex) {
            return "Unknown status " + ep;
        }
    }

    public String stateAsStr(int state) {
        try {
            return bundle.getString("state." + state);
        } catch (Throwable ex) {
            return "Unknown state " + state;
        }
    }

    public int getNominal(String nominal) {
        if (nominal == null) {
            throw new NullPointerException("Nominal is null");
        }
        if (nominal.length() != 3) {
            throw new IllegalArgumentException("Nominal must be 3 characters");
        }

        // Plain digits are the value itself, e.g. "050" gives 50.
        if (nominal.matches("\\d{3}")) {
            return Integer.parseInt(nominal);
        } else {
            int coef = 0;
            if (nominal.contains("K")) {
                coef = 1000;
            } else if (nominal.contains("M")) {
                coef = 1000000;
            }
            // limit -1 keeps an empty fraction part, e.g. "10K"
            String[] paths = nominal.split("K|M", -1);
            int integerPart = 0;
            if (paths[0].length() > 0) {
                integerPart = Integer.parseInt(paths[0]);
            }
            int fractionPart = 0;
            int fractionScale = 1;
            if (paths[1].length() > 0) {
                fractionPart = Integer.parseInt(paths[1]);
                fractionScale = (int) Math.pow(10, paths[1].length());
            }

            // For example, "1K5" gives 1*1000 + 5*1000/10 = 1500, "K25" gives 0 + 25*1000/100 =
            // 250, and "10K" gives 10000.
            return integerPart * coef + fractionPart * coef / fractionScale;
        }
    }

    static {
        bundle = ResourceBundle.getBundle(CoreApi.class.getPackage().getName() + ".messages");
    }
}
