/*
 * Prints operations, custom data and money collections through a javax.print service.
 * RenderManager first turns each item into text pages. Each non-blank page is then sent as its own
 * PrinterJob, drawn by the IppPrintable given to the constructor. getService finds the service by
 * name or falls back to the default one, once per instance, and records the model, print width and
 * status. An optional attribute listener keeps status and queueSize current from printer events.
 * open and close only toggle a flag and do not gate printing.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class IppPrinter implements Printer {

  private final String name;
  private final Logger log;
  private final DeviceInfo info;
  private final IppPrintable printable;
  private final boolean addListener;
  private final IppPrinterOptions options;
  /**
   * Print width in mm, set when the service is first found: taken from the printer's printable
   * area or 55 as a fallback.
   */
  private int width;
  private javax.print.PrintService service;
  /**
   * Replaced as a whole by the attribute listener rather than changed in place.
   */
  private PrinterStatus status;
  private boolean open;
  /**
   * Changed only by the attribute listener, so it stays 0 when addListener is false.
   */
  private int queueSize;

  public IppPrinter(String name, boolean addListener, IppPrinterOptions options, IppPrintable printable) {
    this.name = name;
    this.addListener = addListener;
    this.options = options;
    // With no printable given, pages are drawn as HTML by DefaultIppPrintable.
    if (printable == null)
      this.printable = new DefaultIppPrintable();
    else
      this.printable = printable;
    info = new DeviceInfo(DeviceType.IppPrinter);
    status = new PrinterStatus();
    log = Logger.getLogger("print");
    log.setAdditivity(false);
    log.info("Генератор чека: " + printable);
  }

  @Override
  public void print(Operation operation, RenderData data) {
    log.info("Получена операция: " + operation);
    try {
      String res[] = RenderManager.renderingOperation(DeviceType.IppPrinter, operation, data);
      log.info("Полученный текст: " + Arrays.asList(res));
      if (res != null && res.length > 0) {
        // Every page after the first waits 5 seconds. The flag is cleared after the first element
        // even when that element is blank, so for pages ["", "A"] page A is still delayed.
        boolean first = true;
        for (String res1 : res) {
          if (res1 != null && !res1.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(res1);
          }
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public void print(CustomData customData, RenderData renderData) throws IOException {
    // Rendering sits outside the try, so rendering errors reach the caller while printing errors
    // are only logged.
    String res[] = RenderManager.renderingCustomData(DeviceType.IppPrinter, customData, renderData);
    try {
      log.info("Полученный текст: " + Arrays.asList(res));
      if (res != null && res.length > 0) {
        boolean first = true;
        for (String res1 : res) {
          if (res1 != null && !res1.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(res1);
          }
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public void print(MoneyCollection moneyCollection, RenderData renderData) {
    log.info("Получена инкассация: " + moneyCollection);
    try {
      String res[] = RenderManager.renderingMoneyCollection(DeviceType.IppPrinter, moneyCollection, renderData);
      log.info("Полученный текст: " + Arrays.asList(res));
      if (res != null && res.length > 0) {
        boolean first = true;
        for (String res1 : res) {
          if (res1 != null && !res1.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(res1);
          }
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public PrinterStatus getStatus() {
    return status;
  }

  @Override
  public short nextCheckNumber() {
    // The number is random in 0..32766, so it is not sequential and may repeat.
    Random rnd = new Random();
    return (short) rnd.nextInt(Short.MAX_VALUE);
  }

  private void print(String text) {
    // When the listener reports two or more queued jobs, pages are dropped rather than queued.
    if (queueSize >= 2) {
      log.info("Слишком много накопленных чеков в очереди. Не посылаю на печать");
      return;
    }
    try {
      // Resolves the service lazily, so printing works even if init was never called.
      getService();
      if (service == null) {
        log.error("Can't get print service");
        return;
      }
      log.info("Начинаю печать");
      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setJobName("new job");
      pj.setCopies(1);
      log.info("Задание печати создано");
      pj.setPrintService(service);
      log.info("Сервис печати установлен");
      PageFormat pageFormat = pj.defaultPage();
      Paper paper = pageFormat.getPaper();
      // Width is in millimetres. With the fallback of 55 this gives about 156 points; the height
      // is a fixed 3000 points.
      paper.setSize(width * 72 / 25.4, 3000);
      // Leaves a 1-point margin at the left and top and 10 points at the bottom.
      paper.setImageableArea(1, 1, paper.getWidth() - 1, paper.getHeight() - 10);
      log.info("Установлен размер печати в 1/72 частях дюйма: w=" + paper.getWidth() + ", h=" + paper.getHeight());
      pageFormat.setPaper(paper);
      log.info("Формат определен");
      // The printable must be loaded with the text before the job calls back into it.
      printable.init(options, width, text);
      pj.setPrintable(printable, pageFormat);
      pj.print();
      log.info("Задание помещено в очередь");
    } catch (Exception ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public void open() {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void init() throws IOException {
    log.info("Инициализирую принтер");
    getService();
  }

  /**
   * Does nothing once a service has been found, so the width, model and listener are set only
   * once. If no service is found, the status is marked offline with an error and the lookup is
   * retried on the next call.
   */
  public void getService() {
    if (service == null) {
      if (name != null && !name.isEmpty()) {
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
        log.info("Printer list:");
        for (PrintService ps : pss) {
          log.info(ps.getName());
          // Exact name match. If several services share the name, the last one in the list wins.
          if (name.equals(ps.getName())) {
            log.info("found!");
            service = ps;
          }
        }
      }
      if (service == null) {
        log.info("Printer not found, try to get the default printer");
        service = PrintServiceLookup.lookupDefaultPrintService();
      }
      if (service != null) {
        log.info(service);
        info.setModel(service.getName());
        status.setOnline(true);
        status.setError(false);
        if (addListener) {
          log.info("Подключен наблюдатель статуса");
          service.addPrintServiceAttributeListener(new IppServiceAttributeListener());
        } else {
          log.info("Наблюдатель статуса не требуется");
        }
        MediaPrintableArea printableArea =
              (MediaPrintableArea) service.getDefaultAttributeValue(MediaPrintableArea.class);
        if (printableArea != null) {
          // The printable-area width is truncated to whole millimetres.
          width = (int) printableArea.getWidth(MediaPrintableArea.MM);
          log.info("Получена ширина печати: " + width);
        } else {
          width = 55;
          log.info("Установлена ширина печати: " + width);
        }
        PrinterResolution resolution = (PrinterResolution) service.getDefaultAttributeValue(PrinterResolution.class);
        log.debug("res=" + resolution);
      } else {
        log.info("printer not found");
        status.setOnline(false);
        status.setError(true);
      }
    }
  }

  @Override
  public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
    // Group operations are printed the same way as a single operation.
    print(operation, renderData);
  }

  @Override
  public PrinterType getType() {
    return PrinterType.IppPrinter;
  }

  /**
   * Rebuilds the status from printer events. A printer that stops accepting jobs, or a job queue
   * of two or more, puts the status into error. A queue count below two clears the error. For
   * example, a count of 2 sets error and makes print(String) skip new pages, and a later count of
   * 1 clears both.
   */
  private class IppServiceAttributeListener implements PrintServiceAttributeListener {

    @Override
    public void attributeUpdate(PrintServiceAttributeEvent psae) {
      log.debug("Изменился статус принтера: " + psae);
      Attribute[] attrs = psae.getAttributes().toArray();
      for (Attribute attr : attrs) {
        log.debug("Именился атрибут: " + attr.getCategory().getCanonicalName());
        // The category check matches the attribute type, after which the cast to it holds.
        if (attr.getCategory().isAssignableFrom(PrinterIsAcceptingJobs.class)) {
          PrinterStatus s = new PrinterStatus();
          PrinterIsAcceptingJobs piaj = (PrinterIsAcceptingJobs) attr;
          if (piaj.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)) {
            s.setError(true);
          }
          log.debug("Получен новый статус: " + s);
          status = s;
        } else if (attr.getCategory().isAssignableFrom(QueuedJobCount.class)) {
          QueuedJobCount cnt = (QueuedJobCount) attr;
          if (cnt.getValue() != queueSize) {
            queueSize = cnt.getValue();
            log.info("Количество документов в очереди: " + cnt.getValue());
          }
          if (cnt.getValue() >= 2) {
            log.info("Слишком много накопленных чеков - ставлю принтер в ошибку");
            PrinterStatus s = new PrinterStatus();
            s.setError(true);
            status = s;
          } else {
            PrinterStatus s = new PrinterStatus();
            s.setError(false);
            status = s;
          }
        }
      }
    }

  }

  @Override
  public DeviceInfo getInfo() {
    return info;
  }

}
