package ru.torteza.hardware.device.watchdog.vending;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.hardware.device.watchdog.WatchDogIo;
import ru.torteza.hardware.device.watchdog.Result;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Each operation opens the port, does its exchange and closes it in finally, so the port is never
 * held between calls. The methods are synchronized so exchanges from different threads do not
 * interleave.
 */
public final class VendingWatchDog extends EventDispatcher implements WatchDogIo {

    private Device protocol;
    private Logger log;

    public VendingWatchDog(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        // Every read from the device waits at most 300 ms.
        port.setTimeout(300);

        protocol = new Device(port);
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            protocol.open();
            protocol.readCounter();
        } catch (IOException e) {
            throw e;
        } finally {
            protocol.close();
        }
    }


    @Override
    public final DeviceInfo getDeviceInfo() {
        return null;
    }

    /**
     * Запрашивает состояние устройства.
     *
     * @return результат с кодом 0, если обмен с устройством прошёл успешно
     *
     * @throws java.io.IOException возбуждается если возникли трудности при  передаче/приеме информации
     */
    @Override
    public final synchronized Result readStatus() throws IOException {

        log.info("Запрашиваю статус устройства");
        try {
            protocol.open();
            // The status check reads section 0. Any value counts as success, and only an
            // IOException reports a failure.
            protocol.readSection(0);
            return new Result(0);
        } catch (IOException ex) {
            log.error(ex, ex);
            throw ex;
        } finally {
            protocol.close();
        }
    }

    /**
     * Попытка выдачи товара.
     *
     * @param section номер секции [0,1,2,3]
     * @return код 0 при успешной выдаче, 1 если выдача не подтверждена,
     * 2 при неверном номере секции, 3 если продажа не прошла
     */
    @Override
    public final synchronized Result setSwitch(int section) throws IOException {

        log.info("Выполняю продажу товара в секции: " + section);

        // секции в устройстве существуют 0-3

        if (section < 0 || section > 3) {

            log.error("Неверно указан номер секции. Возращаю ошибку");

            return new Result(2);
        }

        try {

            protocol.open();

            log.info("Продаю товар");

            int res;

            // Only a value of 1 counts as an accepted sale. Any other value returns code 3 without
            // the device reset or the delivery check.
            if ((res = protocol.readSectionValue(section)) == 1) {
                log.info("Товар успешно продан, сбрасываю устройство");
                protocol.reset();
            } else {
                log.error("Ошибка при выдаче товара: " + res);
                return new Result(3);
            }

            //проверяю факт выдачи
            log.info("Проверяю факт выдачи");

            // жду, пока устройство выдаст товар
            ThreadUtil.sleep(5000);

            // The port stays open and the monitor is held through the 5 s wait, so other calls on
            // this object block until the sale finishes. After the wait the section flag must read
            // 1; otherwise code 1 means the sale was accepted but delivery is not confirmed.
            if ((res = protocol.readSectionFlag(section)) == 1) {
                // таким образом успешная выдача товара
                log.info("Товар успешно выдан");
                return new Result(0);
            } else {
                log.info("Ошибка при выдаче товара: " + res);
                return new Result(1);
            }
        } catch (IOException ex) {

            log.error(ex, ex);
            throw ex;
        } finally {
            protocol.close();
        }
    }

    /**
     * Метод предназначен для определения есть ли  товар в секции или нет
     *
     * @param section номер секции [0,1,2,3]
     * @return true, если товар есть
     * @throws java.io.IOException возбуждается если возникли трудности при  передаче/приеме информации
     */
    @Override
    public final synchronized boolean isSwitchOn(int section) throws IOException {

        log.info("Запрашиваю наличие товара в секции: " + section);

        // An out-of-range section is reported as empty without touching the port.
        if (section < 0 || section > 3) {

            log.error("Неверно указан номер секции. Возращаю отсутсвие");

            return false;
        }

        try {

            protocol.open();
            int res = protocol.readSection(section);
            log.info("Наличие товара: " + res);
            return res == 1;
        } catch (IOException ex) {

            log.error(ex, ex);
            throw ex;
        } finally {
            protocol.close();
        }
    }

}
