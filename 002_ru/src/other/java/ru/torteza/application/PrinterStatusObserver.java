/*
 * Turns printer status updates into device status messages for the server, and sends one only when
 * the status differs from the last one sent. Each status maps to one code, checked in this order:
 * offline -2, paper end 1, error -6, otherwise 0. Paper near end adds flag 1. Error events are
 * forwarded as KkmEvent messages.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class PrinterStatusObserver implements ru.torteza.hardware.device.print.status.PrinterStatusObserver {
    private ClientInterface server;
    /**
     * When false, the near-end reading is cleared on every incoming status, so it never sets the
     * flag or triggers a resend by itself.
     */
    private boolean usePaperNearEndSensor;
    private PrinterStatus lastStatus;
    private Logger log;

    public PrinterStatusObserver(ClientInterface server, boolean usePaperNearEndSensor) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в сервере");
        }
        this.server = server;
        this.usePaperNearEndSensor = usePaperNearEndSensor;
        log = Logger.getLogger("print");
    }

    @Override
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        // This changes the caller's status object before the comparison and before it is stored as
        // lastStatus.
        if (!usePaperNearEndSensor) {
            status.setPaperNearEnd(false);
        }
        // lastStatus starts null, and equals(null) is false, so the first update is always sent.
        if (!status.equals(lastStatus)) {
            int deviceStatus = 0;
            int flags = 0;
            // Because of the order, an offline printer that also reports paper end sends -2, not
            // 1.
            if (!status.isOnline()) {
                deviceStatus = -2;
            } else if (status.isPaperEnd()) {
                deviceStatus = 1;
            } else if (status.isError()) {
                deviceStatus = -6;
            }

            if (status.isPaperNearEnd()) {
                flags = 1;
            }
            server.sendStatus(new DeviceStatus(deviceClass.getCode(), deviceStatus, flags));
            lastStatus = status;
            log.info(">>Изменился статус принтера: " + status);
        }
    }

    @Override
    public void errorEvent(String comment) {
        server.sendEvent(new Event(EventType.KkmEvent, comment));
    }
}
