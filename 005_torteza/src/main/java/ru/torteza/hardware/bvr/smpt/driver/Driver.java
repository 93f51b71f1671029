/*
 * Drives a bill validator over the eSSP protocol and also serves as its payout module. A
 * background loop (_run) initialises the device when no setup is held, pushes the enabled flag,
 * polls, and passes each poll reply to a StateHandler. That handler's LocalStateListener turns
 * device events into storage, state-code and safe-state notifications. Channel numbers are mapped
 * to denominations through maps built in init, and note routing between payout store and cash box
 * is decided in processRoutes and updated as notes are stored. Payout and clear requests from
 * other threads send a command and record a listener, and the result arrives later through poll
 * callbacks that compare level snapshots.
 */
package ru.torteza.hardware.bvr.smpt.driver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cpd.ClearListener;
import ru.torteza.hdw.dev.cashacc.PayoutModule;
import ru.torteza.hdw.dev.cashacc.PayoutModuleManager;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.OperationListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.proto.essp.Banknote;
import ru.torteza.hdw.proto.essp.IncompleteSum;
import ru.torteza.hdw.proto.essp.SSPApi;
import ru.torteza.hdw.proto.essp.SSPException;
import ru.torteza.hdw.proto.essp.StateAdapter;
import ru.torteza.hdw.proto.essp.StateHandler;
import ru.torteza.hdw.proto.essp.ValidatorSetup;
import ru.torteza.hdw.proto.essp.WrongSequenceException;
import ru.torteza.hdw.proto.essp.eSSPException;
import ru.torteza.hdw.proto.essp.Messages;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.BoxInfo;

/**
 * Драйвер для валидатора ITL с протоколом eSSP
 */
@SuppressWarnings("MagicNumber")
public class Driver extends BaseCashAcceptorDriver implements PayoutModule {

  private static final String DRIVER_VERSION = "2.0.0";
  /**
   * Sent to the device as host protocol in init and also given to the StateHandler in _run, so
   * both use the same value.
   */
  private static final int PROTO = 6;
  private final SerialPort port;
  private final SSPApi api;
  private final Logger log;
  /**
   * Null until init succeeds and set back to null after any loop error; _run treats null as the
   * signal to reinitialise.
   */
  private ValidatorSetup setup;
  /**
   * Keyed by zero-based channel index, so get looks up channel n under n - 1; a value is null when
   * getBill finds no denomination for that note.
   */
  private Map<Integer, Denomination> units;
  /**
   * Same denominations keyed by the device's Banknote, used to translate level reports in
   * getCounts and routing decisions in processRoutes.
   */
  private Map<Banknote, Denomination> um;
  /**
   * Starts as a stub whose maximum is 0 for every denomination, so processRoutes sends every note
   * to the cash box until setManager supplies another manager.
   */
  private PayoutModuleManager manager = new PayoutManagerStub();

  /**
   * Last enable state actually sent to the device; checkEnable issues commands only when
   * isEnabled() differs from it.
   */
  private boolean localEnabled;

  // Ожидаемый результат операции
  private ClearListener clearListener;
  /**
   * Device levels recorded just before emptyAll is issued in clear.
   */
  private Map<Banknote, Integer> clearLevels;

  /**
   * Per-banknote count in the payout store, filled from the device by processRoutes and
   * incremented by onStoredInPayout to decide when a denomination is full.
   */
  private Map<Banknote, Integer> levels;

  /**
   * Listener of the payout in progress; set by payout, consumed and cleared by processResult, or
   * ended by _run on a connection error.
   */
  private OperationListener operationListener;
  /**
   * Counts taken just before the payout command, compared with counts afterwards to compute what
   * was dispensed.
   */
  private Map<Denomination, Integer> initialCounts;


  public Driver(final String type, final SerialPort port, final BvrOptions options, final String currency, final Logger log) {
    super(new DeviceId((short) 3, type, (short) 0), port, currency, log);
    this.port = port;
    this.api = new SSPApi(port, 0, log);
    this.log = log;
  }

  /**
   * Runs until the thread is interrupted; each pass reinitialises if needed, syncs the enabled
   * state, polls once and waits 200 ms. init must come first because checkEnable and the callbacks
   * need setup and the lookup maps.
   */
  @Override
  protected void _run() throws InterruptedException {
    final StateHandler sh = new StateHandler(new LocalStateListener(), PROTO, log);
    while (!Thread.currentThread().isInterrupted()) {
      try {
        if (setup == null) {
          init();
        }
        checkEnable();
        poll(sh);
        pause(200);
      } catch (final IOException | eSSPException | SSPException ex) {
        log.error(ex, ex);
        notifyConnErrorAndReset(ex);
        // Clearing setup and localEnabled forces a full init and a fresh enable or disable command
        // on the next pass. A pending payout listener is ended because its completion event can no
        // longer arrive.
        setup = null;
        localEnabled = false;
        api.close();
        if (operationListener != null) {
          operationListener.onEnd();
          operationListener = null;
        }
        pauseWithJitter(500, 500);
      }
    }
  }

  /**
   * Translates decoded poll events into driver notifications; unit and bn remember the note last
   * reported by onRead or onCredit, so later stacking and store events know which note they
   * concern.
   */
  private class LocalStateListener extends StateAdapter {

    private Denomination unit;
    private Banknote bn;

    @Override
    public void onRead(final int channel) {
      // Channel 0 carries no note identity yet, so only an event is raised; a known channel is
      // checked at once and rejected if it can't be stacked.
      if (channel == 0) {
        log.info("Accepting");
        notifyEvent(1);
        return;
      }
      unit = get(channel);
      log.info("Accepting: " + unit);
      isReject(unit);
    }

    @Override
    public void onSlaveReset() {
      log.info("Slave reset");
      notifySafeState(true);
    }

    @Override
    public void onStacking() {
      notifySafeState(false);
      // The note is marked unsafe while it moves; if isReject manages to send a reject, safe state
      // is restored.
      if (isReject(unit)) {
        notifySafeState(true);
      }
    }

    // Устройство распозновало купюру, но возможно она придет назад/пойдет на холд, еще ничего не понятно
    @Override
    public void onCredit(final int channel) {
      unit = get(channel);
      // Channels are 1-based while the setup array is 0-based: channel 3 refers to
      // getBanknotes()[2], the entry units holds under key 2.
      bn = setup.getBanknotes()[channel - 1];
      log.info("Credit: " + channel + ", unit=" + unit);
      if (isReject(unit)) {
        notifySafeState(true);
      }
    }

    @Override
    public void onStacked() {
      log.info("Notify cash storage");
      // Records the note in cash storage before raising the event and restoring safe state and
      // state code 0.
      stack(unit);
      log.info("Bill stacked " + unit);
      notifyEvent(7);
      notifySafeState(true);
      setStateCode(0);
    }

    @Override
    public void onBoxReplaced() {
      setStateCode(0);
    }

    @Override
    public void onBoxRemoved() {
      setStateCode(2);
    }

    @Override
    public void onStackerFull() {
      setStateCode(1);
    }

    @Override
    public void onSafeJam() {
      setStateCode(3);
    }

    @Override
    public void onUnsafeJam() {
      setStateCode(3);
    }

    @Override
    public void onStoredInPayout() {
      try {
        stackToPayout(unit);
        notifySafeState(true);
        // Counts the note into the payout store: level 49 becomes 50, and with a maximum of 50 the
        // denomination is re-routed so later notes of it go to the cash box.
        final int level = levels.get(bn) + 1;
        levels.put(bn, level);
        final int max = manager.getMaxCount(unit);
        if (level >= max) {
          log.info("    " + unit + ", has: " + level + ", max: " + max);
          log.info("      ->CHANGE ROUTE TO CASH BOX");
          api.setRouting(1, bn);
        }
      } catch (final IOException | SSPException ex) {
        log.info("Error on load: " + ex.getMessage());
      }
    }

    @Override
    public void onDisabled() {
    }

    @Override
    public void onRejecting() {
      notifySafeState(true);
    }

    @Override
    public void onRejected() {
      notifyEvent(2);
      try {
        final int code = api.getLastRejectCode();
        log.info("Reject cause: " + Messages.getRejectError(code));
      } catch (final IOException | SSPException ex) {
        log.error("Error on get reject cause", ex);
      }
    }

    @Override
    public void onEmpted() {
      log.info("Notify clear listener");
      // Fires once per clear request: the listener is dropped afterwards, so an empty event with
      // no pending clear notifies nobody.
      if (clearListener != null) {
        clearListener.onFinish();
      }
      clearListener = null;
    }

    @Override
    public void onDispensed(final List<Sum> list) {
      // Full and incomplete payouts finish the same way; the reported lists are not used, and the
      // result is derived from level changes instead.
      processResult();
    }

    @Override
    public void onIncompletePayout(final List<IncompleteSum> list) {
      processResult();
    }

  }

  /**
   * poll, checkEnable, init, payout, getCounts and clear all lock the driver, so payout or clear
   * commands never interleave with a poll exchange. Callbacks run inside poll and can re-enter
   * getCounts because the lock is reentrant.
   */
  private synchronized void poll(final StateHandler sh) throws IOException, SSPException {
    sh.process(api.poll());
  }

  private synchronized void checkEnable() throws IOException {
    final boolean enable = isEnabled();
    if (enable != localEnabled) {
      if (enable) {
        // Routes are set before enabling, so the first accepted note already goes to the right
        // place.
        processRoutes();
        api.enable();
        api.setChannelInhibits(255);
      } else {
        api.disable();
        api.setChannelInhibits(0);
      }
      localEnabled = enable;
    }
  }

  private synchronized void init() throws IOException, eSSPException, SSPException {
    try {
      log.info("Open port");
      api.open();
      log.info("Sync: " + Messages.get(api.sync()));
      log.info("Sync: " + Messages.get(api.sync()));
      log.info("Sync: " + Messages.get(api.sync()));
      api.setHostProtocol(PROTO);

      final int serial = api.getSerial();
      log.info("Serial: " + serial);
      final String firmware = api.getFirmware();
      log.info("Firmware: " + firmware);
      final String dataset = api.getDataset();
      log.info("Dataset: " + dataset);

      final int unitType = api.getUnitType();
      log.info("Unit type: " + Messages.getUnitName(unitType) + ", id=" + unitType);

      // The device stays disabled during setup; since localEnabled is still false, checkEnable
      // enables it later when isEnabled() asks for it.
      api.disable();
      api.setChannelInhibits(0);

      log.info("Get device setup:");
      setup = api.getValidatorSetup();
      log.info("   Firmware: " + setup.getFirmvare());
      log.info("   Country: " + setup.getMainCountryCode());
      log.info("   Multiplier: " + setup.getMuliplier());
      log.info("   Proto: " + setup.getProto());
      log.info("   Secures: " + Arrays.toString(setup.getSecures()));

      // Commands after this point go through the encrypted layer.
      api.createEncryptedLayer(SSPApi.ITL_KEY);


      try {
        // Acknowledges any pending event; a protocol refusal here is ignored so init can continue.
        api.eventAsk();
      } catch (final SSPException e) {
        // ignore
      }

      units = new HashMap<>();
      um = new HashMap<>();
      final Set<Denomination> den = new HashSet<>();
      final Set<String> uniques = new LinkedHashSet<>();
      log.info("   Banknotes: ");
      final Banknote[] bns = setup.getBanknotes();
      // Builds both lookup maps from the setup; every note starts routed to the cash box, and a
      // note that can't be routed is only logged.
      for (int i = 0; i < bns.length; i++) {
        final Banknote bn = bns[i];
        // LinkedHashSet keeps notes in channel order while dropping repeats of the same nominal
        // and country; the set ends up as the device info text.
        uniques.add(bn.getNominal() + bn.getCountry());
        final Denomination d = getBill(bn.getCountry(), bn.getNominal());
        log.info("      " + bn.toString() + "->" + d);
        try {
          log.info("        level->" + api.getDenominationLevel(bn));
        } catch (final SSPException ex) {
          log.info("        level->UNKNOWN(" + ex.getMessage() + ")");
        }
        units.put(i, d);
        um.put(bn, d);
        if (d != null) {
          den.add(d);
        }
        try {
          this.api.setRouting(1, bn);
        } catch (final SSPException ex) {
          log.error("Can't route " + bn + " to cash box");
        }
      }

      final Map<Integer, BoxInfo> boxes = new HashMap<>();
      boxes.put(0, new BoxInfo(0, 1000, 1));
      boxes.put(1, new BoxInfo(1, 80, 2));

      // Advertises only the denominations the driver could map, together with two storage boxes.
      final DeviceInfo di = createDeviceInfo("ITL", "eSPP", DRIVER_VERSION, den, boxes);
      di.setSerial(Integer.toString(serial));
      di.setFirmware(firmware);
      di.setFirmware1("Dataset=" + dataset);
      di.setInfo(firmware);
      di.setModel(Messages.getUnitName(unitType));
      di.setInfo(uniques.toString());
      updateInfo(di);
      setStateCode(0);
      log.info("-------");
    } catch (final WrongSequenceException ex) {
      log.error("Wrong sequence");
      throw new IOException("Wrong sequence", ex);
    }
  }

  /**
   * Returns null for an unmapped note or for a channel outside the table.
   */
  private Denomination get(final int channel) {
    return units.get(channel - 1);
  }

  /**
   * Converts requested counts to device Banknote keys and starts the payout, returning as soon as
   * the command is sent. The initial counts and listener are stored first so the completion
   * callback can compute the dispensed delta; on failure the listener is cleared so no result is
   * reported.
   */
  @Override
  public synchronized void payout(final PayoutBySetOperation operation) throws PayoutException {
    final Map<Denomination, Integer> req = operation.getCounts().getCounts();
    final Map<Banknote, Integer> ps = new HashMap<>();
    for (final Map.Entry<Denomination, Integer> entry : req.entrySet()) {
      ps.put(new Banknote(entry.getKey().getNominal(), entry.getKey().getCurrency()), entry.getValue());
    }
    log.info("Hdw request: " + ps);
    log.info("Try to payout");
    try {
      initialCounts = getCounts();
      log.info("Initial counts: " + initialCounts);
      operationListener = operation.getListener();
      api.payoutByDenomination(88, ps);
      log.info("Done");
    } catch (final IOException | SSPException ex) {
      operationListener = null;
      log.error("Error on process command");
      throw new PayoutException(ex);
    }
  }

  @Override
  public PayoutModule getPayoutApi() {
    return this;
  }

  /**
   * Reads all levels and rekeys them by Denomination. A Banknote absent from um becomes a null
   * key, and when two Banknotes map to one denomination, the later put replaces the earlier count.
   */
  @Override
  public synchronized Map<Denomination, Integer> getCounts() throws PayoutException {
    try {
      final Map<Banknote, Integer> l = api.getAllLevels();
      final Map<Denomination, Integer> res = new HashMap<>();
      for (final Map.Entry<Banknote, Integer> entry : l.entrySet()) {
        res.put(um.get(entry.getKey()), entry.getValue());
      }
      return res;
    } catch (final IOException | SSPException ex) {
      throw new PayoutException(ex);
    }
  }

  /**
   * Starts emptying all stored notes, and completion is signalled later through onEmpted. The
   * listener is stored before emptyAll so onEmpted finds it.
   */
  @Override
  public synchronized void clear(final ClearListener clearListener) throws PayoutException {
    if (clearListener == null) {
      throw new NullPointerException("ClearListener is null");
    }
    checkBusy();
    try {
      // Запоминаем начальный уровень
      log.info("Request levels: ");
      clearLevels = api.getAllLevels();
      log.info("Result: " + clearLevels);
      this.clearListener = clearListener;
      log.info("Begin empty");
      api.emptyAll();
    } catch (final IOException | SSPException ex) {
      throw new PayoutException("Error on clean", ex);
    }
  }

  /**
   * Rejects null, so the stub or the previous manager stays in place.
   */
  @Override
  public void setManager(final PayoutModuleManager manager) {
    if (manager == null) {
      throw new NullPointerException("PayoutManager is null");
    }
    this.manager = manager;
  }

  /**
   * For each known note, compares the payout-store level with manager.getMaxCount: below it the
   * note is routed to payout (0), otherwise to the cash box (1). Unknown notes always go to the
   * cash box. Example: has 12, max 50 gives payout routing and turns on the payout device.
   * Protocol errors are reported once and not rethrown, while I/O errors propagate to _run.
   */
  private void processRoutes() throws IOException {
    boolean enablePayout = false;
    log.info("Process routes");
    try {
      levels = new HashMap<>();
      for (final Banknote bn : setup.getBanknotes()) {
        final Denomination d = um.get(bn);
        if (d != null) {
          final int has = api.getDenominationLevel(bn);
          levels.put(bn, has);
          final int max = manager.getMaxCount(d);
          log.info("    " + d + ", has: " + has + ", max: " + max);
          if (has < max) {
            log.info("      ->TO PAYOUT");
            api.setRouting(0, bn);
            enablePayout = true;
          } else {
            log.info("      ->TO CASH BOX");
            api.setRouting(1, bn);
          }
        } else {
          log.info("    Unknown nominal");
          log.info("      ->TO CASH BOX");
          api.setRouting(1, bn);
        }
      }
      // The payout device is enabled only when at least one denomination was routed to it.
      if (enablePayout) {
        log.info("Try to enable payout device");
        api.enablePayoutDevice();
        log.info("Done");
      }
    } catch (final SSPException ex) {
      log.error("Can't process routing: " + ex.getMessage());
      notifyProblemOnce("Can't process routing: " + ex.getMessage());
    }
    log.info("Done");
  }

  // Проверка занятости устройства пока не реализована
  private void checkBusy() {
  }

  private Banknote convert(final Denomination d) {
    for (final Banknote b : um.keySet()) {
      if (um.get(b).equals(d)) {
        return b;
      }
    }
    return null;
  }

  private void processResult() {
    // Acknowledges the end event first, even when no operation is pending.
    try {
      api.eventAsk();
    } catch (final IOException | SSPException ex) {
      log.error("Error on process event/ack: " + ex.getMessage());
    }
    if (operationListener == null || initialCounts == null) {
      return;
    }
    // Генерируем дельту на основании начального и конечного
    try {
      final Map<Denomination, Integer> finalCounts = getCounts();
      log.info("Final counts: " + finalCounts);
      final DenominationSet ds = new DenominationSet();
      for (final Map.Entry<Denomination, Integer> entry : initialCounts.entrySet()) {
        // Dispensed count is initial minus final: initial 10 and final 7 gives 3. Non-positive
        // results are skipped, and a denomination missing from the final counts is taken as 0
        // left.
        final int cnt = entry.getValue() - finalCounts.getOrDefault(entry.getKey(), 0);
        if (cnt > 0) {
          ds.add(entry.getKey(), cnt);
        }
      }
      log.info("Result: " + ds);
      // The whole result is attributed to one box built from this device's class and number.
      final BoxId boxId = new BoxId(getDeviceId().getDeviceClass(),
          getDeviceId().getNumber(), (short) 0);
      final OperationDispenseResult result = new OperationDispenseResult(
          Collections.singletonMap(boxId, ds)
      );
      operationListener.onResult(result);
    } catch (final PayoutException ex) {
      log.error("Error on process result: " + ex.getMessage());
    }
    // Cleared even when reading the final counts failed, so each payout reports at most once.
    operationListener = null;
  }

  /**
   * Returns true only when the note can't be stacked and the reject command went through; if the
   * command fails it returns false, so callers do not restore safe state.
   */
  private boolean isReject(final Denomination denomination) {
    if (!canStack(denomination)) {
      log.info("Can't stack, try reject banknote");
      try {
        api.rejectBanknote();
        return true;
      } catch (final IOException | SSPException ex) {
        log.error("Can't reject banknote");
        return false;
      }
    }
    return false;
  }

}
