/*
 * Single-method contract taking a ZReportInfo array, returning a boolean and throwing
 * ConnectorException.
 */
package ru.torteza.srv.api.zreport;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ZReportInfo;

public interface ZReportInfoSender {
    boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException;
}
