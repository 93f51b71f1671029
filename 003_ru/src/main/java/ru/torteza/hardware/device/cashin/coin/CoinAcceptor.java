/*
 * Drives a serial coin acceptor that can also pay coins out, all on one polling thread. run opens
 * and resets the device through initDevice; then, every 500 ms cycle, it reads new activities,
 * handles one of them, performs any pending payout and, every 5 s, checks the diagnostic status.
 * Handling a coin activity either credits the coin to cashStorage or hands it back to the driver.
 * Another thread requests a payout through payout, which parks the operation in pendingPayout.
 * processPayout then computes the coin mix from the tube counts, dispenses it in batches and
 * reports progress to the operation's listener. Any exception makes the loop close the port, hand
 * over a partial payout and reinitialise on the next pass.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperListener;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.payout.Denomination2;
import ru.torteza.hardware.device.hopper.payout.GreedyPayout;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class CoinAcceptor
  extends BaseCashValidator
  implements Hopper
{
  /**
   * Sleep between main loop cycles and between the busy polls in initDevice and processPayout.
   */
  private static final long POLL_DELAY_MS = 500L;
  /**
   * Minimum gap between diagnostic status reads. lastStatusCheck starts at 0, so the first read
   * happens on the first cycle.
   */
  private static final long STATUS_PERIOD_MS = 5000L;
  /**
   * Polls allowed after each dispense batch before giving up with an IOException; at 500 ms each,
   * that is about 12.5 s.
   */
  private static final int PAYOUT_POLL_ATTEMPTS = 25;
  /**
   * Polls allowed for the reset activity in initDevice, about 5 s at 500 ms each.
   */
  private static final int RESET_POLL_ATTEMPTS = 10;
  private final SerialPort port;
  private final CurrenzaC2Driver protocol;
  private final DeviceInfo info;
  /**
   * Maps channel index 0..15 to the cash unit found for that channel's credit value. initDevice
   * fills it; it is read when crediting coins and when building the payout presence map.
   */
  private final Map<Integer, CashUnit> coinUnits;
  /**
   * Reverse lookup from a coin's basic sum to its channel index, which processPayout uses to turn
   * the computed payout back into dispense commands. When two channels give the same basic sum,
   * the later channel index wins.
   */
  private final Map<Integer, Integer> coinIndexByNominal;
  private final CashSchemeRegistry currency;
  /**
   * Holds at most one payout request. payout sets it from any thread; processPayout clears it on
   * success, or the error handler in run clears it on failure.
   */
  private final AtomicReference<PayoutOperation> pendingPayout;
  private final GreedyPayout payoutCalculator;
  /**
   * Coins dispensed so far in the current payout. It is non-null only while processPayout runs, so
   * the error handler can give a partial result to the listener.
   */
  private Keeper payoutKeeper;
  private long lastStatusCheck;
  /**
   * Activities read from the device but not yet handled. run, initDevice and processPayout all
   * fill it, always on the polling thread, and run drains one entry per cycle.
   */
  private final LinkedList<CoinAcceptorStatus> activityQueue = new LinkedList();
  
  public CoinAcceptor(SerialPort port, String currency)
  {
    super("coin");
    this.port = port;
    this.info = new DeviceInfo(DeviceType.CurrenzaC2);
    this.info.setPort(port.getName());
    this.protocol = new CurrenzaC2Driver(port, this.logger);
    this.coinUnits = new HashMap();
    this.coinIndexByNominal = new HashMap();
    this.currency = CashSchemeRegistry.forCurrency(currency);
    this.payoutCalculator = new GreedyPayout(20);
    this.pendingPayout = new AtomicReference();
  }
  
  @Override
  public final DeviceInfo getDeviceInfo()
  {
    return this.info;
  }
  
  @Override
  public final void run()
  {
    try
    {
      this.logger.info("Start thread");
      this.logger.info("Device type: " + DeviceType.CurrenzaC2);
      this.logger.info("Serial params: " + this.port.getParams());
      
      // Cleared by the error handler, so the next cycle reopens and resets the device before
      // polling again.
      boolean inited = false;
      while (!Thread.currentThread().isInterrupted()) {
        try
        {
          if (!inited)
          {
            initDevice();
            inited = true;
            
            notifyStatus(ValidatorStatus.Init);
          }
          List polledActivities;
          // A null result adds nothing. Other results join the queue behind earlier leftovers,
          // including those queued during initDevice or a payout.
          if ((polledActivities = this.protocol.readActivities()) != null) {
            this.activityQueue.addAll(polledActivities);
          }
          // Only one activity is handled per cycle, so a burst of 4 activities takes 4 cycles of
          // about 500 ms to drain.
          if (!this.activityQueue.isEmpty())
          {
            CoinAcceptorStatus activity = this.activityQueue.removeFirst();
            CoinAcceptor handler = this;
            if (activity != null) {
              switch (activity.getActivityType())
              {
              case 32: 
                handler.logger.info("Number of slugs since the last activity: " + activity.getTubeType());
                break;
              case 64: 
                CoinAcceptorStatus coinActivity = activity;
                CoinAcceptor coinHandler = handler;
                if (coinActivity.getActivityType() == 64)
                {
                  // Routing values other than 0 and 1 are counted as rejects without being passed
                  // back to the driver.
                  if ((coinActivity.getRouting() != 0) && (coinActivity.getRouting() != 1))
                  {
                    coinHandler.notifyStatistics(Event.CommonReject); break;
                  }
                  // With no storage attached, the coin cannot be credited, so the driver is given
                  // the activity to return the coin.
                  if (coinHandler.cashStorage == null)
                  {
                    coinHandler.logger.info("Cash storage is null. Return coin");
                    coinHandler.protocol.handleActivity(coinActivity);
                    coinHandler.notifyStatistics(Event.CommonReject); break;
                  }
                  CashUnit unit;
                  // Credits the coin only when its channel has a unit in coinUnits and the storage
                  // permits that unit; otherwise the coin goes back to the driver and is counted
                  // as a reject.
                  if (((unit = coinHandler.coinUnits.get(Integer.valueOf(coinActivity.getChannel()))) != null) && (coinHandler.cashStorage.cashPermit(unit)))
                  {
                    coinHandler.logger.info("Coin accepted: " + unit);
                    coinHandler.cashStorage.addCash(unit);
                    coinHandler.notifyListeners(unit); break;
                  }
                  coinHandler.logger.info("Coin not permitted. Return coin");
                  coinHandler.protocol.handleActivity(coinActivity);
                  coinHandler.notifyStatistics(Event.CommonReject);
                }
                break;
              case 128: 
                handler.logger.info("Number of coins dispensed: " + activity.getSorter());
                break;
              default: 
                // Other activity types are decoded by getCoinType. Only some cases change the
                // reported status or statistics; the rest are only logged.
                switch (activity.getCoinType())
                {
                case 1: 
                  handler.logger.info("Escrow request");
                  handler.notifyStatus(ValidatorStatus.Ok);
                  break;
                case 2: 
                  handler.logger.debug("Changer Payout Busy");
                  break;
                case 3: 
                  handler.logger.info("No Credit");
                  break;
                case 4: 
                  handler.logger.info("Defective Tube Sensor");
                  break;
                case 5: 
                  handler.logger.info("Double Arrival");
                  handler.notifyStatistics(Event.CommonReject);
                  break;
                case 6: 
                  handler.logger.info("Acceptor Unplugged");
                  handler.notifyStatus(ValidatorStatus.StackOut);
                  break;
                case 7: 
                  handler.logger.info("Tube Jam");
                  handler.notifyStatus(ValidatorStatus.JammInStack);
                  break;
                case 8: 
                  handler.logger.info("ROM Checksum Error");
                  handler.notifyStatus(ValidatorStatus.ConnectionError);
                  
                  break;
                case 9: 
                  handler.logger.info("Coin Routing Error");
                  break;
                case 10: 
                  handler.logger.debug("Changer Busy");
                  break;
                case 11: 
                  handler.logger.info("Changer was Reset");
                  break;
                case 12: 
                  handler.logger.info("Coin Jam");
                  handler.notifyStatus(ValidatorStatus.JammInStack);
                  break;
                case 13: 
                  handler.logger.info("Possible Credited Coin Removal");
                  break;
                default: 
                  handler.logger.debug("Получено неизвестное состояние: " + activity.getCoinType());
                }
                break;
              }
            }
          }
          // Runs after activity handling, so a pending payout holds up this cycle until it
          // finishes or throws.
          processPayout();
          
          CoinAcceptor checker = this;
          if (System.currentTimeMillis() - checker.lastStatusCheck > STATUS_PERIOD_MS)
          {
            checker.lastStatusCheck = System.currentTimeMillis();
            DiagnosticStatus diagnosticStatus;
            // Status 3 with sub-status 2 reports StackOut, status 3 with any other sub-status
            // reports Ok, and any other status leaves the reported status unchanged.
            if (((diagnosticStatus = checker.protocol.readDiagnosticStatus()).getStatus() == 3) && (diagnosticStatus.getSubStatus() != 2))
            {
              checker.notifyStatus(ValidatorStatus.Ok);
            }
            else if ((diagnosticStatus.getStatus() == 3) && (diagnosticStatus.getSubStatus() == 2))
            {
              checker.notifyStatus(ValidatorStatus.StackOut);
            }
          }
          Thread.sleep(POLL_DELAY_MS);
        }
        catch (InterruptedException interrupted)
        {
          // Restoring the flag makes the while condition fail on its next check, which leads into
          // the finally block.
          Thread.currentThread().interrupt();
        }
        catch (Exception ex)
        {
          // Any other failure, including a payout that stays busy too long, is treated as a lost
          // connection.
          this.logger.info("I/O error", (Throwable)ex);
          
          inited = false;
          this.protocol.close();
          
          PayoutOperation operation;
          // getAndSet takes ownership of the pending request so payout can accept a new one. The
          // listener gets the coins already dispensed if there are any, otherwise a reset.
          if ((operation = this.pendingPayout.getAndSet(null)) != null) {
            if ((this.payoutKeeper != null) && (!this.payoutKeeper.getSum().isEmpty())) {
              operation.getListener().attachKeeper(this.payoutKeeper);
            } else {
              operation.getListener().reset();
            }
            this.payoutKeeper = null;
          }
          
          // Pause before the next cycle retries initialisation.
          ThreadUtil.sleep(1000L);
          
          notifyStatus(ValidatorStatus.ConnectionError);
        }
      }
      this.logger.info("Disable coin acceptor");
    }
    finally
    {
      try
      {
        // Runs on interrupt and on any unchecked exception that escapes: it disables all coin
        // types and closes the port, and an I/O error here is only logged.
        this.enabled = false;
        this.protocol.disableAll();
        this.protocol.close();
      }
      catch (IOException ex)
      {
        this.logger.error("Error on set disable", (Throwable)ex);
      }
      this.logger.info("Stop thread");
    }
  }
  
  /**
   * Opens and resets the device, then fills the device info and the coin tables. It must finish
   * before any polling, and run calls it again after each failure. An IOException is logged and
   * rethrown so that run's handler closes the port.
   */
  private void initDevice()
    throws IOException
  {
    try
    {
      this.logger.info("Try to open device on port: " + this.port.getName());
      
      this.protocol.open();
      // isReady is checked up to four times with no delay between checks; the fourth failure
      // throws.
      int i = 3;
      while (!this.protocol.isReady()) {
        if (i == 0) {
          throw new IOException("Не удалось проинициализировать устройство");
        }
        i--;
      }
      this.logger.info("Try to reset device");
      // The poll is sent, and the activity stream is then watched for the reset reply.
      this.protocol.poll();
      i = RESET_POLL_ATTEMPTS;
      this.logger.info("Wait reset activity");
      while (i-- > 0)
      {
        ThreadUtil.sleep(POLL_DELAY_MS);
        List polledActivities;
        // A null poll just uses up an attempt. A non-null list is queued, and if it lacks
        // ALT_STATUS the wait ends.
        if ((polledActivities = this.protocol.readActivities()) != null)
        {
          this.activityQueue.addAll(polledActivities);
          if (!polledActivities.contains(CoinAcceptorStatus.ALT_STATUS)) {
            break;
          }
        }
      }
      // the counter ends at -1 only when every attempt was used up
      if (i < 0)
      {
        this.logger.error("No reset status polled after 10 attempts");
        throw new IOException("Coin acceptor not reset after 10 poll");
      }
      this.logger.info("Reset status polled");
      
      this.logger.info("Enable device");
      this.protocol.enableAll();
      
      AcceptorInfo acceptorInfo = this.protocol.readIdentity();
      this.info.setPort(this.port.getName());
      this.info.setVendor(acceptorInfo.getCompany());
      this.info.setModel(acceptorInfo.getModel());
      this.info.setSerial(acceptorInfo.getSerial());
      this.info.setFirmware(acceptorInfo.getSoftware());
      
      this.logger.info("Get coin description:");
      // Both tables are cleared before refilling, so a reinitialisation does not keep channels
      // from the previous setup.
      this.coinUnits.clear();
      this.coinIndexByNominal.clear();
      
      ThreadUtil.sleep(300L);
      MdbStatus setup = this.protocol.readDeviceSetup();
      this.logger.info("Coin acceptor status: " + setup);
      
      Sum sum = null;
      for (int j = 0; j < 16; j++)
      {
        // Floating-point division keeps fractions: credit 5 with scaling factor 2 gives a Sum of
        // 2.5, not 2. Channels whose credit reads as 0 get a zero sum.
        sum = new Sum(1.0D * setup.getCredit(j) / setup.getCoinScalingFactor());
        this.coinUnits.put(Integer.valueOf(j), this.currency.findCoin(sum));
        this.coinIndexByNominal.put(Integer.valueOf(sum.getBasicSum()), Integer.valueOf(j));
      }
      this.logger.info("Coin table: " + this.coinUnits);
      return;
    }
    catch (IOException ex)
    {
      this.logger.error("I/O error", ex);
      throw ex;
    }
  }
  
  /**
   * Dispatches one activity. Coin activities go to handleCoinActivity, slug and dispensed counts
   * are logged, and other types map getCoinType to status or statistics notifications. Null is
   * ignored.
   */
  private void addStatisticsObserver(CoinAcceptorStatus activity)
    throws IOException
  {
    if (activity == null) {
      return;
    }
    switch (activity.getActivityType())
    {
    case 64: 
      handleCoinActivity(activity);
      break;
    case 32: 
      this.logger.info("Number of slugs since the last activity: " + activity.getTubeType());
      break;
    case 128: 
      this.logger.info("Number of coins dispensed: " + activity.getSorter());
      break;
    default: 
      switch (activity.getCoinType())
      {
      case 1: 
        this.logger.info("Escrow request");
        notifyStatus(ValidatorStatus.Ok);
        break;
      case 2: 
        this.logger.debug("Changer Payout Busy");
        break;
      case 3: 
        this.logger.info("No Credit");
        break;
      case 4: 
        this.logger.info("Defective Tube Sensor");
        break;
      case 5: 
        this.logger.info("Double Arrival");
        notifyStatistics(Event.CommonReject);
        break;
      case 6: 
        this.logger.info("Acceptor Unplugged");
        notifyStatus(ValidatorStatus.StackOut);
        break;
      case 7: 
        this.logger.info("Tube Jam");
        notifyStatus(ValidatorStatus.JammInStack);
        break;
      case 8: 
        this.logger.info("ROM Checksum Error");
        notifyStatus(ValidatorStatus.ConnectionError);
        
        break;
      case 9: 
        this.logger.info("Coin Routing Error");
        break;
      case 10: 
        this.logger.debug("Changer Busy");
        break;
      case 11: 
        this.logger.info("Changer was Reset");
        break;
      case 12: 
        this.logger.info("Coin Jam");
        notifyStatus(ValidatorStatus.JammInStack);
        break;
      case 13: 
        this.logger.info("Possible Credited Coin Removal");
        break;
      default: 
        this.logger.debug("Получено неизвестное состояние: " + activity.getCoinType());
      }
      break;
    }
  }
  
  /**
   * Credits one coin activity to cashStorage. If storage is missing or refuses the unit, it hands
   * the activity back to the driver and counts a reject. Non-coin activities and routing values
   * other than 0 or 1 cause no driver call.
   */
  private void handleCoinActivity(CoinAcceptorStatus activity)
    throws IOException
  {
    if (activity.getActivityType() != 64) {
      return;
    }
    if ((activity.getRouting() != 0) && (activity.getRouting() != 1))
    {
      notifyStatistics(Event.CommonReject);
      return;
    }
    if (this.cashStorage == null)
    {
      this.logger.info("Cash storage is null. Return coin");
      this.protocol.handleActivity(activity);
      notifyStatistics(Event.CommonReject);
      return;
    }
    CashUnit coin;
    if (((coin = this.coinUnits.get(Integer.valueOf(activity.getChannel()))) != null) && (this.cashStorage.cashPermit(coin)))
    {
      this.logger.info("Coin accepted: " + coin);
      this.cashStorage.addCash(coin);
      notifyListeners(coin);
      return;
    }
    this.logger.info("Coin not permitted. Return coin");
    this.protocol.handleActivity(activity);
    notifyStatistics(Event.CommonReject);
  }
  
  /**
   * Performs the pending payout, if any, on the polling thread. It builds a map of tube counts per
   * denomination, asks payoutCalculator for a coin mix, then dispenses that mix channel by
   * channel. pendingPayout stays set until the end, so payout rejects other requests meanwhile. An
   * IOException leaves it set for run's handler to clear.
   */
  private void processPayout()
    throws IOException
  {
    PayoutOperation operation;
    if ((operation = this.pendingPayout.get()) == null) {
      return;
    }
    this.logger.info("Begin payout: " + operation);
    
    Map<Denomination2, Integer> presence = new HashMap<Denomination2, Integer>();
    TubeStatus tubeStatus = this.protocol.readTubeStatus();
    this.logger.info("Tube status: " + tubeStatus);
    // Channels missing from coinUnits are skipped, and TubeStatus returns 0 for channels beyond
    // its array.
    for (int i = 0; i < 16; i++)
    {
      CashUnit unit;
      if ((unit = this.coinUnits.get(Integer.valueOf(i))) != null) {
        // The denomination key uses the coin's basic sum, the same value that keys
        // coinIndexByNominal.
        presence.put(new Denomination2(1, unit.getNominal().getBasicSum()), Integer.valueOf(tubeStatus.getCoinCount(i)));
      }
    }
    this.logger.info("Presence: " + presence);
    
    Map<Denomination2, Integer> payoutSet = this.payoutCalculator.computePayout(presence, operation.getSumPayout());
    this.logger.info("Payout set: " + payoutSet);
    
    this.payoutKeeper = new Keeper();
    for (Map.Entry<Denomination2, Integer> entry : payoutSet.entrySet())
    {
      Integer index;
      // Denominations with no matching channel are only logged; they are neither dispensed nor
      // added to the keeper.
      if ((index = this.coinIndexByNominal.get(Integer.valueOf(entry.getKey().getNominal()))) != null)
      {
        int i = 0;
        while (i < entry.getValue().intValue())
        {
          ThreadUtil.sleep(500L);
          // Each batch holds at most 15 coins, so 32 coins go out as 15, 15 and 2.
          int j = Math.min(15, entry.getValue().intValue() - i);
          this.logger.info("Dispense " + j + " coin(s) of type " + index);
          this.protocol.dispenseCoin(index.intValue(), j);
          i += j;
          
          this.logger.info("Wait while coin acceptor is busy");
          int k = PAYOUT_POLL_ATTEMPTS;
          // Up to 25 polls wait for the device to stop reporting DEFAULT_STATUS; a read error just
          // uses up an attempt.
          while (k-- > 0)
          {
            ThreadUtil.sleep(POLL_DELAY_MS);
            List polledActivities = null;
            try
            {
              polledActivities = this.protocol.readActivities();
            }
            catch (IOException ignored) {}
            if (polledActivities != null)
            {
              // remove drops one DEFAULT_STATUS from the list and reports whether it was there.
              // The remaining activities are queued for run.
              boolean payoutBusy = polledActivities.remove(CoinAcceptorStatus.DEFAULT_STATUS);
              this.activityQueue.addAll(polledActivities);
              if (!payoutBusy) {
                break;
              }
            }
          }
          // the counter ends at -1 only when every attempt was used up
          if (k < 0)
          {
            this.logger.error("Coin acceptor still busy after 25 poll");
            throw new IOException("Coin acceptor still busy after 25 poll");
          }
          // A batch's coins are counted only after the device stops being busy, so a timeout
          // leaves that batch out of the keeper.
          for (int m = 0; m < j; m++) {
            this.payoutKeeper.addCash(this.coinUnits.get(index));
          }
          // Reports the total basic sum dispensed so far in this payout, not just this batch's
          // amount.
          operation.getListener().onDispensed(this.payoutKeeper.getSum().getBasicSum());
        }
      }
      else
      {
        this.logger.error("Unknown idx for " + entry.getKey());
      }
    }
    this.logger.info("Dispensed " + this.payoutKeeper);
    
    // On success the listener receives the full keeper, and then the request is cleared so payout
    // can accept the next one.
    operation.getListener().attachKeeper(this.payoutKeeper);
    this.payoutKeeper = null;
    this.pendingPayout.set(null);
  }
  
  /**
   * Reads the diagnostic status at most once per STATUS_PERIOD_MS. Status 3 maps to StackOut when
   * the sub-status is 2 and to Ok otherwise.
   */
  private void checkStatus()
    throws IOException
  {
    if (System.currentTimeMillis() - this.lastStatusCheck > STATUS_PERIOD_MS)
    {
      this.lastStatusCheck = System.currentTimeMillis();
      DiagnosticStatus diagnosticStatus;
      if (((diagnosticStatus = this.protocol.readDiagnosticStatus()).getStatus() == 3) && (diagnosticStatus.getSubStatus() != 2))
      {
        notifyStatus(ValidatorStatus.Ok);
      }
      else if ((diagnosticStatus.getStatus() == 3) && (diagnosticStatus.getSubStatus() == 2)) {
        notifyStatus(ValidatorStatus.StackOut);
      }
    }
  }
  
  /**
   * Only logs a message; no coins are paid, and the listener and keeper are not used.
   */
  @Override
  public final void payoutSum(HopperListener listener, int amount, Keeper keeper)
    throws HopperException, IOException
  {
    this.logger.info("Ручное опустошение");
  }
  
  @Override
  public final void halt()
    throws HopperException, IOException
  {}
  
  /**
   * Returns null; callers receive keepers only through the listener's attachKeeper.
   */
  @Override
  public final Keeper getKeeper()
  {
    return null;
  }
  
  /**
   * Only queues the request for the polling thread. A request without a listener is dropped
   * silently. If another request is already pending, compareAndSet fails and the new listener is
   * reset.
   */
  @Override
  public final void payout(PayoutOperation operation)
    throws HopperException, IOException
  {
    if (operation.getListener() == null) {
      return;
    }
    if (!this.pendingPayout.compareAndSet(null, operation))
    {
      this.logger.error("Other payout operation in process");
      operation.getListener().reset();
    }
  }
  
  @Override
  public final void startInput(Keeper keeper, HopperListener listener)
    throws HopperException, IOException
  {}
  
  /**
   * Always false, even while a payout is pending.
   */
  @Override
  public final boolean isBusy()
  {
    return false;
  }
}
