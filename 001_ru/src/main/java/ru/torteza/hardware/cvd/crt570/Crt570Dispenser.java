/*
 * Drives a card dispenser from a single worker loop. Each pass reopens the connection if needed,
 * takes at most one queued dispense operation, tops up a card at the grab position, and reports
 * any state change to the base driver. An operation moves the card to the gate, may check its
 * barcode, moves it away, then waits for the user or applies the timeout action. Any IOException
 * closes the port and clears lastState, so the next pass reopens and resets the device.
 */
package ru.torteza.hardware.cvd.crt570;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hardware.cvd.impl.BaseDriver;
import ru.torteza.hdw.time.WaitHandle;
import ru.torteza.hdw.time.WaitHandleFactory;
import ru.torteza.hdw.dev.cvd.BarcodeReader;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
import ru.torteza.hdw.dev.cvd.DispenseOperation;
import ru.torteza.hdw.dev.cvd.Dispensing;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.io.serial.SerialPort;

public class Crt570Dispenser extends BaseDriver {

  private final Crt570Api                      api;
  private final BarcodeReader barcodeReader;
  /**
   * Null means the connection must be reopened; it also makes the next status read count as a
   * change.
   */
  private       Crt570Status                   lastState = null;
  /**
   * Together with lastResetTime, limits how often failed card preparation is retried.
   */
  private       int                            resetCount;
  private       long                           lastResetTime;

  public Crt570Dispenser(final SerialPort port, final DispenserConfiguration configuration) {
    super(configuration);
    // getAddress is overridable and runs here before any subclass field is set.
    api = new Crt570Api(port, getAddress());
    // A barcode listener is created only when a scanner is configured; otherwise it stays null and
    // processOperation checks for that.
    if (configuration.getBarcodeScanner() != null) {
      barcodeReader = new BarcodeReader();
      configuration.getBarcodeScanner().addListener(barcodeReader);
    } else {
      barcodeReader = null;
    }
  }

  @Override
  public CvdDescriptor getDescriptor() {
    return Factory.DESCRIPTOR;
  }

  @Override
  public void dispenseLoop() throws InterruptedException {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        if (lastState == null) {
          openConnection();
        }

        pollOperation();

        prepareCard();

        pollState();

        onSuccess();

      } catch (IOException ioe) {
        logger.error("IO Error", ioe);
        api.close();
        lastState = null;
        // Clearing lastState makes the next pass call openConnection again.
        handleErrorWithDelay(ioe);
      }

    }
  }

  /**
   * Does nothing unless the status differs from the last one. The code is -3 at take with out
   * position 0, else -5 at take without a card, else 1 with no card, else 0. The flag is 1 when a
   * card is held, unless the code is -3; for example, a held card with none of the other
   * conditions gives code 0 and flag 1.
   */
  private void pollState() throws IOException {
    Crt570Status state = api.readStatus();
    if (!state.equals(lastState)) {
      logger.info("Current state: {}", state);

      // state codes reported to the base driver
      int code = 0;
      if (state.isAtTake() && (state.getOutPosition() == 0)) {
        code = -3;
      } else if (state.isAtTakeWithoutCard()) {
        code = -5;
      } else if (!state.isCardPresent()) {
        code = 1;
      }

      setStateWithFlags(code, code != -3 && state.isCardHeld() ? 1 : 0);

      // When the status moves from at take to at take with a card, the query command is sent; it
      // is logged as a reset.
      if (lastState!=null && lastState.isAtTake() && state.isAtTakeWithCard()) {
        logger.info("Reset device");
        api.readResponse();
      }
      lastState = state;
    }
  }

  /**
   * Sends the query command, then prohibits card insertion; both are called when the connection
   * opens and before retried preparations.
   */
  private void resetDevice() throws IOException {
    logger.info("Reset device: {}", Crt570Api.describeResponse(api.readResponse()));
    logger.info("Prohibit insert action: {}", Crt570Api.describeResponse(api.setInsertAction(InsertAction.Prohibit)));
  }

  private void openConnection() throws IOException {
    logger.info("Open connection");

    api.open();

    resetDevice();

    DeviceId id = getDeviceId();

    // The box specifications are read from the dispenser itself (getBoxSpecifications).
    DeviceInfo info = new DeviceInfo(id.getDeviceClass(), id.getType(), id.getNumber());
    info.setPort(config.getPort());
    info.setDriver("3.0.0");
    updateInfo(info);
  }

  /**
   * Waits up to 250 ms for an operation. Any exception marks it Failure, an interrupt is restored
   * so the loop ends, and each handled operation adds a 1 s pause.
   */
  private void pollOperation() throws InterruptedException {
    DispenseOperation operation = operations.poll(250, TimeUnit.MILLISECONDS);
    if (operation != null) {
      try {
        processOperation(operation);
      } catch (Exception e) {
        logger.error("Notify failure", e);
        operation.onState(DispenseOperation.State.Failure);
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      }
      Thread.sleep(1000);
    }
  }

  /**
   * Tries to grab a card only when it is neither at take nor has flag 4. Failures are counted and
   * spaced at least 20 s apart, with a device reset before each retry. After 5 failures it stops
   * until the state reaches take or flag 4, which clears the counter.
   */
  private void prepareCard() throws IOException, InterruptedException {
    Crt570Status state = api.readState();
    if (!state.isAtTake() && !state.hasFlag(4)) {
      if ((resetCount < 5) && (System.currentTimeMillis() - lastResetTime > 20000)) {
        if (resetCount > 0) {
          resetDevice();
        }
        logger.info("Prepare card");
        boolean result = api.dispenseAndWait(DispensePosition.Grab);
        logger.info("Prepared: {}", result);
        if (!result) {
          resetCount++;
          lastResetTime = System.currentTimeMillis();
        }
      }
    } else {
      resetCount = 0;
      lastResetTime = 0;
    }
  }

  /**
   * Clears any old barcode, moves the card to the gate centre and notifies preparation. It then
   * checks the barcode if a pattern is configured, and issues the card. If the card is not taken
   * in time, it either captures the card or releases it.
   */
  private void processOperation(final DispenseOperation operation) throws IOException, InterruptedException {
    logger.info("--------------------------------------------------------------------------------------------------");
    logger.info("Process dispense operation");

    final Dispensing dispensing = config.getDispensing();

    if (barcodeReader != null) {
      barcodeReader.clear();
    }
    api.dispenseAndWait(DispensePosition.GateCenter);

    notifyCardPrepare(
      prepareCard(operation, 0, 2)
    );

    if (config.getValidateRegex() != null) {
      logger.info("Needs to check barcode");
      if (config.getBarcodeScanner() == null || !config.getBarcodeScanner().isOk()) {
        logger.error("Barcode scanner is not exist or is not operable");
        logger.error("State - failure, finish");
        operation.onState(DispenseOperation.State.Failure);
        return;
      } else {
        // Up to three 500 ms waits, moving the card to GateEnd2 and then GateEnd between them so
        // the scanner can read it.
        String barcode = barcodeReader.awaitBarcode(500);
        if (barcode == null) {
          api.dispenseAndWait(DispensePosition.GateEnd2);
          barcode = barcodeReader.awaitBarcode(500);
          if (barcode == null) {
            api.dispenseAndWait(DispensePosition.GateEnd);
            barcode = barcodeReader.awaitBarcode(500);
          }
        }
        logger.info("Barcode: {}", barcode);
        // String.matches requires the whole barcode to match the pattern.
        if (barcode == null || !barcode.matches(config.getValidateRegex())) {
          logger.error("Barcode is not exists or not matches '{}'", config.getValidateRegex());
          logger.error("State - failure, finish");
          captureCard(operation, DispenseOperation.State.Failure);
          return;
        } else {
          operation.onBarcode(barcode);
        }
      }
    }

    if (api.dispenseAndWait(DispensePosition.Away)) {
      operation.onState(DispenseOperation.State.CardIssued);
      final int timeout = dispensing.getUserExtractDurationSec();
      logger.info("    Card issued, wait for taken, sec={}", timeout);
      final WaitHandle handle = WaitHandleFactory.start();
      // Polls every 250 ms for the configured number of seconds; a missing card counts as taken.
      while (!handle.isElapsed(timeout, TimeUnit.SECONDS)) {
        if (!api.readState().isCardPresent()) {
          logger.info("Card is taken, success");
          operation.onState(DispenseOperation.State.CardTaken);
          notifyCardDispense(prepareCard(operation, 2, null));
          return;
        } else {
          Thread.sleep(250);
        }

      }

      final Dispensing.TimeoutAction action = dispensing.getTimeoutAction();
      logger.info("Timeout action: {}", action);
      if (action == Dispensing.TimeoutAction.Capture) {
        captureCard(operation, DispenseOperation.State.CardCapture);
        Thread.sleep(100);
      } else {
        // Release pushes the card away again and reports CardTaken without checking that the card
        // has gone.
        logger.info("Release");
        operation.onState(DispenseOperation.State.CardTaken);
        api.dispense(DispensePosition.Away);
        notifyCardDispense(prepareCard(operation, 2, null));
        Thread.sleep(100);
      }
    } else {
      notifyProblem("Can't issue card");
      operation.onState(DispenseOperation.State.Failure);
      captureCard(operation, DispenseOperation.State.Failure);
    }

    logger.info("Process complete!");
    logger.info("----------------------------------------------------");
  }

  /**
   * Hook for the transport address; the crt530 subclass returns null.
   */
  protected Integer getAddress() {
    return 0;
  }

  /**
   * Reports the given state before the capture command is sent, then notifies the capture.
   */
  private void captureCard(DispenseOperation operation, DispenseOperation.State state) throws IOException, InterruptedException {
    logger.error("Capture card");
    operation.onState(state);
    logger.info("Try to capture card");
    logger.info("Capture result: {}", api.captureCard());
    notifyCardCapture(prepareCard(operation, 2, 1));
  }

}
