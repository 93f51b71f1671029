/*
 * Runs a serial coin acceptor as a validator thread that loops until interrupted. Each pass opens
 * and initialises the device if needed, syncs channel inhibits and the DTR line with the enabled
 * flag, then polls for one coin event. Initialisation disables channels 0 to 11 and fills a fixed
 * channel-to-coin table, and applyChannelEnables opens only the channels whose coin the cash
 * storage permits. Coin events reach onCoinAccepted from Eu9Connection's polling, which run drives
 * on this same thread; each coin is sent to listeners and added to storage. An I/O error closes
 * the connection and forces a full re-initialisation on the next pass.
 */
package ru.torteza.hardware.device.cashin.eu9;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Приемник монет EU9.
 */
public final class Eu9CoinAcceptor extends BaseCashValidator implements
        CoinListener {

    private final SerialPort port;
    private final Eu9Connection connection;
    private final DeviceInfo deviceInfo;

    /**
     * Maps a channel index (0 to 10) to its coin unit; a null unit counts as not permitted.
     */
    private final Map<Integer, CashUnit> coinTable;
    private final CashSchemeRegistry cashFactory;

    public Eu9CoinAcceptor(SerialPort port, String currencyCode) {
        super("coin");
        this.port = port;

        deviceInfo = new DeviceInfo(DeviceType.EU9Coin);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("EU-9");
        deviceInfo.setModel("EU-9");

        // The port is not opened here; initCoins opens it on the first pass of run.
        connection = new Eu9Connection(port, logger);
        coinTable = new HashMap<Integer, CashUnit>();
        cashFactory = CashSchemeRegistry.forCurrency(currencyCode);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void run() {
        logger.info("Start thread");
        logger.info("Device type: " + DeviceType.EU9Coin);
        logger.info("Serial params: " + port.getParams());

        boolean inited = false;
        // A null value forces the enable/disable block to run; it is reset after every init so a
        // reconnected device gets its channel settings again.
        Boolean lastEnable = null;
        connection.setListener(this);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // инициализация приемника
                if (!inited) {
                    initCoins();
                    inited = true;
                    lastEnable = null;
                    notifyStatus(ValidatorStatus.Init);
                }
                // включение/выключение приема монет
                if (lastEnable == null || lastEnable != enabled) {
                    lastEnable = enabled;
                    if (enabled) {
                        logger.info("Enable coin acceptor, modify inhibit status");
                        // Channels are set before DTR is raised, so only permitted coins are
                        // active once acceptance starts.
                        applyChannelEnables();
                        logger.info("Enable coin acceptor");
                        connection.setDtr(true);
                        logger.info("Success");

                    } else {
                        logger.info("Disable coin acceptor");
                        // отключить прием монет на каналах
                        applyChannelEnables();
                        // запретить прием
                        connection.setDtr(false);
                        // обработать оставшиеся события
                        logger.info("Disabled, process events");
                        // After DTR is dropped, waits 200 ms and reads at most one pending event
                        // so a coin already in flight is still counted.
                        ThreadUtil.sleep(200L); // пропустить ненужные события
                        connection.pollEvent(0);
                        logger.info("Done");
                    }
                }

                // проверить есть ли вставленные монеты
                connection.pollEvent(0);
                // Poll interval of 100 ms; each pass without an I/O error reports Ok.
                ThreadUtil.sleep(100L);

                notifyStatus(ValidatorStatus.Ok);

            } catch (IOException ex) {
                logger.info("I/O error", ex);

                // Clearing inited makes the next pass reopen the port and rebuild the coin table;
                // the 1 s pause keeps a missing device from being retried in a tight loop.
                inited = false;
                connection.close();
                ThreadUtil.sleep(1000L);

                notifyStatus(ValidatorStatus.ConnectionError);

            }
        }

        // Reached only after interruption; acceptance is switched off and a failure here is only
        // logged.
        logger.info("Disable coin acceptor");
        try {
            connection.setDtr(false);
        } catch (IOException ex) {
            logger.error("Error on set disable", ex);
        }

        logger.info("Stop thread");
    }

    private void initCoins() throws IOException {
        try {
            logger.info("Try to open port " + port.getName());
            connection.open();
            logger.info("Disable channels");
            // Every channel is inhibited before the table is built, so nothing is accepted until
            // applyChannelEnables runs.
            for (int i = 0; i < 12; i++) {
                connection.disableChannel(i);
            }

            // информация о каналах задается "вручную"
            logger.info("Get coin description:");
            coinTable.clear();
            // The table is fixed in code, not read from the device; amounts are in minor units,
            // and channels 3, 4, 6, 7, 9 and 10 all map to the same 1000 coin.
            coinTable.put(0, cashFactory.findCoin(new Sum(100))); // Рубль
            coinTable.put(1, cashFactory.findCoin(new Sum(200))); // 2-а рубля
            coinTable.put(2, cashFactory.findCoin(new Sum(500))); // 5-ть рублей
            coinTable.put(3, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            coinTable.put(4, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            coinTable.put(5, cashFactory.findCoin(new Sum(500))); // 5 рублей
            coinTable.put(6, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            coinTable.put(7, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            coinTable.put(8, cashFactory.findCoin(new Sum(500))); // 5 рублей
            coinTable.put(9, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            coinTable.put(10, cashFactory.findCoin(new Sum(1000))); // 10 рублей
            logger.info("Coin table: " + coinTable);

        } catch (IOException ex) {
            logger.error("I/O error", ex);
            throw ex;
        }
    }

    private void applyChannelEnables() throws IOException {
        logger.info("Modify channels");
        // Sends an enable or disable command for every table key, so each pass fully sets all 11
        // channels from current storage permissions.
        for (Integer i : coinTable.keySet()) {
            final CashUnit unit = coinTable.get(i);
            if (isCashPermitted(unit)) {
                logger.info("Enable channel: " + i);
                connection.enableChannel(i);
            } else {
                logger.info("Disable channel: " + i);
                connection.disableChannel(i);
            }
        }
        logger.info("Done");
    }

    /**
     * оповестить слушателей, если есть описание монеты
     */
    @Override
    public void onCoinAccepted(int nominalRub) {
        logger.info("Get coin: " + nominalRub);
        if (cashFactory != null) {
            // The nominal is scaled by 100 to match the table's minor units, e.g. 5 becomes
            // Sum(500), the unit of channels 2, 5 and 8.
            final CashUnit cu = cashFactory.findCoin(new Sum(nominalRub * 100));
            logger.info("Get coin: " + cu);
            if (cu != null) {
                // Listeners are told before the coin is added to storage.
                notifyListeners(cu);
                // добавить монету в кассу
                cashStorage.addCash(cu);
            }
        } else {
            logger.error("Cash factory is null");
        }
    }

    private boolean isCashPermitted(final CashUnit cu) {
        // Returns false when there is no storage or no unit, so such channels are disabled.
        return cashStorage != null && cu != null ? cashStorage.cashPermit(cu)
                : false;
    }

}
