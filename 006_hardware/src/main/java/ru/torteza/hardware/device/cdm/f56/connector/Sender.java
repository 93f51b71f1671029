package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.request.Request;
import ru.torteza.io.BasePort;

/**
 * Вспомогательный класс, при отправке запроса
 */
class Sender {

    private static final byte DLE = 0x10;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private final BasePort port;
    private PortOperator po;

    public Sender(BasePort port) {
        this.port = port;
    }

    /**
     * Посылает запрос {@code frame}
     * @param frame запрос
     * @throws IOException в случае ошибки передачи данных
     */
    public void send(Request frame) throws IOException {

        // frame.sendTo runs three times, so the Request must emit identical bytes on each pass or
        // length and CRC won't match.
        LenOperator lo = new LenOperator();
        CrcOperator co = new CrcOperator();
        po = new PortOperator(port);

        // высчитываем длину frame
        frame.sendTo(lo);
        int length = lo.getLength();
        // высчитываем crc для [len, frame, DLE, ETX]
        co.operate((byte) (length >> 8));
        co.operate((byte) length);
        frame.sendTo(co);
        co.operate(DLE);
        co.operate(ETX);
        int crc = co.getCrc();

        po.operate(DLE);
        po.operate(STX);
        // Length goes high byte first, cut to 16 bits.
        po.operate((byte) (length >> 8));
        po.operate((byte) (length));

        frame.sendTo(po);

        po.operate(DLE);
        po.operate(ETX);

        // CRC goes low byte first.
        po.operate((byte) (crc));
        po.operate((byte) (crc >> 8));

    }

    /**
     * po is set only by send, so call this after send.
     */
    public String getLastFrameLog() {
        return po.getDataLog();
    }
}
