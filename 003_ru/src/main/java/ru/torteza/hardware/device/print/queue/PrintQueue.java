package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.PrintRequest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Contract for a printer-backed queue that can also run as a Runnable. The enqueue methods return
 * nothing, while the execute methods return a ReportResult and may throw any Exception. Callers
 * that need an outcome therefore use the execute forms or a KkmListener carried in a
 * ReportRequest. Listeners for device information and status are registered through setters.
 */
public interface PrintQueue extends Runnable {

    /**
     * PrintQueueFactory calls this right after construction, before returning the queue.
     */
    void setPrinter(Printer2 printer2);

    void enqueue(Operation operation);

    void enqueueGroup(GroupOperation groupOperation);

    void enqueueMoneyCollection(MoneyCollection moneyCollection);

    void enqueueCustomData(CustomData customData);

    void enqueueReport(ReportRequest reportRequest);

    void enqueueKkm(PrintRequest printRequest);

    ReportResult executeKkm(PrintRequest printRequest) throws Exception;

    ReportResult executeReport(ReportRequest reportRequest) throws Exception;

    void enqueueKkmOperation(ReportByDate byDate);

    ReportResult executeKkmOperation(ReportByDate byDate) throws Exception;

    short getStatusCode();

    PrinterType getPrinterType();

    /**
     * задание листенера на получение информации об устройствах
     */
    void setDeviceInfoListener(DeviceInfoListener2 deviceInfoListener);

    /**
     * задание листенера на получение статуса
     */
    void setStatusListener(StatusListener statusListener);

    /**
     * Declares Exception, unlike getStatusCode and getLastResult.
     */
    int getPendingCount() throws Exception;

    PrinterStatus getLastResult();
}
