package ru.torteza.application;

import java.util.Objects;

import ru.torteza.app.AppServices;
import ru.torteza.app.DeviceStateWriter;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.fserver.FiscalPrinterQueue;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.fiscalinfo.FiscalState;
import ru.torteza.srv.api.fiscalinfo.FiscalType;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Передает информацию о фискальном состоянии на сервер. 
 */
public final class FiscalInfoReporter implements Runnable {

    /** Интерфейс для обмена данными с сервером. */
    private QueuedServerConnector server;

    /** Интерфейс принтера. */
    private PrintQueue printerQueue;

    /** 
     * Последняя переданная информация  
     * ({@code null} - если еще не передавалась).
     */
    private FiscalInfo lastInfo;

    /**
     * Инициализирует новый экземпляр {@code FiscalInfoReporter} с соответствующим
     * интерфейсом обмена.
     *
     * @param server Интерфейс обмена данными с сервером.
     * @param printerQueue Интерфейс принтера.
     * 
     * @throws IllegalArgumentException Если один из переданных объектов ({@code null}).
     */
    public FiscalInfoReporter(QueuedServerConnector server, PrintQueue printerQueue) {
        if (server == null) {
            throw new IllegalArgumentException("Server is null");
        }
        if (printerQueue == null) {
            throw new IllegalArgumentException("PrinterQueue is null");
        }

        this.server = server;
        this.printerQueue = printerQueue;
    }

    /** 
     * Анализирует фискальное состояние и в случае изменения 
     * передает информацию серверу.
     */
    @Override
    public final void run() {

        // While a fiscal controller is registered nothing is reported here, and lastInfo keeps its
        // old value.
        if (AppServices.getFiscalController() != null) {
            return;
        }

        FiscalInfo info = new FiscalInfo();
        if (printerQueue instanceof FiscalPrinterQueue) {
            FiscalPrinterQueue queue = (FiscalPrinterQueue) printerQueue;
            info.setType(FiscalType.FISCAL_SERVER);
            try {
                // Any pending item counts as ERROR. A failure while counting is also ERROR rather
                // than an exception.
                info.setState(queue.getPendingCount() == 0
                        ? FiscalState.OK : FiscalState.ERROR);
            } catch (Exception ex) {
                info.setState(FiscalState.ERROR);
            }
            // This call is outside the try, so an exception here ends the run without reporting.
            info.setQueue(queue.getPendingPayments().size());

        } else if (printerQueue.getPrinterType() == PrinterType.KkmOnline
                || printerQueue.getPrinterType() == PrinterType.Kkm) {
            info.setType(printerQueue.getPrinterType() == PrinterType.KkmOnline
                    ? FiscalType.ONLINE : FiscalType.OFFLINE);
            // With no last result yet, the state is ERROR. A ready printer whose paper is near
            // its end is a WARNING.
            if (printerQueue.getLastResult() != null && printerQueue.getLastResult().isReady()
                    && !printerQueue.getLastResult().isPaperNearEnd()) {
                info.setState(FiscalState.OK);
            } else if (printerQueue.getLastResult() != null && printerQueue.getLastResult().isReady()) {
                info.setState(FiscalState.WARNING);
            } else {
                info.setState(FiscalState.ERROR);
            }

        } else {
            // Having no fiscal device is reported as a normal, OK state.
            info.setType(FiscalType.MISSING);
            info.setState(FiscalState.OK);
        }

        // The first run always sends, because lastInfo is null. After that it sends only when
        // FiscalInfo.equals reports a change. The local device state is written before the server
        // enqueue.
        if (!Objects.equals(lastInfo, info)) {
            DeviceStateWriter.setFiscalInfo(info);
            lastInfo = info;
            server.enqueueFiscalInfo(lastInfo);
        }
    }

}
