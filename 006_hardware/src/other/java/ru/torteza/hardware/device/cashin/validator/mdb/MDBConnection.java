/*
 * Builds MDB command frames and sends them through an NRIConnection on the shared serial port.
 * Each command's first byte selects the operation and any following ints carry its arguments. Most
 * methods return the raw reply bytes. init and poll reduce the reply to a boolean and to a single
 * status byte.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

public class MDBConnection {

    private final SerialPort port;

    private final NRIConnection connection;

    public MDBConnection(SerialPort port, Logger log) {
        this.port = port;
        this.connection = new NRIConnection(port, log);
    }

    public boolean init() throws IOException {
        // ACK/NACK 
        return connection.sendModeCmd(0x0A) == 0x2e;
    }

    public byte[] reset() throws IOException {
        return connection.sendDataCmd(new int[]{0x30});
    }

    /*
     Возвращает статус валидатора и список кодов
     (передачей кода по последовательному порту)
     валидаторов и контейнеров, которые считаются
     активными.
     */
    public byte[] status() throws IOException {
        return connection.sendDataCmd(new int[]{0x31});
    }

    /*
     Запрос на состояние стекера
     */
    public byte[] stacker() throws IOException {
        return connection.sendDataCmd(new int[]{0x36});
    }

    /*
     Установка безопасных модов
     */
    public byte[] security(int RS, int BNE) throws IOException {
        int bufer[] = {0x32, RS, BNE};
        return connection.sendDataCmd(bufer);
    }

    /**
     * Укладка купюры из эскроу (true) или её возврат (false)
     */
    public byte[] escrow(boolean set) throws IOException {
        if (set) {
            //--------Ax = 00 Return, x = 01 Stack----------//
            int bufer[] = {0x35, 01};
            return connection.sendDataCmd(bufer);
        } else {
            int bufer[] = {0x35, 00};
            return connection.sendDataCmd(bufer);
        }
    }

    public byte poll() throws IOException {
        //ack\nack
        byte result = -1;
        // An ACK reply becomes 0, a reply of two or more bytes yields its second byte, and
        // anything else leaves -1.
        final byte ret[] = connection.sendDataCmd(new int[]{0x33});
        if (Arrays.equals(ret, NRIConnection.ACK)) {
            result = 0;
        } else if (ret.length >= 2) {
            result = ret[1];
        }
        return result;
    }

    public byte[] billType(int[] mask) throws IOException {
        // Prefixes the mask with the command byte, so mask {0xFF,0xFF,0xFF,0xFF} is sent as
        // {0x34,0xFF,0xFF,0xFF,0xFF}.
        int[] send = new int[mask.length + 1];
        send[0] = 0x34;
        for (int i = 1; i < mask.length + 1; i++) {
            send[i] = mask[i - 1];
        }
        return connection.sendDataCmd(send);
    }

    public byte[] expansion() throws IOException {
        int[] send = new int[2];
        send[0] = 0x37;
        // The second byte selects the expansion subcommand whose reply MDBApi.info parses.
        send[1] = 0x00;
        return connection.sendDataCmd(send);
    }

    public void open() throws IOException {
        // Flow control and the RTS and DTR lines are set only after the port opens, so every open
        // restores them with no flow control and both lines low.
        port.open();
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    public void close() {
        port.close();
    }
}
