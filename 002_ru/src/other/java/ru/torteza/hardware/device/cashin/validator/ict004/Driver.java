/*
 * Drives an ICT004 bill acceptor over a serial port through Ict004Api. run() opens the port once
 * and then polls about every 100 ms. It reinitializes the device whenever lastStatus is null.
 * Status 129 is handled on every poll that reports it: the bill is either stacked and credited, or
 * returned. Other codes are reported only when the status changes. enable() and disable() send
 * their commands straight to the device under the inherited mutex, which is also held while a bill
 * is stacked, so the two never interleave. An IOException in the loop closes and reopens the port
 * and forces reinitialization.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

/**
 * Класс управления ICT:004 E Bill Acceptor.
 */
public class Driver extends Validator {

  private final Ict004Api api;
  private final DeviceInfo info = new DeviceInfo(DeviceType.Ict004);
  /**
   * Maps the substatus sent with status 129 to a cash unit; it is filled once in the constructor.
   */
  private Map<Integer, CashUnit> billTable;

  /**
   * Драйвер устройства.
   *
   * @param conn последовательный порт к устройству
   * @param currency валюта приема
   */
  public Driver(SerialPort conn, String currency) {
    super("cashin");
    info.setVendor("ICT");
    info.setModel("ICT004");
    info.setPort(conn.getName());
    api = new Ict004Api(conn);
    billTableLoad(currency);
  }

  /**
   * Resolves ...ict004.BillTableResource_ plus the currency, for example BillTableResource_USD for
   * "USD". Any failure is rethrown as an IllegalArgumentException, which aborts construction.
   */
  protected final void billTableLoad(String currency) {
    BillTableResource resource = null;
    try {
      resource = (BillTableResource) Class.
              forName("ru.torteza.hardware.device.cashin.validator.ict004.BillTableResource_" + currency).newInstance();
      billTable = resource.getBillTable();
    } catch (Exception ex) {
      throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, ex);
    }
  }

  /**
   * The enable command is sent while the mutex is held, so it cannot fall between a stack command
   * and its result. An IOException is only logged, and the flag is still set.
   */
  @Override
  public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
    try {
      log.debug("Try to enable validator");
      mutex.lock();
      try {
        api.enable();
      } catch (IOException ex) {
        log.error("Ошибка при включении валидатора", ex);
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    enable = true;
    mutex.unlock();
    log.debug("Validator enabled");
  }

  /**
   * Mirrors enable(): the device command is sent under the mutex, an IOException is only logged,
   * and the flag is cleared regardless.
   */
  @Override
  public void disable() {
    try {
      log.debug("Try to disable validator");
      mutex.lock();
      try {
        api.disable();
      } catch (IOException ex) {
        log.error("Ошибка при выключении валидатора", ex);
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    enable = false;
    mutex.unlock();
    log.debug("Validator disabled");
  }

  @Override
  public void run() {

    log.debug("Start");
    // A null lastStatus triggers the reset sequence at the top of the loop.
    IctStatus lastStatus = null, currStatus = null;
    notifyStatus(ValidatorStatus.Init);
    notifyStatus(ValidatorStatus.Ok);
    try {
      // If this first open fails, the outer catch logs the error and run() ends without polling.
      api.open();

      while (!Thread.currentThread().isInterrupted()) {
        try {
          if (lastStatus == null) {
            log.info("Инициализирую валидатор");
            api.reset();
            //Получение сообщения о включении
            api.handleResponse();
            //Выключаем прием до получения готовности
            api.disable();
            notifyStatus(ValidatorStatus.Ok);
          }
          Thread.sleep(100);

          currStatus = api.getStatus();
          // A null status means nothing was read. If the device has not produced a status yet, a
          // placeholder IctStatus(0, 0) stops the reset from repeating every cycle. The continue
          // skips all status handling.
          if (currStatus == null) {
            if (lastStatus == null) {
              lastStatus = new IctStatus(0, 0);
            }
            continue;
          }
          log.debug("Current status = " + currStatus);
          // This switch runs on every poll, including repeated statuses, so a bill reported as 129
          // is handled each time it is seen.
          switch (currStatus.getStatus()) {
            case 128:
              log.debug("Power supply on");
              // Only substatus 143 is answered with handleResponse; any other substatus is just
              // logged.
              if (currStatus.getSubStatus() == 143) {
                log.debug("Оповещаю купюроприемник готовностью ПО");
                api.handleResponse();
                notifyStatus(ValidatorStatus.Init);
              } else {
                log.debug("Неверный субстатус у состояния 0x80");
              }
              break;
            case 129:
              notifyEvent(Event.Insert);
              notifyStatus(ValidatorStatus.Ok);
              if (cashStorage != null) {
                CashUnit bill = billTable.get(currStatus.getSubStatus());
                if (bill != null && cashStorage.cashPermit(bill)) {
                  // The mutex is held across the stack command and its result, so enable() and
                  // disable() wait until the bill is settled.
                  mutex.lock();
                  try {
                    log.info("Даю команду на укладку");
                    //Пора укладывать банкноты
                    api.stackCash();
                    log.info("Ожидаю статус приема");
                    IctStatus res = api.getStackResult();
                    log.info("Получен статус приема: " + res);
                    // A null result is logged as no answer within the wait, and the bill is not
                    // credited.
                    if (res != null) {
                      switch (res.getStatus()) {
                        // Only result 16 credits the bill; 17 and any other code are just logged.
                        case 16:
                          log.info("Купюра принята");
                          cashStorage.addCash(bill);
                          notifyCash(bill);
                          break;
                        case 17:
                          log.info("Ошибка при приеме купюры");
                          break;
                        default:
                          log.error("Ожидался другой статус. Получен " + res);
                          break;
                      }
                    } else {
                      log.error("Не получен ответ за 60 сек");
                    }
                  } catch (IOException ex) {
                    // Rethrown so that finally releases the mutex before the loop's IOException
                    // handler reconnects.
                    throw ex;
                  } finally {
                    mutex.unlock();
                  }
                } else {
                  log.error("Stack cash is not permit");
                  api.returnCash();
                }
              } else {
                log.error("CashStorage is null, Stack cash is not permit");
                api.returnCash();
              }
              break;
            default:
              break;
          }
          // The second switch runs only when the status differs from the previous one, by
          // equals().
          if (currStatus.equals(lastStatus)) {
            continue;
          }
          switch (currStatus.getStatus()) {
            case 33:
              log.debug("Response checkSum error");
              notifyStatus(ValidatorStatus.InitStackError);
              break;
            case 42:
              log.debug("Response invalid command");
              break;
            case 62:
            // These codes are handled in the first switch or not handled at all, so nothing more
            // happens here.
            case 94:
            case 128:
            case 129:
              break;
            case 46:
              log.debug("Response reserved");
              break;
            case 32:
              log.debug("Response motor failure");
              notifyStatus(ValidatorStatus.StackMotorError);
              break;
            case 34:
              log.debug("Response bill jam");
              notifyStatus(ValidatorStatus.JammInHead);
              break;
            case 35:
              log.debug("Response bill remove");
              break;
            case 36:
              log.debug("Response stacker open");
              notifyStatus(ValidatorStatus.StackOut);
              log.debug("Response stacker init");
              notifyStatus(ValidatorStatus.Init);
              break;
            case 37:
              log.debug("Response sensor problem");
              notifyStatus(ValidatorStatus.OpticCanalError);
              break;
            case 38:
              log.debug("Communication failure, disable bill acceptor to inhibit status");
              break;
            case 39:
              log.debug("Response bill fish");
              break;
            case 40:
              log.debug("Response stacker problem");
              notifyStatus(ValidatorStatus.InitStackError);
              break;
            case 47:
              log.debug("Response when error status is exclusion");
              break;
            case 41:
              log.debug("Response bill reject");
              notifyEvent(Event.Insert);
              notifyEvent(Event.CommonReject);
              break;
            default:
              log.debug("Получено неизвестное состояние " + currStatus);
              break;
          }
          // Stored only after a full pass; the continue paths above leave it unchanged.
          lastStatus = currStatus;
        } catch (IOException ex) {
          // Reconnects and forces the reset sequence. If open() throws here, the exception leaves
          // the loop, and the outer catch logs it and stops run().
          log.error(ex, ex);
          api.close();
          api.open();
          lastStatus = null;
        } catch (InterruptedException ex) {
          // Restoring the flag ends the while loop on its next check.
          Thread.currentThread().interrupt();
        }
      }
    } catch (IOException ex) {
      log.error(ex, ex);
    } finally {
      api.close();
    }
    log.debug("Stop");
  }

  @Override
  public String toString() {
    return "ICT004";
  }

  @Override
  public DeviceInfo getInfo() {
    return info;
  }
}
