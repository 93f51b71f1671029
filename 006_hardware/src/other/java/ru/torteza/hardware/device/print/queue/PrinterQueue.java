/*
 * Contract for a runnable print queue that serves one Printer. It accepts receipts, group
 * operations, cash collections, custom documents and fiscal report requests. Report requests come
 * in two forms: void methods such as report, and reportAndWait variants that return a ReportResult
 * or throw. Status reaches callers through registered info listeners and status observers and
 * through getLastStatus. PrinterQueueFactory calls setPrinter right after construction.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public interface PrinterQueue extends Runnable {
  void setPrinter(Printer printer);
  
  void print(Operation operation);
  void printGroup(GroupOperation operation);
  void print(MoneyCollection collection);
  void printCustomDocument(CustomData data);
    
  /**
   * The request may carry a ReportResultListener for its result.
   */
  void report(ReportRequest request);
  void printLastZreports(LastReportsReqest request);
  ReportResult reportAndWait(LastReportsReqest req) throws Exception;
  ReportResult reportAndWait(ReportRequest request) throws Exception;
  
  void report(ReportByDate reportByDate);
  ReportResult reportAndWait(ReportByDate reportByDate) throws Exception;
  short getCheckNumber();
  PrinterType getPrinterType();
  void addInfoListener(PrinterInfoListener receiver);
  void addObserver(PrinterStatusObserver observer);
  int getFiscalServerStatus() throws Exception;
  PrinterStatus getLastStatus();
} // interface PrinterQueue
