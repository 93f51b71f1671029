/*
 * Builds print queues over a proxy KkmDriver that answers the device info and printer type and
 * records the name of every other method called. A fiscal register's queue must turn each report
 * request into one driver call, while a plain receipt printer's queue must refuse the request and
 * call nothing.
 */
package ru.torteza.hardware.device.print.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;

/**
 * The kiosk's report requests go through the print queue to the fiscal register's commands; a
 * plain receipt printer has none.
 */
class BasePrinterQueueTest {

    private static PrintQueue queueFor(DeviceType type, PrinterType printerType, List<String> calls) {
        // The handler answers getDeviceInfo and getPrinterType from the arguments; any other call
        // is appended to calls and returns a ReportResult whose number is the count of calls so
        // far and whose message is the method's name.
        KkmDriver kkm = (KkmDriver) Proxy.newProxyInstance(KkmDriver.class.getClassLoader(), new Class<?>[] {KkmDriver.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDeviceInfo": return new DeviceInfo(type);
                        case "getPrinterType": return printerType;
                        default:
                            calls.add(method.getName());
                            return new ReportResult(calls.size(), false, method.getName());
                    }
                });
        return PrintQueueFactory.create(kkm, null);
    }

    @Test
    void eachReportReachesItsRegisterCommand() throws Exception {
        List<String> calls = new ArrayList<>();
        PrintQueue queue = queueFor(DeviceType.AtolKkm, PrinterType.Kkm, calls);
        // The message is the name of the proxy method reached, so FormReportZ must land on
        // closeShift.
        assertEquals("closeShift", queue.executeReport(new ReportRequest(KkmOperation.FormReportZ)).getMessage());
        queue.executeReport(new ReportRequest(KkmOperation.FormReportX));
        queue.executeReport(new ReportRequest(KkmOperation.CloseReportZToMem));
        queue.executeReport(new ReportRequest(KkmOperation.FormReportZMem));
        // Each request reaches exactly one driver method, in the order the requests were made.
        assertEquals(List.of("closeShift", "openShift", "printXReport", "cancelCheck"), calls);
    }

    @Test
    void aReceiptPrinterHasNoReports() {
        List<String> calls = new ArrayList<>();
        PrintQueue queue = queueFor(DeviceType.GenericPosPrinter, PrinterType.PosPrinter, calls);
        // The refusal is an exception with the message "Not supported", and the empty call list
        // shows the driver was never asked.
        Exception ex = assertThrows(Exception.class, () -> queue.executeReport(new ReportRequest(KkmOperation.FormReportZ)));
        assertEquals("Not supported", ex.getMessage());
        assertEquals(List.of(), calls);
    }
}
