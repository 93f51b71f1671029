/*
 * Extends the Shtrih fiscal driver so that printXReport writes 0 to table field 1,1,36, takes a
 * day report to memory and writes 1 back on every exit. disconnect also writes 1 to that field.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;

import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.proto.shtihm.ResultMessages;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class ShtrihSecondTapePrinter extends ShtrihKkmDriver {
  public ShtrihSecondTapePrinter(SerialPort port, KkmOptions options, KkmStatusQuery control) {
    super(port, options, control);
  }

  @Override
  public final void disconnect()
      throws IOException {
    super.disconnect();
    this.log.info("\u041c\u043e\u0434\u0438\u0444\u0438\u0446\u0438\u044e \u0437\u0430\u043f\u0438\u0441\u044c \u0442\u0430\u0431\u043b\u0438\u0446\u044b 1,1,36->1");
    // Written after the parent disconnect; its result code is only logged, never thrown.
    ResultMessages.logResult(protocol.writeTableField(1, 1, 36, new byte[] { 1 }));
  }

  @Override
  public final ReportResult printXReport()
    throws IOException
  {
    this.log.info("Печатают чек на вторую ленту");
    this.log.info("Модифицию запись таблицы 1,1,36->0");
    try {
      // A nonzero result from this write stops the method before any report request.
      int res = protocol.writeTableField(1, 1, 36, new byte[] { 0 });
      
      ResultMessages.logResult(res);
      // Returns that code with the error flag set; the finally block still writes 1 back to the
      // field.
      if (res != 0) return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
      
      this.log.info("Снимаю z-отчет");
      int resZ = protocol.printDayReportToMemory();
      ResultMessages.logResult(resZ);
      // Blocks the caller for 60 seconds after the report request, then returns its result, with
      // the flag true for any nonzero code.
      ThreadUtil.sleep(60000L);
      return new ReportResult(resZ, resZ != 0, ResultMessages.getMessage(resZ));
    } finally {
      // table field 1,1,36 is always set back to 1
      this.log.info("Модифицию запись таблицы 1,1,36->1");
      ResultMessages.logResult(protocol.writeTableField(1, 1, 36, new byte[] { 1 }));
    }
  }
}
