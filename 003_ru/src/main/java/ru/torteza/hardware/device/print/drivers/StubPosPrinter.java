/*
 * Implements the POS printer calls without writing to a port in this class. Operations, money
 * collections and custom data are rendered through RenderManager, and the resulting text is
 * written to the "print" logger. connect sets a flag, cancel clears it, and isOnline reports it.
 * disconnect fills and logs fixed vendor and model details. getStatusCode is random, and
 * getRenderer returns a fresh PrinterStatus on every call.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.connection.PrinterDevice;
import ru.torteza.hardware.device.print.pos.PosPrinterDevice;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public final class StubPosPrinter
    extends PosPrinterDevice {

  /**
   * Source of the values returned by getStatusCode.
   */
  private final Random random;
  private final Logger logger;
  /**
   * A single DeviceInfo instance: disconnect fills it in and getDeviceInfo returns that same
   * object.
   */
  private final DeviceInfo deviceInfo = new DeviceInfo(DeviceType.PosPrinterStub);
  /**
   * Starts false; connect sets it, cancel clears it, and isOnline returns it.
   */
  private boolean opened;

  public StubPosPrinter(PrinterDevice api, PrintOptions options) {
    super(api, options);
    random = new Random();
    logger = Logger.getLogger("print");
  }

  @Override
  public final void printOperation(final Operation operation, RenderData data)
      throws IOException {
    String[] res;
    // Operations are rendered as GenericPosPrinter. A null result logs "no image", while an empty
    // array logs nothing.
    if ((res = RenderManager.renderingOperation(DeviceType.GenericPosPrinter, operation, data)) != null) {
      for (String image : res) {
        logger.info(image);
      }
    } else {
      logger.info("no image");
    }
  }

  @Override
  public final void printMoney(MoneyCollection moneyCollection, RenderData renderData)
      throws IOException {
    String[] image;
    // Rendered as GenericPosPrinter; a null or empty result logs nothing at all.
    if ((image = RenderManager.renderingMoneyCollection(DeviceType.GenericPosPrinter, moneyCollection, renderData)) != null && image.length > 0) {
      logger.info("Всего чеков " + image.length);
      for (int i = 0; i < image.length; i++) {
        if (i != 0) {
          // Pauses 3000 ms before every receipt except the first, so three receipts add six
          // seconds.
          ThreadUtil.sleep(3000l);
        }
        String str;
        // Null or whitespace-only receipts are not logged, but the pause before them still
        // happens.
        if ((str = image[i]) != null && !str.trim().isEmpty()) {
          logger.info(str);
        }
      }
    }
  }

  @Override
  public final PrinterStatus getRenderer() throws IOException {
    return new PrinterStatus();
  }


  @Override
  public final short getStatusCode() {
    // nextInt(16000) yields 0 to 15999, which always fits in a short without wrapping.
    return (short)random.nextInt(16000);
  }

  @Override
  public final void connect() throws IOException {
    opened = true;
  }

  @Override
  public final void disconnect() throws IOException {
    // Every call rewrites the device info with the same fixed values and logs them again.
    logger.info("PosPrinterStub is init");
    deviceInfo.setVendor("TorteZa");
    deviceInfo.setModel("PosPrinterStub");
    deviceInfo.setFirmware("");

    logger.info("Hardware info:");
    logger.info("    Vendor: " + deviceInfo.getVendor());
    logger.info("    Model: " + deviceInfo.getModel());
    logger.info("    Firmware: " + deviceInfo.getFirmware());
  }

  @Override
  public final void cancel() {
    opened = false;
  }

  @Override
  public final boolean isOnline() {
    return opened;
  }

  @Override
  public final DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  @Override
  public final void printGroup(final GroupOperation groupOperation, RenderData renderData)
      throws IOException {
    // Groups go through the single-operation path, so they are also rendered as GenericPosPrinter.
    printOperation(groupOperation, renderData);
  }

  @Override
  public final void printCustom(final CustomData customData, RenderData renderData)
      throws IOException {
    String[] res;
    // Unlike the other paths, custom data is rendered as PosPrinterStub. Every entry is logged
    // with its index, including null or blank ones, with the 3000 ms pause between entries.
    if ((res = RenderManager.renderingCustomData(DeviceType.PosPrinterStub, customData, renderData)) != null && res.length > 0) {
      logger.info("Всего чеков");

      for (int i = 0; i < res.length; i++) {
        if (i != 0) {
          ThreadUtil.sleep(3000l);
        }
        String str = res[i];
        logger.info("data " + i + ": " + str);
      }
    }
  }

  @Override
  public final PrinterType getPrinterType() {
    return PrinterType.PosPrinter;
  }
}
