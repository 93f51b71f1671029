package ru.torteza.hdw.dev.printer.kkm;

import java.io.IOException;

import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hdw.dev.printer.ManagedPrinter;
import ru.torteza.hdw.dev.printer.Operation2;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.ReportResult;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;

/**
 * A fiscal register of the kiosk's printing (hardware.device.print.kkm) behind the print queue
 * (PrintQueueThread): the queue opens, polls and closes it, and its jobs reach the register's day
 * reports through getPrinter. Receipts and text go through the kiosk's own print queue, not this
 * one. The point's shift rules decide whether a shift is opened after a close and whether one that
 * has run out (24 hours since a close here opened it) is closed on the queue's poll.
 */
public final class KkmPrinterChannel implements ManagedPrinter, OperationPrinter {

    private static final long SHIFT_MS = 24 * 60 * 60 * 1000L;

    private final KkmDriver kkm;
    private final ShiftSettings shift;
    private long shiftOpened;

    public KkmPrinterChannel(KkmDriver kkm, ShiftSettings shift) {
        if (kkm == null) throw new NullPointerException("KkmDriver is null");
        if (shift == null) throw new NullPointerException("ShiftSettings is null");
        this.kkm = kkm;
        this.shift = shift;
    }

    @Override
    public OperationPrinter getPrinter() {
        return this;
    }

    @Override
    public short getDeviceType() {
        return 2;
    }

    @Override
    public void printText(String text) throws PrintException {
        throw new PrintException("Text is not printed on the fiscal register " + kkm.getDeviceInfo().getDeviceType());
    }

    @Override
    public void print(Operation2 source) throws PrintException {
        throw new PrintException("Operations are not printed on the fiscal register " + kkm.getDeviceInfo().getDeviceType());
    }

    /**
     * As the kiosk's print queue does it: connect opens the port, disconnect reads the register.
     */
    @Override
    public void open() throws IOException {
        if (!kkm.isOnline()) {
            kkm.connect();
            kkm.disconnect();
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        ru.torteza.hardware.device.DeviceInfo source = kkm.getDeviceInfo();
        DeviceInfo info = new DeviceInfo(source.getDeviceClass(), source.getDeviceType());
        info.setVendor(source.getVendor());
        info.setModel(source.getModel());
        info.setSerial(source.getSerial());
        info.setPort(source.getPort());
        info.setFirmware(source.getFirmware());
        return info;
    }

    @Override
    public void close() {
        kkm.cancel();
    }

    @Override
    public DeviceState getState() throws IOException {
        if (shiftOpened != 0 && System.currentTimeMillis() - shiftOpened >= SHIFT_MS && shift.isCloseShiftOnExpire()) {
            makeDayReport(false);
        }
        PrinterStatus status = kkm.getRenderer();
        int state;
        if (!status.isOnline()) state = DeviceState.STATE_IO_ERROR;
        else if (status.isPaperEnd()) state = DeviceState.STATE_EMPTY;
        else if (status.isError()) state = DeviceState.STATE_COMMON_ERROR;
        else state = DeviceState.STATE_OK;
        return new KkmStatus(state, DeviceState.FLAG_OK);
    }

    @Override
    public ReportResult getStatus() throws IOException {
        PrinterStatus status = kkm.getRenderer();
        return new ReportResult(status.isReady() ? 0 : -1, !status.isReady(), String.valueOf(status));
    }

    /**
     * The Z report: the shift is closed. The register's closeShift prints it and opens the next
     * shift, its printXReport closes the shift into its memory and leaves it closed. A close asked
     * for (reset) opens the next shift; the scheduled close or one on expiry does so as the point
     * says.
     */
    @Override
    public ReportResult makeDayReport(boolean reset) {
        boolean open = reset || shift.isOpenShiftAfterClose();
        try {
            ru.torteza.hardware.device.print.kkm.ReportResult result = open ? kkm.closeShift() : kkm.printXReport();
            if (result != null && !result.isError()) shiftOpened = open ? System.currentTimeMillis() : 0;
            return toResult(result);
        } catch (IOException e) {
            return new ReportResult(-1, true, String.valueOf(e));
        }
    }

    /**
     * The register's openShift prints the X report.
     */
    @Override
    public ReportResult makeDayReportWithoutReset() {
        try {
            return toResult(kkm.openShift());
        } catch (IOException e) {
            return new ReportResult(-1, true, String.valueOf(e));
        }
    }

    private static ReportResult toResult(ru.torteza.hardware.device.print.kkm.ReportResult result) {
        if (result == null) return new ReportResult(-1, true, "No result");
        return new ReportResult(result.getResult(), result.isError(), result.getMessage());
    }
}
