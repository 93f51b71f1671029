/*
 * Drives a ccTalk coin acceptor on a serial port as a polling thread, turning the device's
 * buffered credit events into coin notifications and storage entries. On each connection,
 * getCoinInfo reads the device identity, applies sorter paths from a properties file and builds
 * the slot-to-coin table and the bit masks. run then polls every 100 ms: it sends inhibit masks
 * when enable or the maximum sum changes, and it handles new events under the inherited mutex.
 * setMaxSum only stores a value, which the polling thread applies later.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.coin.cctalk.resources.NominalHelper;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator {

    private final SerialPort port;
    private final ccTalkApi api;
    private final DeviceInfo info;
    private final ResourceBundle bundle;
    /**
     * Last event counter value already handled; null until run takes a first reading, which sets
     * it without reporting the events already in the buffer.
     */
    private Integer lastEvent;
    /**
     * Has bit i-1 set for each slot i that getCoinInfo mapped to a known coin; getMask ANDs its
     * result with this, so only recognised slots can be enabled.
     */
    private int enableMask;
    private final Map<Integer, Integer> masks; // Таблица масок. Тип монеты->маска
    /**
     * Maps the device's slot number (1 to 16) to the coin it accepts; processEvents resolves
     * accepted slots through it.
     */
    private final Map<Integer, CashUnit> billTable;
    /**
     * Written by setMaxSum from any thread and read once per poll in processMaxSumChange, hence
     * volatile.
     */
    private volatile Sum maxSum;
    /**
     * Maximum sum last pushed to the device; getMask uses it to leave out coins whose nominal
     * exceeds it.
     */
    private Sum lastMaxSum;

    public Driver(SerialPort port) {
        super("coin");
        this.port = port;
        this.info = new DeviceInfo(DeviceType.CCTalkCoin);
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.cashin.coin.cctalk.messages");

        info.setPort(port.getName());
        api = new ccTalkApi(port);

        billTable = new HashMap<Integer, CashUnit>();
        masks = new HashMap<Integer, Integer>();
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.CCTalkCoin);
        log.info("Serial params: " + port.getParams());

        // Cleared after an I/O error, so the next pass re-opens the port and rebuilds the coin
        // table.
        boolean inited = false;
        // Null forces the first pass to send an inhibit command, whichever way enable is set.
        Boolean lastEnable = null;

        while (!Thread.currentThread().isInterrupted()) {
            try {

                if (!inited) {
                    getCoinInfo();

                    notifyStatus(ValidatorStatus.Init);
                    notifyStatus(ValidatorStatus.Ok);
                    inited = true;

                }

                // Only the first successful poll takes this baseline; lastEvent is not cleared on
                // I/O errors, so after a reconnection counting continues from the previous value.
                if (lastEvent == null) {
                    BufferedCredit bc = api.readBufferedCredit();
                    lastEvent = bc.getEventsCount();
                }

                // Inhibit commands go out only when enable differs from the value last applied,
                // not on every poll.
                if (lastEnable == null || lastEnable != enable) {
                    lastEnable = enable;
                    if (enable) {
                        log.info("Enable coin acceptor, modify inhibit status");
                        api.modifyInhibitStatus(getMask());
                        log.info("Modify master inhibit status");
                        api.modifyMasterInhibitStatus(1);
                        log.info("Success");
                    } else {
                        log.info("Disable coin acceptor");
                        api.modifyInhibitStatus(0);
                        log.info("Disabled");

                        // Events that arrived before the inhibit took effect are still drained, so
                        // those coins are credited.
                        processEvents();
                    }
                }


                // Event handling and mask changes run while holding the inherited mutex,
                // serialising them with any other holder of that lock.
                mutex.lock();
                {
                    processEvents();
                    processMaxSumChange();
                }
                mutex.unlock();

                ThreadUtil.sleep(100);
            } catch (IOException ex) {
                mutex.unlock();
                log.info("I/O error", ex);
                ThreadUtil.sleep(1000);

                // After a one-second pause the port is closed and inited is cleared, so the next
                // pass re-runs getCoinInfo, which opens the port again.
                api.close();
                inited = false;
                notifyStatus(ValidatorStatus.ConnectionError);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so that the loop condition ends the thread.
                Thread.currentThread().interrupt();
            }
        }

        log.info("Stop thread");
    }

    /**
     * A coin may be enabled only when a cash storage is attached and its cashPermit accepts the
     * coin; a null coin or a null storage gives false.
     */
    boolean canStack(CashUnit cu) {
        if (cashStorage == null || cu == null) {
            return false;
        } else {
            return cashStorage.cashPermit(cu);
        }
    }

    /**
     * Builds the inhibit mask, where bit i-1 enables slot i. With no coinUnits configured, it ORs
     * in the masks of the billTable coins that canStack allows. Otherwise it takes each configured
     * coin that is allowed, has a mask and has a nominal within lastMaxSum. Example: a coin in
     * slots 1 and 3 gives 0x0005, and with an enableMask of 0x0007 the result stays 0x0005.
     */
    private int getMask() {
        log.info("Build allowed mask: " + coinUnits);
        if (coinUnits == null || coinUnits.isEmpty()) {
            log.info("Coins not found");
            int allowed = 0;


            for (Map.Entry<Integer, CashUnit> cue : billTable.entrySet()) {
                CashUnit cu = cue.getValue();
                Integer mask = masks.get(cu.getId());

                if (!canStack(cu)) {
                    continue;
                } else {
                    allowed |= mask;
                }

            }


            log.info(			"Allowed mask = " + String.format("0x%04x", allowed));
            log.info(			"Final mask: " + String.format("0x%04x", enableMask & allowed));
            return enableMask & allowed;
        } else {
            int i = 0;
            for (CashUnit cu : coinUnits) {
                Integer mask = masks.get(cu.getId());
                if (!canStack(cu)) {
                    continue;
                }
                if (mask == null) {
                    continue;
                }

                // A null lastMaxSum means no limit has been applied yet, so the nominal does not
                // restrict the coin.
                if (lastMaxSum == null ||
                    lastMaxSum.compareTo(cu.getNominal()) >= 0)
                    i += mask;
            }

            log.info(			"Allowed mask = " + String.format("0x%04x", i));
            log.info(			"Final mask: " + String.format("0x%04x", enableMask & i));
            return enableMask & i;
        }
    }

    private void processEvents() throws IOException {
        // Прочитать информацию о событиях
        BufferedCredit bc = api.readBufferedCredit();
        if (bc.getEventsCount() != lastEvent) {
            // Есть новые события
            int diff = getDiff(bc.getEventsCount(), lastEvent);

            // The counter is advanced before the pairs are handled, so the next poll does not
            // handle these events again.
            lastEvent = bc.getEventsCount();
            log.info("Events in buffer: " + diff);

            // At most five pairs are read from the buffer; any further events since the last poll
            // are only counted in the log.
            if (diff > 5) {
                log.info("Lost data about " + (diff - 5) + " events");
                diff = 5;
            }

            EventPair[] pairs = bc.getEvents();

            for (int i = 0; i < diff; i++) {
                EventPair ep = pairs[i];
                // A first value from 1 to 254 names the slot whose coin was accepted, and the
                // second value is logged as its sorter path.
                if ((ep.getA() > 0) && (ep.getA() < 255)) {
                    log.info("Sorter path: " + ep.getB());
                    log.info("Bill type " + ep.getA() + " validated correctly and sent to cashbox");

                    CashUnit cu = billTable.get(ep.getA());
                    // A slot missing from billTable still reports Ok but credits nothing.
                    if (cu != null) {
                        log.info("Get coin: " + cu);

                        // Listeners are told of the coin first, and then the coin is added to the
                        // cash storage.
                        notifyCash(cu);
                        cashStorage.addCash(cu);
                    }

                    notifyStatus(ValidatorStatus.Ok);
                } else if (ep.getA() == 0) {
                    // Сообщение об ошибке / статусе
                    log.info("Event: " + getEventInfo(ep));

                    // A first value of zero carries a status code in the second value; only codes
                    // 1 and 14 change the reported status, and the rest are just logged with their
                    // bundle text.
                    switch (ep.getB()) {
                        case 1:
                            notifyStatus(ValidatorStatus.Ok);
                            break;

                        case 14:
                            notifyStatus(ValidatorStatus.JammInHead);
                            break;

                        default:
                    }
                } else {
                    log.info("Unknown event: " + ep);
                }
            }
        }
    }

    /**
     * Opens the port, reads the device identity into info, applies the sorter options and rebuilds
     * billTable, masks and enableMask from the coin ids of slots 1 to 16. An I/O error outside a
     * single slot's query is logged and rethrown, so run treats it as a lost connection.
     */
    private void getCoinInfo() throws IOException {
        try {
            log.info("Try to open port " + port.getName());
            api.open();

            api.simplePoll();

            String manufacter = api.requestManufacterId();
            info.setVendor(manufacter);
            log.info("Manufacturer: " + manufacter);

            String product = api.requestProductCode();
            info.setModel(product);
            log.info("Model: " + product);

            int serial = api.requestSerialNumber();
            info.setSerial("" + serial);
            log.info("Serial number: " + serial);

            String software = api.requestSoftwareRevision();
            info.setFirmware(software);
            log.info("Software revision: " + software);

            String catId = api.requestEquipmentCategoryId();
            log.info("Category Id: " + catId);

            // A failed scaling factor query is tolerated, because the value is only logged.
            try {
                String scaleFactor = api.requestCountryScalingFactor("KZ");
                log.info("Scale factor: " + scaleFactor);
            } catch (IOException ex) {
                log.error("Scale factor is unavaliable");
            }

            Map<String, Integer> so = readSorterOptions();
            // A null map means the sorter file could not be read, and the device's sorter paths
            // are left unchanged.
            if (so != null) {
                Integer def = so.get("DEFAULT");
                if (def != null) {
                    log.info("Sorter def=" + def);
                    api.modifyDefaultSorterPath(def);
                    log.info("Def sorter paths: " + api.requestDefaultSorterPath());
                }
            }

            log.info("Get coin description:");

            // Cleared before the slot scan so that tables from an earlier connection do not
            // survive a reconnection.
            billTable.clear();
            masks.clear();

            enableMask = 0;
            for (int i = 1; i <= 16; i++) {
                try {
                    String name = api.requestCoinId(i);

                    // The scan stops at the first slot that returns no id, and later slots are not
                    // queried.
                    if (name == null) {
                        break;
                    }

                    log.info("  id=" + i + ", name=" + name);
                    // An id ending in "A" and two spaces is rewritten, for example "XX1A  "
                    // becomes "XX100A", so it keeps six characters and yields digits at positions
                    // 2 to 4.
                    if (name.endsWith("A  ")) {
                        String newName = name.replace("A  ", "00A");
                        log.warn("Исправляю описание купюры: " + name + "->" + newName);
                        name = newName;
                    }

                    // A sorter option keyed by the coin id string routes this slot to the given
                    // sorter path.
                    if (so != null && so.get(name) != null) {
                        log.info("  sort to->" + so.get(name));
                        api.modifySorterPaths(i, so.get(name));
                    }

                    NominalHelper helper = new NominalHelper(product, software);

                    // Only six-character ids are used: the first two characters select the
                    // CashFactory, and the nominal comes from NominalHelper or, failing that, from
                    // characters 2 to 4 through parsNominal.
                    if (name.length() == 6) {
                        log.debug("name =" + name);
                        String country = name.substring(0, 2);
                        String nominal = helper.getNominal(name);

                        if (nominal == null) {
                            // Помощник не дал ответа, пробуем распарсить
                            nominal = parsNominal(name.substring(2, 5));
                        }

                        CashFactory cf = CashFactory.getInstance(country);
                        if (cf == null) {
                            log.info("Currency is unknown");
                            continue;
                        }

                        // A nominal that is not all digits, such as parsNominal's "######"
                        // fallback, is logged and the slot is skipped.
                        if (nominal.matches("\\d+")) {
                            CashUnit cu = cf.getCoinUnitByNominal(new Sum(Integer.parseInt(nominal)));
                            if (cu != null) {
                                log.info("  " + i + "->Add coin: " + cu);

                                billTable.put(i, cu);

                                // Several slots may hold the same coin, so that coin's mask
                                // gathers one bit per slot; for example, slots 2 and 5 give
                                // 0x0012.
                                int cm = masks.get(cu.getId()) == null ? 0 : masks.get(cu.getId());
                                masks.put(cu.getId(), cm | (1 << (i - 1)));
                                // Each slot is visited once, so adding its bit has the same effect
                                // as setting it.
                                enableMask += 1 << (i - 1);
                            } else {
                                log.error("Coin does not exist in the system table, nominal: "
                                    + nominal + ", country: " + country);
                            }

                        } else {
                            log.info("Nominal is unknown: " + nominal);
                        }
                    } else {
                        log.info("Not specified denomination. Ignored");
                    }

                } catch (IOException ex) {
                    // A slot whose query fails is logged as undefined, and the scan moves on to
                    // the next slot.
                    log.info("  id=" + i + ", name=" + "<undefined>");
                }
            }

            log.info("Coin table: " + billTable);

            log.info("Masks table: ");
            for (Integer key : masks.keySet()) {
                log.info("    " + key + "->" + String.format("%04x", masks.get(key)));
            }

            log.info("Mask: " + String.format("0x%04x ", enableMask));


        } catch (IOException ex) {
            log.error("I/O error", ex);
            throw ex;
        }
    }

    /**
     * Counts the new events between two counter readings. When current is not larger than last,
     * 255 is added, so last 250 and current 3 give 3 - 250 + 255 = 8.
     */
    private int getDiff(int current, int last) {
        if (current > last) {
            return current - last;
        } else {
            return current - last + 255;
        }
    }

    private String getEventInfo(EventPair ep) {
        try {
            // Looks up the text under "coin.error." plus the second value; a missing key yields
            // "Unknown status" instead of an exception.
            String msg = bundle.getString("coin.error." + ep.getB());
            return msg + "," + ep;
        } catch (Throwable ex) {
            return "Unknown status, " + ep;
        }
    }

    @Override
    public String toString() {
        return "CoinAccetor[ccTalk]";
    }

    @Override
    public void setMaxSum(Sum sum) {
        // Only records the limit; the polling thread pushes a new mask in processMaxSumChange on a
        // later pass while enabled.
        log.info("Change max sum: " + sum);
        maxSum = sum;
    }

    // Вычитывает массив sorterOptions из properties файла
    private Map<String, Integer> readSorterOptions() {
        Properties prop = new Properties();
        FileInputStream fis = null;

        try {
            // Reads resources/payout/sorter under the application home and keeps only values made
            // of digits, keyed by property name.
            fis = new FileInputStream(PathUtils.getAppHome() + "/resources/payout/sorter");
            prop.load(fis);

            // Сформировать результирующую таблицу
            Map<String, Integer> res = new HashMap<String, Integer>();
            for (String p : prop.stringPropertyNames()) {
                String v = prop.getProperty(p);
                if (v != null && v.matches("^\\d+$")) {
                    res.put(p, Integer.parseInt(v));
                }
            }

            log.info("Sorter options: " + res);
            return res;

        } catch (IOException ex) {
            // Ошибка при чтении. Вернуть null
            return null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /** Обрабатывает строку из 3-х символов и пытается вычленить из нее номинал
     * @param source строка
     * @return очищенный номинал
     */
    private String parsNominal(String source) {
        // Returned unchanged when the source does not match the pattern, giving callers a
        // non-numeric result.
        String result = "######";
        if (source.matches("\\d{0,3}[KMkmGg]{0,1}\\d{0,1}")) {
            Matcher m = Pattern.compile("(\\d{0,3})([KMkmGg]{0,1})(\\d{0,1})").matcher(source);

            if (m.find()) {
                int cel = (m.group(1) != null && !m.group(1).isEmpty()) ? Integer.parseInt(m.group(1)) : 0;
                String step = m.group(2);
                int ost = (m.group(3) != null && !m.group(3).isEmpty()) ? Integer.parseInt(m.group(3)) : 0;
                int exponent = 0;

                if ("k".equals(step.toLowerCase())) {
                    exponent = 3;
                } else if ("m".equals(step.toLowerCase())) {
                    exponent = 6;
                } else if ("g".equals(step.toLowerCase())) {
                    exponent = 9;
                }

                // Digits before the letter are scaled by its power of ten, and a digit after it by
                // one power less: "1K5" gives 1*1000 + 5*100 = 1500, while "050", which has no
                // letter, gives 50.
                result = "" + (cel * (int) Math.pow(10, exponent) + ost * (int) Math.pow(10, exponent > 0 ? exponent - 1 : 0));
            }
        }

        return result;
    }

    private void processMaxSumChange() throws IOException {
        // maxSum is read once so that a concurrent setMaxSum cannot change it between the
        // comparison and the assignment.
        final Sum ms = maxSum;
        // The mask is re-sent only while enabled. A limit changed while disabled is applied on the
        // first poll after enabling, since lastMaxSum still holds the old value.
        if (enable && ((lastMaxSum == null && ms != null) ||
                        (lastMaxSum != null && !lastMaxSum.equals(ms)))) {
                lastMaxSum = ms;
                log.info("Modify mask");
                api.modifyInhibitStatus(getMask());
                log.info("Done");
            }
    }
}
