/*
 * Adapts a generic AT-command modem to the platform's modem and software-watchdog interfaces,
 * turning every ModemException from the underlying GenericModemApi into IOException. open and
 * close pass straight to the api. init, getSignalLevel and getNetworkInfo then drive the modem,
 * and the first two start with the same reset sequence. init caches the device description and the
 * vendor string. The vendor later chooses the USSD encoding for balance checks and the power-off
 * command sent by resetModem. getNetworkInfo requires network registration and can also query the
 * balance through USSD.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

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

class Driver implements ru.torteza.hdw.dev.modem.Modem, SoftwareWatchdog {

    private final SerialPort port;
    private final ModOptions options;
    private final Logger log;
    /**
     * Created once in the constructor and shared by every command method; getApi exposes this same
     * instance.
     */
    private GenericModemApi api;
    /**
     * Cached on the first successful init and returned unchanged by later calls, so modem details
     * are read only once.
     */
    private ModemInfo info;
    /**
     * Set by init and filled lazily by getNetworkInfo. resetModem uses whatever value is present,
     * including null when neither has run.
     */
    private String vendor;

    /**
     * Rejects each null argument with NullPointerException before building the api on the given
     * port and logger.
     */
    public Driver(SerialPort port, ModOptions options, Logger log) {

        if(port == null) {
            throw new NullPointerException("SerialPort is not set");
        }

        if(options == null) {
            throw new NullPointerException("ModOptions is not set");
        }

        if(log == null) {
            throw new NullPointerException("Logger is not set");
        }

        this.port = port;
        this.options = options;
        this.log = log;
        this.api = new GenericModemApi(port, log);
    }

    @Override
    public ModemInfo init() throws IOException {

        try {
            // The reset sequence runs on every call, even when info is already cached.
            reset();
            if(info == null) {
                log.info("Get modem info");

                vendor = api.getVendor();
                log.info("Vendor: " + vendor);

                String model = api.getModel();
                log.info("Model: " + model);

                String firmware = api.getFirmware();
                log.info("Firmware: " + firmware);

                DeviceInfo di = new DeviceInfo((short) 6, Factory.DESCRIPTION.getType());
                di.setVendor(vendor);
                di.setModel(model);
                di.setFirmware(firmware);
                di.setPort(SerialFmt.format(port));

                // Zero stays for each value that could not be read. If the IMEI is read but the
                // IMSI request fails, the IMEI is kept and only the IMSI stays zero.
                long imei = 0;
                long imsi = 0;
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
            // A failure in the reset or in the vendor, model or firmware queries aborts init and
            // leaves info unset, so the next call starts over.
            throw new IOException(ex);
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() throws IOException, NotRegisteredException {
        try {
            // Throws NotRegisteredException before any operator or signal query when the modem is
            // not registered.
            Registration reg = checkReg();

            int operId = api.getOperatorId();
            log.info("Mncmcc: " + operId);

            String operName = api.getOperatorName();
            log.info("Name: " + operName);

            int signal = api.getSignalLevel();
            log.info("Signal level: " + signal);

            // Stays null when balance checking is off, when no USSD request is known, or when both
            // attempts below yield no number.
            Integer balance = null;
            if(options.isCheckBalance()) {
                log.info("Check balance");

                String ussd = options.getUssd();
                // A configured request takes priority; otherwise the bundle is searched by
                // operator id and name, which may still give null.
                if(ussd == null || ussd.isEmpty()) {
                    log.info("USSD request is not set, get request for operator " + operId);
                    ussd = ModemHelper.getUssdRequest(operId, operName);
                }

                log.info("USSD request: " + ussd);

                if(ussd != null && !ussd.isEmpty()) {

                    // Vendor is read here only when init has not stored it; it decides whether the
                    // USSD request is sent in PDU form.
                    if(vendor == null) {
                        vendor = api.getVendor();
                    }

                    balance = getBalance(api, ussd, vendor);
                    // A null result means no number was found or the request failed, so the same
                    // request is retried wrapped in double quotes, for example *123# becomes
                    // "*123#".
                    if(balance == null) {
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
            // The power-off command comes from the bundle for the stored vendor, falling back to
            // the unknown-vendor entry; only the boolean outcome is logged.
            if(api.rebootGprsModule(ModemHelper.getPowerOffRequest(vendor))) {
                log.info("succsess");
            } else {
                log.info("error");
            }
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Text mode, configuration, cancel and reset are sent in this order, and Searchable repeats
     * the same sequence when probing a port.
     */
    private void reset() throws ModemException {
        api.setTextMode();
        api.configure();
        api.cancel();
        api.reset();
    }

    /**
     * Runs one USSD request and takes the first signed integer from the lowercased reply. Returns
     * null when no digits appear, when the number exceeds the int range, or when the request
     * throws ModemException.
     */
    private Integer getBalance(Api modemApi, String ussd, String vendor) {
        Pattern balancePattern = Pattern.compile("\\-?[0-9]+");
        Matcher balanceMatcher;
        Integer result = null;

        try {
            log.info("Check balance, ussd=" + ussd);

            String balance = modemApi.executeUssd(ussd, ModemHelper.isPDURequire(vendor));

            log.info("Balance: " + balance);

            balance = balance.toLowerCase();
            // Because the reply is lowercased first, a prefix matches only if it is written in
            // lowercase. The first matching prefix is replaced by a minus sign wherever it occurs,
            // and later prefixes are not tried. With prefix "minus ", the reply "minus 15 rub"
            // becomes "-15 rub" and parses to -15.
            String[] mins = ModemHelper.getMinusPrefixes();

            if(mins != null && mins.length > 0) {
                for(String minus : mins) {
                    if(balance.contains(minus)) {
                        log.info("Process minus: " + minus);
                        balance = balance.replace(minus, "-");
                        break;
                    }
                }
            }

            log.info("Result: " + balance);

            balanceMatcher = balancePattern.matcher(balance);
            // find takes only the first match, so "12.50" yields 12 and the fraction is dropped.
            if(balanceMatcher.find()) {
                result = Integer.parseInt(balanceMatcher.group());
            }

        } catch(NumberFormatException | ModemException ex) {
            log.error("Can't check balance", ex);
        }

        return result;
    }

    @Override
    public void open() throws OpenException {

        try {
            // An IOException from opening is rethrown as OpenException with the cause kept.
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
            // Unlike getNetworkInfo, this runs the full reset sequence before checking
            // registration.
            reset();
            checkReg();
            return api.getSignalLevel();
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    private Registration checkReg() throws ModemException, NotRegisteredException {
        // Registration mode 2 is set before every read of the registration state.
        api.setRegistrationMode(2);

        Registration reg = api.getRegistration();
        
        // Only states 1 and 5 are accepted; in the 3GPP +CREG report these mean registered on the
        // home network and registered while roaming.
        if(reg.getState() != 1 && reg.getState() != 5) {
            throw new NotRegisteredException("Modem is not registered in network, current state=" + reg.getState());
        }
        return reg;
    }

    @Override
    public Api getApi() {
        return api;
    }

    @Override
    public ModOptions getModemOptions() {
        return options;
    }
}
