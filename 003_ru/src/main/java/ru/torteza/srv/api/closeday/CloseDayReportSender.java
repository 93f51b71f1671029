/*
 * Contract for sending an array of CloseDayReport records; connector problems surface as
 * ConnectorException.
 */
package ru.torteza.srv.api.closeday;

import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.connector.ConnectorException;

public interface CloseDayReportSender {

	boolean sendCloseDayReports(CloseDayReport[] report) throws ConnectorException;
	
}
