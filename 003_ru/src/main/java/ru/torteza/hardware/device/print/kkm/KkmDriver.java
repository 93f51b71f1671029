/*
 * Contract for a cash-register driver: on top of Printer2 printing, it opens and closes shifts,
 * cancels a check and prints X and date-range reports, each returning a ReportResult. It also
 * exposes device reset, shift state and a readiness wait.
 */
package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;
import java.util.Date;

import ru.torteza.hardware.device.print.Printer2;

public interface KkmDriver extends Printer2 {
    ReportResult openShift() throws IOException;

    ReportResult closeShift() throws IOException;

    ReportResult cancelCheck() throws IOException;
    
    ReportResult printXReport() throws IOException;

    ReportResult requestReportByDate(Date start, Date finish, boolean z, String pass) throws IOException;

    void addListener(KkmListener kkmListener);

	void resetDevice() throws IOException;

	boolean isShiftOpen() throws IOException;

	/**
	 * Declares InterruptedException, so implementations may block the calling thread while
	 * waiting.
	 */
	void waitForReady() throws IOException, InterruptedException;
}
