/*
 * Adapts the generic AT command API to the platform modem interface and also serves as its own
 * software watchdog. init and getSignalLevel first bring the modem to a known state through reset.
 * init, getNetworkInfo, getSignalLevel and resetModem wrap any ModemException in an IOException.
 * init caches ModemInfo after its first successful run. The vendor it reads is kept for later
 * choices: whether USSD uses PDU encoding and which power-off request resetModem sends. open and
 * close only delegate to the API.
 */
package ru.torteza.hardware.mod.gsm.driver;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.modem.Api;
import ru.torteza.hdw.dev.modem.ModOptions;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.hdw.dev.modem.ModemInfo;
import ru.torteza.hdw.dev.modem.NetworkInfo;
import ru.torteza.hdw.dev.modem.NotRegisteredException;
import ru.torteza.hdw.dev.modem.OpenException;
import ru.torteza.hdw.dev.modem.Registration;
import ru.torteza.hdw.dev.modem.SoftwareWatchdog;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

public class Driver implements ru.torteza.hdw.dev.modem.Modem, SoftwareWatchdog {
    private final String type;
    private final SerialPort port;
    private final ModOptions options;
    private final Logger log;

    private GenericModemApi api;
    private ModemInfo info;
    /**
     * Read during init and reused by getNetworkInfo and resetModem; null until init has read it or
     * getNetworkInfo has fetched it.
     */
    private String vendor;

    public Driver(String type, SerialPort port, ModOptions options, Logger log) {
        if (type == null) {
            throw new NullPointerException("Type is not set");
        } else if (port == null) {
            throw new NullPointerException("SerialPort is not set");
        } else if (options == null) {
            throw new NullPointerException("ModOptions is not set");
        } else if (log == null) {
            throw new NullPointerException("Logger is not set");
        }
        this.type = type;
        this.port = port;
        this.options = options;
        this.log = log;

        this.api = new GenericModemApi(port, log);
    }

    @Override
    public ModemInfo init() throws IOException {
        try {
            // Reset runs on every call, even when info is already cached, so each init also
            // returns the modem to a known state.
            reset();
            if (info == null) {
                log.info("Get modem info");
                this.vendor = api.getVendor();
                log.info("Vendor: " + vendor);
                String model = api.getModel();
                log.info("Model: " + model);
                String firmare = api.getFirmware();
                log.info("Firmvare: " + firmare);

                DeviceInfo di = new DeviceInfo((short) 6, type);
                di.setVendor(vendor);
                di.setModel(model);
                di.setFirmware(firmare);
                di.setPort(SerialFmt.format(port));
                // IMEI and IMSI stay 0 when their request fails; if only the IMSI request fails,
                // the IMEI already read is kept, and init still succeeds.
                long imei = 0L;
                long imsi = 0L;
                try {
                    imei = api.getImei();
                    imsi = api.getImsi();
                } catch (ModemException ex) {
                    log.error("Can't request IMEI и IMSI", ex);
                }
                info = new ModemInfo(di, imei, imsi);
            }
            return info;
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() throws IOException, NotRegisteredException {
        try {
            // Throws NotRegisteredException before any operator query when the modem is neither in
            // its home network nor roaming.
            Registration reg = checkReg();

            int operId = api.getOperatorId();
            log.info("Mncmcc: " + operId);
            String operName = api.getOperatorName();
            log.info("Name: " + operName);
            int signal = api.getSignalLevel();
            log.info("Signal level: " + signal);
            Integer balance = null;
            if (options.isCheckBalance()) {
                log.info("Check balance");
                String ussd = options.getUssd();
                // An empty or missing configured USSD falls back to the bundle entry for this
                // operator id and name, which may also be missing.
                if (ussd == null || ussd.isEmpty()) {
                    log.info("USSD request is not set, get request for operator " + operId);
                    ussd = ModemHelper.getUssdRequest(operId, operName);
                }
                log.info("USSD request: " + ussd);
                if (ussd != null && !ussd.isEmpty()) {
                    // The vendor is fetched here when init has not run yet, because the PDU choice
                    // in getBalance depends on it.
                    if (vendor == null) {
                        vendor = api.getVendor();
                    }
                    balance = getBalance(api, ussd, vendor);
                    // A null balance means the request failed or the reply held no number; the
                    // request is then retried once with the code wrapped in double quotes.
                    if (balance == null) {
                        log.info("Try another variant");
                        balance = getBalance(api, "\"" + ussd + "\"", vendor);
                    }
                    log.info("Result: " + balance);
                } else {
                    log.error("Unknown ussd request");
                }
            }
            return new NetworkInfo(reg.getLac(), reg.getCid(), operId, operName, signal, balance);
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public SoftwareWatchdog getSoftwareWatchdog() {
        return this;
    }

    @Override
    public void resetModem() throws IOException {
        try {
            // With vendor still null, ModemHelper looks up the request configured for an unknown
            // vendor.
            if (api.rebootGprsModule(ModemHelper.getPowerOffRequest(vendor))) {
                log.info("succsess");
            } else {
                log.info("error");
            }
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    private void reset() throws ModemException {
        api.setTextMode();
        api.configure();
        api.cancel();
        api.reset();
    }

    /**
     * Returns the first signed integer in the USSD reply, or null. The reply is lowercased, and
     * the first configured minus prefix found in it is replaced by '-'. For example, 'balance
     * 12.50 rub' gives 12, because only the first run of digits is taken. A number too large for
     * int fails parsing and yields null.
     */
    private Integer getBalance(Api modemApi, String ussd, String vendor) {
        Pattern balancePattern = Pattern.compile("\\-?[0-9]+");
        Integer result = null;
        try {
            log.info("Check balance, ussd=" + ussd);
            String balance = modemApi.executeUssd(ussd, ModemHelper.isPDURequire(vendor));
            log.info("Balance: " + balance);
            balance = balance.toLowerCase();
            String[] mins = ModemHelper.getMinusPrefixes();
            if (mins != null && mins.length > 0) {
                for (String minus : mins) {
                    if (balance.contains(minus)) {
                        log.info("Process minus: " + minus);
                        balance = balance.replace(minus, "-");
                        break;
                    }
                }
            }
            log.info("Result: " + balance);
            Matcher balanceMatcher = balancePattern.matcher(balance);
            if (balanceMatcher.find()) {
                result = Integer.parseInt(balanceMatcher.group());
            }
        } catch (NumberFormatException | ModemException ex) {
            log.error("Can't check balance", ex);
        }
        return result;
    }

    @Override
    public void open() throws OpenException {
        try {
            api.open();
        } catch (IOException ex) {
            throw new OpenException("Error on open port", ex);
        }
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public int getSignalLevel() throws IOException, NotRegisteredException {
        try {
            reset();
            checkReg();
            return api.getSignalLevel();
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    private Registration checkReg() throws ModemException, NotRegisteredException {
        // In the +CREG standard, mode 2 adds the location area and cell id to the reply;
        // getNetworkInfo passes these on into NetworkInfo.
        api.setRegistrationMode(2);
        Registration reg = api.getRegistration();
        // Per +CREG, state 1 is registered in the home network and 5 is registered while roaming;
        // any other state counts as not registered.
        if (reg.getState() != 1 && reg.getState() != 5) {
            throw new NotRegisteredException("Modem is not registered in network, current state=" + reg.getState());
        }
        return reg;
    }

    public Api getApi() {
        return api;
    }

    public ModOptions getModemOptions() {
        return options;
    }
}
