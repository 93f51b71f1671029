/*
 * Forwards fiscal device errors and Z-report info to the server; other device messages passed to
 * onEvent are ignored.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Ошибки фискального оборудования
 * 
 *
 */
public class KkmErrorListener implements KkmListener {

    private ClientInterface server;
    
    public KkmErrorListener(ClientInterface server) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }

        this.server = server;
    }

    public void onError(Operation oper, String devId, String msg) {
        // The event text has the form [device/message],[operation], so device k1, message m and
        // operation O give [k1/m],[O].
        server.sendEvent(new Event(EventType.SoftwareFault, "[" + devId + "/" + msg + "],[" + oper + "]"));
    }

    public void onEvent(String msg) {
    }

    public void onZReportInfo(ZReportInfo info) {
        server.sendZReportInfo(info);
    }
}
