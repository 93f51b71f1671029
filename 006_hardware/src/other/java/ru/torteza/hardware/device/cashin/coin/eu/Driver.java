/*
 * Drives an EU-9 coin acceptor from its own thread. run loops until the thread is interrupted. It
 * initialises after start or after any I/O error, applies the inherited enable flag to the
 * hardware whenever that flag changes, and otherwise polls for events roughly every 100 ms. The
 * driver registers itself as EU9Api's listener, so coin events read during any API call come back
 * through onCoin, which reports the coin and adds it to cash storage. The channel-to-coin table
 * built at init decides which channels processChannels opens, depending on whether storage permits
 * each coin.
 */
package ru.torteza.hardware.device.cashin.coin.eu;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator implements EventListener {

    private final SerialPort port; //последовательный порт
    private final EU9Api api;
    private final DeviceInfo info;
    private final Map<Integer, CashUnit> billTable;
    private final CashFactory cf;

    public Driver(SerialPort port, String currency) {
        super("coin");
        this.port = port;
        info = new DeviceInfo(DeviceType.EU9Coin);
        info.setPort(port.getName());
        info.setVendor("EU-9");
        info.setModel("EU-9");
        api = new EU9Api(port, log);
        billTable = new HashMap<Integer, CashUnit>();
        cf = CashFactory.getInstance(currency);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.EU9Coin);
        log.info("Serial params: " + port.getParams());
        // Both values are loop-local: inited false forces getCoinInfo on the next pass, and
        // lastEnable null forces the enable and channel state to be applied again.
        boolean inited = false;
        Boolean lastEnable = null;
        api.setListener(this);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    getCoinInfo();

                    inited = true;
                    // getCoinInfo has just disabled every channel, so lastEnable is cleared to
                    // make the block below reapply the current enable state.
                    lastEnable = null;
                    notifyStatus(ValidatorStatus.Init);
                }
                //Проверка включения приемника монет
                if (lastEnable == null || lastEnable != enable) {
                    lastEnable = enable;

                    if (enable) {
                        log.info("Enable coin acceptor, modify inhibit status");
                        // Channels are set before DTR is raised, so only coins that storage
                        // permits are accepted once the acceptor is on.
                        processChannels();
                        log.info("Enable coin acceptor");
                        api.setEnable(true);

                        log.info("Success");
                    } else {
                        log.info("Disable coin acceptor");
                        processChannels();
                        api.setEnable(false);
                        log.info("Disabled, process events");
                        // After DTR drops, the loop waits 200 ms and reads at most one pending
                        // event, so a coin reported just before disabling still reaches onCoin.
                        ThreadUtil.sleep(200);
                        api.readEvent(0);
                        log.info("Done");
                    }
                }

                // readEvent(0) returns at once when nothing is buffered, so the 100 ms sleep sets
                // the polling pace.
                api.readEvent(0);
                ThreadUtil.sleep(100);
                notifyStatus(ValidatorStatus.Ok);

            } catch (IOException ex) {
                log.info("I/O error", ex);
                // An I/O error resets both state values, closes the port, waits one second and
                // reports ConnectionError; the next pass reopens the port through getCoinInfo.
                inited = false;
                lastEnable = null;
                api.close();
                ThreadUtil.sleep(1000);

                notifyStatus(ValidatorStatus.ConnectionError);

            }

        }
        // Reached only after interruption; the acceptor is switched off, and a failure here is
        // logged but not rethrown.
        log.info("Disable coin acceptor");
        try {
            api.setEnable(false);
        } catch (IOException ex) {
            log.error("Error on set disable", ex);
        }
        log.info("Stop thread");
    }

    /**
     * Получение информации о модуле приемника монет, таблицы соответствия
     * каналов, денежных единиц и т. п.
     */
    private void getCoinInfo() throws IOException {
        try {
            log.info("Try to open port " + port.getName());
            api.open();
            //Получение сведений о модуле приемника монет
            log.info("Disable channels");
            // All 12 channels are closed, but the table below maps only channels 0 to 10, so
            // processChannels never opens channel 11.
            for (int i = 0; i < EU9Api.CHANNEL_COUNT; i++) {
                api.disableChannel(i);
            }

            log.info("Get coin description:");
            billTable.clear();
            // Nominals are multiplied by 100 in the same way as in onCoin, so a coin event with
            // nominal 5 resolves to the same unit as channels 2, 5 and 8.
            billTable.put(0, cf.getCoinUnitByNominal(new Sum(1 * 100)));
            billTable.put(1, cf.getCoinUnitByNominal(new Sum(2 * 100)));
            billTable.put(2, cf.getCoinUnitByNominal(new Sum(5 * 100)));
            billTable.put(3, cf.getCoinUnitByNominal(new Sum(10 * 100)));
            billTable.put(4, cf.getCoinUnitByNominal(new Sum(10 * 100)));
            billTable.put(5, cf.getCoinUnitByNominal(new Sum(5 * 100)));
            billTable.put(6, cf.getCoinUnitByNominal(new Sum(10 * 100)));
            billTable.put(7, cf.getCoinUnitByNominal(new Sum(10 * 100)));
            billTable.put(8, cf.getCoinUnitByNominal(new Sum(5 * 100)));
            billTable.put(9, cf.getCoinUnitByNominal(new Sum(10 * 100)));
            billTable.put(10, cf.getCoinUnitByNominal(new Sum(10 * 100)));

            log.info("Coin table: " + billTable);
        } catch (IOException ex) {
            log.error("I/O error", ex);
            throw ex;
        }

    }

    /**
     * Блокировка и разблокировка работы каналов, в зависимости от того,
     * разрешен ли прием денежной единицы канала.
     */
    private void processChannels() throws IOException {
        log.info("Modify channels");
        // A channel is opened only if its unit is non-null and storage permits it; otherwise it is
        // closed.
        for (Integer i : billTable.keySet()) {
            CashUnit cu = billTable.get(i);
            if (canStack(cu)) {
                log.info("Enable channel: " + i);
                api.enableChannel(i);
            } else {
                log.info("Disable channel: " + i);
                api.disableChannel(i);
            }
        }
        log.info("Done");
    }

    /**
     * Возникло событие - прием монеты.
     *
     * @param nominal номинал монеты в условных единицах.
     */
    @Override
    public void onCoin(int nominal) {
        log.info("Get coin: " + nominal);
        if (cf != null) {
            // The event's nominal is scaled by 100 to match the table. If the factory returns no
            // unit, the coin is only logged.
            CashUnit cu = cf.getCoinUnitByNominal(new Sum(nominal * 100));
            log.info("Get coin: " + cu);
            if (cu != null) {
                notifyCash(cu);
                // Listeners are notified before the coin is added to storage.
                cashStorage.addCash(cu);
            }
        } else {
            log.error("Cash factory is null");
        }
    }

    /**
     * Возможность принудительно запретить принимать купюры. Например, коробка
     * переполнена.
     *
     * @param cu денежная единица.
     * @return true, если купюра может быть принята.
     */
    boolean canStack(final CashUnit cu) {
        // With no storage or no unit the answer is false, which keeps that channel disabled.
        if (cashStorage == null || cu == null) {
            return false;
        }

        return cashStorage.cashPermit(cu);
    }

}
