package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.acceptor.EventPair;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

public class CoinAcceptor {

    /**
     * The bundle is loaded when the class is initialised; if it is missing, getBundle throws and
     * the class cannot be used.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(CoinAcceptor.class.getPackage()
            .getName() + ".messages");
    protected final Logger log;
    protected final CcTalkConnection connection;
    private final int address;
    private final DeviceCommands commands;
    private SerialPort port;

    public CoinAcceptor(SerialPort port, int address, Logger log) {
        if (port == null) throw new IllegalArgumentException("SerialPort");
        if (log == null) throw new IllegalArgumentException("Logger");
        this.port = port;
        this.log = log;
        this.address = address;
        // The connection is shared with DeviceCommands, so retry and destination changes made here
        // affect it too.
        this.connection = new CcTalkConnection(port, address, log);
        this.commands = new DeviceCommands(connection, log);
    }

    public final void open() throws IOException {
        port.open();

        // Sets the configured address again, undoing the switch to 0 made by a fallback reset.
        connection.setDestination(address);
    }

    /**
     * Производит ресет девайса
     *
     * @return <code>true</code> если устройство ответило только на адресе 0
     */
    public final boolean resetDevice() throws IOException {
        try {
            //для определения отсутствующих устройств 1 попытка, но не более 350 мс.
            connection.configureSingleAttempt(1, 350);
            simplePoll();
            return false;
        } catch (IOException notPresent) {
            //todo сброс адреса для отклика всех устройств скорее всего нуен только для
            //   тех устройств, которые опрашиваются по RS232 (например ccBill).
            connection.setDestination(0);
            // This second reset runs before finally, so it still has one attempt of 350 ms; if it
            // fails too, the exception propagates. The destination stays 0 until open is called
            // again.
            simplePoll();
            return true;
        } finally {
            // Restores 3 attempts and 1000 ms whichever branch ran, including when an exception
            // propagates.
            connection.resetRetryPolicy();
        }
    }

    public final void close() {
        port.close();
    }

    private void simplePoll() throws IOException {
        connection.sendCommandWithData(0xFE, null);
    }

    private byte[] addressPoll() throws IOException {
        return connection.sendEchoRequest(0xFD);
    }

    /**
     * @return версия ПО
     * @throws IOException ошибка ввода
     */
    public final String getSoftwareRevision() throws IOException {
        byte[] data = connection.sendCommandWithData(0xF6, null);
        // Decoded with the platform default charset.
        return new String(data);
    }

    public final String getSerialNumber() throws IOException {
        byte[] data = connection.sendCommandWithData(0xF5, null);
        return new String(data);
    }

    public final String getManufacturerId() throws IOException {
        byte[] data = connection.sendCommandWithData(0xF4, null);
        return new String(data);
    }

    private String getCommsRevision() throws IOException {
        byte[] data = connection.sendCommandWithData(0xC0, null);
        return new String(data);
    }

    /**
     * @return низкоуровневый доступ к ccTalk командам
     */
    public final DeviceCommands getDeviceCommands() {
        return commands;
    }

    private byte[] requestBlock(int number) throws IOException {
        return connection.sendCommandWithData(0xD7, ByteUtil.fromInts(new int[]{number}));
    }

    public final CcTalkConnection getConnection() {
        return connection;
    }

    /**
     * Описывает ошибку, возвращает текст ошибки в свободной форме
     *
     * @param ep статус
     * @return текст
     */
    public static String describeError(EventPair ep) {
        try {
            // Any failure, including a missing key or a null ep, yields the fallback text.
            return messages.getString("coin.error." + ep.getValue());
        } catch (Throwable e) {
            return "Unknown status " + ep;
        }
    }

    /**
     * Описывает стутус в общем формате согласно протоколу
     *
     * @param status статус согласно протоколу
     * @return текст
     */
    public static String describeState(int status) {
        try {
            return messages.getString("state." + status);
        } catch (Throwable e) {
            return "Unknown state " + status;
        }
    }

    /**
     * Преобразует трехсимвольное название монеты/купюры в числовое значение.
     * Обрабатывает значения вида «005», «10K», «2M5».
     *
     * @param nominal значение на монете или купюре
     * @return числовое значение номинала
     */
    public static int parseNominal(String nominal) {
        if (nominal == null) throw new NullPointerException("Nominal is null");
        if (nominal.length() != 3) {
            throw new IllegalArgumentException("Nominal must be 3 characters");
        }
        // Three digits are the value itself: "005" gives 5.
        if (nominal.matches("\\d{3}")) return Integer.parseInt(nominal);

        int multiplier = 0;
        if (nominal.contains("K")) {
            multiplier = 1000;
        } else if (nominal.contains("M")) {
            multiplier = 1_000_000;
        }
        // limit -1 keeps the empty part after a trailing K/M
        String[] parts = nominal.split("K|M", -1);
        int value1 = 0;
        // Without K or M the whole string stays in parts[0], and parseInt throws
        // NumberFormatException.
        if (parts[0].length() > 0) {
            value1 = Integer.parseInt(parts[0]);
        }
        int value2 = 0;
        int scale = 1;
        if (parts[1].length() > 0) {
            value2 = Integer.parseInt(parts[1]);
            scale = (int) Math.pow(10, parts[1].length());
        }

        // The digits after the letter are its fraction: "2M5" gives 2 * 1,000,000 + 5 *
        // 1,000,000 / 10 = 2,500,000, "K50" gives 50 * 1,000 / 100 = 500; "10K" splits into "10"
        // and "" and gives 10,000.
        return (value1 * multiplier) + (value2 * multiplier) / scale;
    }
}
