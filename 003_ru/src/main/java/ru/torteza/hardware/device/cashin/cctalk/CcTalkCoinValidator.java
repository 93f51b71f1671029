/*
 * Runs a ccTalk coin acceptor on its own polling thread. The first loop, and any loop after an I/O
 * error, calls initDevice: it opens the port, fills deviceInfo, applies sorter settings and maps
 * the device's coin slots to system cash units. The loop then takes a baseline event counter and
 * writes the inhibit mask whenever enabled changes. About every 100 ms it credits new buffered
 * coins to listeners and cashStorage. It also rebuilds the mask when processSum has changed the
 * maximum sum. After an I/O error it waits a second, closes the protocol, reports ConnectionError
 * and initialises again.
 */
package ru.torteza.hardware.device.cashin.cctalk;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.coin.resources.CoinResources;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public final class CcTalkCoinValidator extends BaseCashValidator {

    private final SerialPort port;

    /**
     * Low-level ccTalk command wrapper over the same port; every device call in this class goes
     * through it.
     */
    private final CctalkCoinValidator protocol;

    private final DeviceInfo deviceInfo;

    /**
     * Device coin slot (1 to 16) to the cash unit matched for it in initDevice; processEvents uses
     * it to turn an event type into a coin.
     */
    private final Map<Integer, CashUnit> coinsByIndex;

    /**
     * Cash unit id to the bitmask of slots holding that coin. Slots sharing a coin OR their bits
     * together, so slots 2 and 5 give 0x0012.
     */
    private final Map<Integer, Integer> maskById;

    private final ResourceBundle messages;

    /**
     * Last device event counter seen; null until the first read in run, which sets the baseline
     * without crediting anything.
     */
    private Integer lastCount;

    /**
     * One bit per slot matched to a known coin; buildAllowedMask ANDs its result with this so
     * unmatched slots stay inhibited.
     */
    private int enabledMask;

    /**
     * Volatile so a value stored by processSum is visible to the polling loop, which reads it in
     * updateMask.
     */
    private volatile Sum maxSum;

    /**
     * The maxSum value the current inhibit mask was built with; buildAllowedMask filters coins by
     * this copy rather than by maxSum.
     */
    private Sum appliedMaxSum;

    public CcTalkCoinValidator(SerialPort port) {
        super("coin");

        this.port = port;
        this.deviceInfo = new DeviceInfo(DeviceType.CCTalkCoin);
        this.messages = ResourceBundle.getBundle(
                "ru.torteza.hardware.device.cashin.coin.cctalk.messages");
        deviceInfo.setPort(port.getName());
        protocol = new CctalkCoinValidator(port);
        coinsByIndex = new HashMap<Integer, CashUnit>();
        maskById = new HashMap<Integer, Integer>();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void run() {
        logger.info("Start thread");
        logger.info("Device type: " + DeviceType.CCTalkCoin);
        logger.info("Serial params: " + port.getParams());
        boolean inited = false;
        // Null forces the enable or disable branch to run on the first pass.
        Boolean lastEnable = null;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    initDevice();

                    notifyStatus(ValidatorStatus.Init);
                    notifyStatus(ValidatorStatus.Ok);
                    inited = true;
                }
                // Only the first counter read fills lastCount, so coins already in the buffer at
                // start are not credited.
                if (lastCount == null) {
                    BufferedCredit bc = protocol.readCreditResult();
                    lastCount = bc.getCount();
                }
                // The mask is rewritten only when enabled changes, not on every pass.
                if (lastEnable == null || lastEnable != enabled) {
                    lastEnable = enabled;
                    if (enabled) {
                        logger.info("Enable coin acceptor, modify inhibit status");
                        int allowedMask = buildAllowedMask();
                        // Slot inhibits are set before the master inhibit via enable(1), so
                        // accepted coins are already limited once the device is enabled.
                        protocol.setInhibitMask(allowedMask);

                        logger.info("Modify master inhibit status");
                        protocol.enable(1);

                        logger.info("Success");
                    } else {
                        logger.info("Disable coin acceptor");
                        protocol.setInhibitMask(0);
                        logger.info("Disabled");
                        // Coins buffered before the disable took effect are still credited here.
                        processEvents();
                    }
                }

                // Held while events are polled and the mask may be rewritten; the catch block
                // below also releases it on I/O failure.
                commandGate.lockNow();
                processEvents();

                updateMask();

                commandGate.release();
                ThreadUtil.sleep(100);
            } catch (IOException ex) {
                // Reset inited so the next pass reopens the port and rebuilds the coin tables.
                commandGate.release();
                logger.info("I/O error", ex);
                ThreadUtil.sleep(1000);
                protocol.close();
                inited = false;
                notifyStatus(ValidatorStatus.ConnectionError);
            } catch (InterruptedException e1) {
                // Restores the interrupt flag so the while condition ends the loop.
                Thread.currentThread().interrupt();
            }
        }
        logger.info("Stop thread");
    }

    /**
     * False when there is no storage or no unit; otherwise the storage decides.
     */
    private boolean isCashPermitted(CashUnit cu) {
        if (cashStorage == null) {
            return false;
        }

        if (cu == null) {
            return false;
        }

        return cashStorage.cashPermit(cu);
    }

    /**
     * With no configured coinUnits, it ORs the masks of every matched slot the storage permits and
     * ignores appliedMaxSum. Otherwise it adds the masks of configured units that are permitted,
     * have slots and are within appliedMaxSum. Example: A (nominal 1) has mask 0x0001 and B
     * (nominal 10) has 0x0006; with appliedMaxSum 5 the result is 0x0001.
     */
    private int buildAllowedMask() {
        logger.info("Build allowed mask: " + coinUnits);

        int mask;
        if (coinUnits == null || coinUnits.isEmpty()) {
            logger.info("Coins not found");
            mask = 0;
            for (Map.Entry<Integer, CashUnit> cue : coinsByIndex.entrySet()) {
                CashUnit cu = cue.getValue();
                Integer mm = maskById.get(cu.getId());

                if (isCashPermitted(cu)) {
                    mask |= mm;
                }
            }
        } else {
            mask = 0;
            for (CashUnit cu : coinUnits) {
                Integer mm = maskById.get(cu.getId());

                if (isCashPermitted(cu) && mm != null) {
                    // A null appliedMaxSum means no limit; a unit whose nominal exceeds it is
                    // skipped.
                    if (!(appliedMaxSum == null
                            || (appliedMaxSum.compareTo(cu.getNominal()) >= 0))) {
                        continue;
                    }

                    mask += mm;
                }
            }
        }

        logger.info("Allowed mask = " + String.format("0x%04x", mask));
        logger.info("Final mask: " + String.format("0x%04x", enabledMask & mask));
        return enabledMask & mask;
    }

    /**
     * Works out how many new events arrived from the change in the counter and handles at most the
     * first five buffer entries. Any beyond five are only logged as lost.
     */
    private void processEvents() throws IOException {
        BufferedCredit bc = protocol.readCreditResult();
        if (bc.getCount() != lastCount) {
            // Handles the counter wrapping; see counterDelta.
            int diff = counterDelta(bc.getCount(), lastCount);
            lastCount = bc.getCount();
            logger.info("Events in buffer: " + diff);
            if (diff > 5) {
                logger.info("Lost data about " + (diff - 5) + " events");
                diff = 5;
            }

            CoinEvent[] pairs = bc.getEvents();
            for (int i = 0; i < diff; ++i) {
                CoinEvent ep = pairs[i];
                // Types 1 to 254 are slot numbers. A slot with no matched coin still reports Ok
                // but is not credited.
                if (ep.getType() > 0 && ep.getType() < 255) {
                    logger.info("Sorter path: " + ep.getSorterPath());
                    logger.info("Bill type " + ep.getType()
                            + " validated correctly and sent to cashbox");

                    // A matched coin goes to listeners first and is then added to cashStorage.
                    CashUnit cu = coinsByIndex.get(ep.getType());
                    if (cu != null) {
                        logger.info("Get coin: " + cu);
                        notifyListeners(cu);
                        cashStorage.addCash(cu);
                    }

                    notifyStatus(ValidatorStatus.Ok);
                } else if (ep.getType() == 0) {
                    // Ошибка
                    logger.info("Event: " + describeEvent(ep));
                    // With type 0 the sorter path holds a status code: 0x01 maps to Ok, 0x0E to
                    // JammInHead, and other codes are only logged.
                    switch (ep.getSorterPath()) {
                    case 0x01:
                        notifyStatus(ValidatorStatus.Ok);
                        break;
                    case 0x0E:
                        notifyStatus(ValidatorStatus.JammInHead);
                        break;
                    default:
                    }
                } else {
                    logger.info("Unknown event: " + ep);
                }
            }
        }
    }

    /**
     * Steps run in order: open, poll, then the identity queries that fill deviceInfo. Next come
     * the scaling factor, which is only logged, the sorter defaults, and the scan of coin slots.
     */
    private void initDevice() throws IOException {
        try {
            logger.info("Try to open port " + port.getName());
            protocol.open();
            protocol.poll();
            String manufacter = protocol.getManufacturerId();
            deviceInfo.setVendor(manufacter);
            logger.info("Manufacturer: " + manufacter);
            String product = protocol.getProductCode();
            deviceInfo.setModel(product);
            logger.info("Model: " + product);
            int serial = protocol.getSerialNumber();
            deviceInfo.setSerial(String.valueOf(serial));
            logger.info("Serial number: " + serial);
            String software = protocol.getBuildCode();
            deviceInfo.setFirmware(software);
            logger.info("Software revision: " + software);
            String catId = protocol.getEquipmentCategory();

            logger.info("Category Id: " + catId);
            // Failure here is only logged, so a device without this reply still initialises.
            try {
                String scaleFactor = protocol.getCountryScalingFactor("KZ");
                logger.info("Scale factor: " + scaleFactor);
            } catch (IOException e1) {
                logger.error("Scale factor is unavaliable");
            }
            Map<String, Integer> so = loadSorterConfig();
            // A DEFAULT entry from the sorter file is sent through setInhibitStatus, and the value
            // read back is logged.
            if (so != null && null != so.get("DEFAULT")) {
                Integer def = so.get("DEFAULT");
                logger.info("Sorter def=" + def);
                protocol.setInhibitStatus(def);
                logger.info("Def sorter paths: " + protocol.getInhibitStatus());
            }

            logger.info("Get coin description:");
            // Cleared so a re-init after an error rebuilds the tables from scratch.
            coinsByIndex.clear();
            maskById.clear();
            enabledMask = 0;
            // A null coin id ends the scan early; an IOException skips just that slot.
            for (int i = 1; i <= 16; ++i) {
                try {
                    String name;
                    if ((name = protocol.getCoinId(i)) == null) {
                        break;
                    }
                    logger.info("  id=" + i + ", name=" + name);

                    // Rewrites a trailing "A" plus two spaces as "00A", so "RU1A  " becomes
                    // "RU100A" and keeps the 6-character form.
                    if (name.endsWith("A  ")) {
                        String newName = name.replace("A  ", "00A");
                        logger.warn("Исправляю описание купюры: " + name + "->" + newName);
                        name = newName;
                    }
                    // A sorter file entry keyed by the normalised name sets that slot's sorter
                    // path.
                    if (so != null && null != so.get(name)) {
                        // mapping
                        logger.info("  sort to->" + (so.get(name)));
                        protocol.setPath(i, so.get(name));
                    }

                    CoinResources helper = new CoinResources(product, software);

                    // Only 6-character names are decoded: a 2-character country and a 3-character
                    // value code at positions 2 to 4. The last character is ignored.
                    if (name.length() == 6) {
                        logger.debug("name =" + name);
                        String country = name.substring(0, 2);
                        // Text from CoinResources for this product and firmware wins over parsing
                        // the value code.
                        String nominal = helper.getText(name);
                        if (nominal == null) {
                            nominal =
                                    parseNominal(name.substring(2, 5));

                        }
                        CashSchemeRegistry cf = CashSchemeRegistry.forCurrency(country);
                        if (cf != null) {
                            // The value must be all digits. The parseNominal failure marker
                            // "######" fails this check, so that slot is left out.
                            if (nominal.matches("\\d+")) {
                                CashUnit cu = cf.findCoin(
                                        new Sum(Integer.parseInt(nominal)));
                                if (cu != null) {
                                    logger.info(
                                            "  " + i + "->Add coin: " + cu);
                                    coinsByIndex.put(i, cu);
                                    int cm = maskById.get(cu.getId()) == null ? 0
                                            : maskById.get(cu.getId());
                                    // Slot i sets bit i-1, so slot 3 gives 0x0004.
                                    maskById.put(cu.getId(), cm | (1 << (i - 1)));
                                    enabledMask += 1 << (i - 1);
                                } else {
                                    logger.error(
                                            "Coin does not exist in the system table, nominal: " +
                                                    nominal + ", country: " + country);
                                }
                            } else {
                                logger.info("Nominal is unknown: " + nominal);
                            }
                        } else {
                            logger.info("Currency is unknown");
                        }
                    } else {
                        logger.info("Not specified denomination. Ignored");
                    }
                } catch (IOException e) {
                    logger.info("  id=" + i + ", name=<undefined>");
                }
            }
            logger.info("Coin table: " + coinsByIndex);
            logger.info("Masks table: ");
            for (Integer key : maskById.keySet()) {
                logger.info(
                        "    " + key + "->" + String.format("%04x", maskById.get(key)));
            }

            logger.info("Mask: " + String.format("0x%04x ", enabledMask));
        } catch (IOException ex) {
            logger.error("I/O error", ex);
            throw ex;
        }
    }

    /**
     * When current is not above last, the counter is taken to have wrapped: last 250 and current 3
     * give 8. Equal values give 255, but processEvents only calls this when the values differ.
     */
    private static int counterDelta(int current, int last) {
        return current > last ? current - last : (current - last + 255);
    }

    private String describeEvent(CoinEvent ep) {
        try {
            // The key is "coin.error." plus the sorter path. A missing key, or any other failure,
            // falls back to the "Unknown status" text.
            String msg = messages.getString("coin.error." + ep.getSorterPath());
            return msg + "," + ep;
        } catch (Throwable e1) {
            return "Unknown status, " + ep;
        }
    }

    @Override
    public String toString() {
        return "CoinAccetor[ccTalk]";
    }

    /**
     * Only stores the value; the polling loop applies it later through updateMask.
     */
    @Override
    public void processSum(Sum sum) {
        logger.info("Change max sum: " + sum);
        maxSum = sum;
    }

    /**
     * Reads resources/payout/sorter under the app home and keeps only entries whose values are all
     * digits. It returns null when the file can't be read, and initDevice then skips all sorter
     * settings.
     */
    private Map<String, Integer> loadSorterConfig() {
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(
                    PathUtils.getAppHome() + "/resources/payout/sorter");
            prop.load(fis);
            Map<String, Integer> res = new HashMap<String, Integer>();
            String v;
            for (String p : prop.stringPropertyNames()) {
                if ((v = prop.getProperty(p)) != null && v.matches("^\\d+$")) {
                    res.put(p, Integer.parseInt(v));
                }
            }
            logger.info("Sorter options: " + res);
            return res;
        } catch (IOException e1) {
            return null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Decodes up to three digits, an optional K, M or G (in either case) and an optional digit
     * after it. The letter scales the first number by 10^3, 10^6 or 10^9, and the trailing digit
     * by one power less. So "100" gives 100 and "2K5" gives 2000 + 500 = 2500. Any other input
     * returns "######".
     */
    private static String parseNominal(String source) {
        int cel, ost;
        String step;
        Matcher m;
        String result = "######";

        if (source.matches("\\d{0,3}[KMkmGg]{0,1}\\d{0,1}")) {
            m = Pattern.compile("(\\d{0,3})([KMkmGg]{0,1})(\\d{0,1})")
                    .matcher(source);
            if (m.find()) {
                cel = m.group(1) != null && !m.group(1).isEmpty()
                        ? Integer.parseInt(m.group(1))
                        : 0;
                step = m.group(2);
                ost = m.group(3) != null && !m.group(3).isEmpty()
                        ? Integer.parseInt(m.group(3))
                        : 0;
                int exponent = 0;
                if ("k".equals(step.toLowerCase())) {
                    exponent = 3;
                } else if ("m".equals(step.toLowerCase())) {
                    exponent = 6;
                } else if ("g".equals(step.toLowerCase())) {
                    exponent = 9;
                }
                result = String.valueOf(cel * (int) Math.pow(10, exponent)
                        + ost * (int) Math.pow(10, exponent > 0 ? exponent - 1 : 0));
            }
        }

        return result;
    }

    /**
     * Runs only while enabled, and only when maxSum differs from appliedMaxSum, including a change
     * to or from null. It stores the new value first so buildAllowedMask filters with it.
     */
    private void updateMask() throws IOException {
        Sum ms = maxSum;
        if (enabled) {
            if (appliedMaxSum == null && ms != null || appliedMaxSum != null &&
                    !appliedMaxSum.equals(ms)) {
                appliedMaxSum = ms;
                logger.info("Modify mask");
                int allowedMask = buildAllowedMask();
                protocol.setInhibitMask(allowedMask);
                logger.info("Done");
            }
        }
    }
}
