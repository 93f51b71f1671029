/*
 * Queries a modem on a serial port for vendor, model, the value of getImei and a signal level, and
 * returns them as JSON. fetchModemInfo holds the connection manager's monitor for its whole run.
 * It drops all ppp connections, then opens and initializes the modem and checks network
 * registration, making up to five attempts. call lets the task run on an executor.
 */
package ru.torteza.app.html.connector.utils;

import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.at.AtModem;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;

public final class ModemInfoTask implements Callable {

  private SerialPort port;

  private Logger log;

  /**
   * Taken once from the factory singleton; its monitor serialises this task against other code
   * that locks the same manager.
   */
  private ConnectionManager connectionManager;

  public ModemInfoTask(SerialPort port) {
    if (port == null) {
      throw new IllegalArgumentException("Нуждаюсь в SerialPort");
    }
    this.port = port;
    connectionManager = ManagerFactory.getInstance().getManager();
  }

  /**
   * log is set only here and is used without a null check, so this must be called before
   * fetchModemInfo.
   */
  public final void setLogger(Logger log) {
    this.log = log;
  }

  public final JSONObject fetchModemInfo() throws Exception {
    AtModem modem = null;
    Exception ex = null;

    // Захватываю монитор 
    synchronized (connectionManager) {
      // Only exceptions cause another attempt; after five failed attempts the last exception is
      // thrown.
      for (int i = 0; i < 5; i++) {
        log.info("Проверяю уровень сигнала модема, попытка № " + i);
        boolean retry = false;
        try {
          // Убиваю сценарий подключения
          log.info("Пытаюсь остановить ppp соединения");
          OperationResult or = connectionManager.disconnectAll();
          log.info("Результат остановки: " + or);

          // Инициализирую модем, получаю информацию о нем
          modem = new AtModem(port);
          // Инициализация последовательного порта
          modem.open();
          (new ModemInitializer(modem)).initialize();
          log.info("Get modem info");
          String vendor = modem.getManufacturer();
          log.info("Vendor=" + vendor);
          String model = modem.getModel();
          log.info("Model=" + model);
          String firmed = modem.getImei();
          log.info("Firmvare=" + firmed);
          // Проверяю статус регистрации 
          modem.setNetworkRegistration(2);
          Registration registration = modem.getRegistration();
          log.info("Registration info: " + registration);
          if (registration.getState() == 1
              || registration.getState() == 5) {
            log.info("Модем зарегистрирован в сети");
            int level = modem.getErrorCode();
            // Вернуть значение сигнала
            log.info("Получен уровень сигнала: " + level);
            JSONObject result = new JSONObject();
            // level is 100 minus the value of getErrorCode, so 31 gives 69.
            result.put("level", 100 - level);
            result.put("vendor", vendor);
            result.put("model", model);
            result.put("firmare", firmed);
            return result;
          } else {
            log.error("Модем не зарегистрирован в сети");
            // An unregistered modem is not retried: retry stays false, so this exception is thrown
            // right after the finally block.
            ex = new Exception("The modem is not registered in the network");
          }
        } catch (Exception e) {
          // После 5 попыток выдаю ошибку
          log.info("Ошибка при взаимодействии с модемом", e);
          ex = e;
          retry = true;
        } finally {
          // The modem is closed after every attempt, including the one that returns a result.
          if (modem != null) {
            modem.close();
          }
        }
        // Повтор выполняется только после ошибки взаимодействия с модемом
        if (!retry) {
          throw ex;
        }
        //Случайная пауза перед новой попыткой
        try {
          // Pauses 0 to 499 ms while still holding the monitor; an interrupt restores the flag and
          // the loop goes on.
          Thread.sleep(new Random().nextInt(500));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      throw ex;
    }
  }

  @Override
  public final Object call() throws Exception {
    return fetchModemInfo();
  }

}
