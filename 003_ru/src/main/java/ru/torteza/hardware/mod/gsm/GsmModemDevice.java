/*
 * Builds modem and network information from AT exchanges made through one command object, created
 * over the given serial port and logger. getInfo and getSignalStrength first run the reset and
 * power sequence, and getNetworkInfo and getSignalStrength require an accepted registration state
 * before they query anything else. In the public methods a ModemException is rewrapped as
 * IOException, and open turns an IOException into OpenException, while checkBalance logs failures
 * and returns null. The vendor field is shared: getInfo fills it, getNetworkInfo fetches it only
 * while it is still null, and sync reads it as it stands.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.modem.ModemApi;
import ru.torteza.hdw.dev.modem.ModemDevice;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.hdw.dev.modem.ModemInfo;
import ru.torteza.hdw.dev.modem.ModemOptions;
import ru.torteza.hdw.dev.modem.NetworkInfo;
import ru.torteza.hdw.dev.modem.NetworkRegistration;
import ru.torteza.hdw.dev.modem.NotRegisteredException;
import ru.torteza.hdw.dev.modem.OpenException;
import ru.torteza.hdw.dev.modem.SmsService;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;

/**
 * Работа с модемами GSM
 */
final class GsmModemDevice implements ModemDevice, SmsService {

    private final SerialPort port;
    private final ModemOptions options;
    private final Logger log;
    /**
     * AT commander
     */
    private GsmModem commander;

    /**
     * Система информации модема
     */
    private ModemInfo modemInfo;
    /**
     * Производитель
     */
    private String vendor;

    /**
     * All three arguments are required, and a null one throws NullPointerException. The command
     * object is built once here over the same port and logger and then reused by every method for
     * the device's lifetime.
     */
    public GsmModemDevice(SerialPort port, ModemOptions options, Logger logger) {
        if (port == null) {
            throw new NullPointerException("SerialPort is not set");
        }
        if (options == null) {
            throw new NullPointerException("ModOptions is not set");
        }
        if (logger == null) {
            throw new NullPointerException("Logger is not set");
        }
        this.port = port;
        this.options = options;
        this.log = logger;
        commander = new GsmModem(port, log);
    }

    /**
     * Получить информацию о модеме
     *
     * @return объект подключенного модема
     * @throws java.io.IOException ошибка обмена с модемом
     */
    @Override
    public final ModemInfo getInfo() throws IOException {

        try {
            // initModem runs on every call, before the cache check, so the reset and power
            // sequence is repeated even when modemInfo is already cached.
            initModem();
            if (modemInfo == null) {
                log.info("Get modem info");
                vendor = commander.getManufacturer();
                log.info("Vendor: " + vendor);
                String model = commander.getModel();
                log.info("Model: " + model);
                String firmware = commander.getRevision();
                log.info("Firmware: " + firmware);

                final DeviceInfo info = new DeviceInfo((short) 6, Factory.DESCRIPTION.getType());
                info.setVendor(vendor);
                info.setModel(model);
                info.setFirmware(firmware);
                info.setPort(SerialPortInfo.describe(port));

                // Zero stays as the value when a request fails. IMEI is read before IMSI, so a
                // failure on the IMSI request keeps the IMEI already read and leaves IMSI at zero.
                long imei = 0;
                long imsi = 0;

                try {
                    imei = commander.getImei();
                    imsi = commander.getImsi();
                } catch (ModemException ex) {
                    log.error("Can't request IMEI \u0438 IMSI", ex);

                }
                // Cached in the field, so later calls return this same object without asking for
                // vendor, model or firmware again.
                modemInfo = new ModemInfo(info, imei, imsi);
            }
            return modemInfo;
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Получить информацию об интерфейсе подключения
     *
     * @return информация о сотовой сети
     * @throws IOException, NotRegisteredException если что то пошло не так
     */
    @Override
    public final NetworkInfo getNetworkInfo() throws IOException, NotRegisteredException {

        try {
            // Registration is checked first, so an unregistered modem throws
            // NotRegisteredException before any operator, signal or USSD request is sent.
            NetworkRegistration reg = checkRegistration();

            int operId = commander.getSimStatus();
            log.info("Mncmcc: " + operId);
            String operator = commander.getOperatorName();
            log.info("Name: " + operator);
            int level = commander.getSignalLevel();
            log.info("Signal level: " + level);
            Integer balance = null;
            if (options.getCheckBalance()) {
                log.info("Check balance");
                String ussd;
                // A USSD code from the options takes precedence. Only a null or empty option falls
                // back to the lookup by operator id and name, and that lookup may itself give null
                // or empty.
                if ((ussd = options.getUssd()) == null || ussd.isEmpty()) {
                    log.info("USSD request is not set, get request for operator " + operId);
                    ussd = VendorCodes.ussdForOperator(operId, operator);
                }
                log.info("USSD request: " + ussd);
                if (ussd == null || ussd.isEmpty()) {
                    log.error("Unknown ussd request");
                } else {
                    // Fetched here only when getInfo has not yet set it, because checkBalance
                    // passes the vendor on to VendorCodes.requiresPduUssd.
                    if (vendor == null) {
                        vendor = commander.getManufacturer();
                    }
                    /*First, check "as is", then in quotes*/
                    balance = checkBalance(commander, ussd, vendor);
                    // A null result means either that the request failed or that no number was
                    // found. The same code is then retried once, wrapped in double quotes, and if
                    // that also gives null the balance is reported as null.
                    if (balance == null) {
                        log.info("Try another variant");
                        balance = checkBalance(commander, "\"" + ussd + "\"", vendor);

                    }
                    log.info("Result: " + balance);
                }
            }
            // LAC and CID come from the registration read at the start of this method, not from a
            // second request.
            return new NetworkInfo(reg.getLac(), reg.getCid(), operId, operator, level, balance);

        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Сервис для работы с SMS
     *
     * @return сервис для работы с SMS
     */
    @Override
    public final SmsService getSmsService() {
        // The device itself serves as its SMS service, so the returned object shares the same
        // command object and port.
        return this;
    }

    /**
     * Синхронизация с модемом
     *
     * @throws IOException если что то пошло не так
     */
    @Override
    public final void sync() throws IOException {
        try {
            // vendor may still be null here when neither getInfo nor a balance check has set it.
            // The code from VendorCodes is passed on unchanged, and only the boolean result is
            // logged.
            if (commander.unlockSim(VendorCodes.watchdogForVendor(vendor))) {
                log.info("succsess");
            } else {
                log.info("error");
            }
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Runs reset, power-on, the signal check and power-off in that fixed order. A ModemException
     * from any step stops the sequence at that step and propagates to the caller, which rewraps
     * it.
     */
    private void initModem() throws ModemException {
        commander.reset();
        commander.powerOn();
        commander.hasSignal();
        commander.powerOff();

    }

    /**
     * Проверить баланс через USSD-запрос
     *
     * @param commander   командер
     * @param ussdCommand USSD команда баланса
     * @param vendor      код производителя
     * @return целое или null, если не удалось считать баланс
     */
    private Integer checkBalance(ModemApi commander, String ussdCommand, String vendor) {

        // Matches an optional minus sign followed by digits, and only the first match is used. For
        // example, a reply that reads "-42.50" after replacement yields -42, with the fraction
        // dropped.
        final Pattern pattern = Pattern.compile("\\-?[0-9]+");
        Matcher matcher;
        Integer res = null;
        try {
            log.info("Check balance, ussd=" + ussdCommand);

            String balance = commander.sendCommand(ussdCommand, VendorCodes.requiresPduUssd(vendor));
            log.info("Balance: " + balance);
            // The reply is lowercased before the minus lookup, so the minus codes are matched
            // against the lowercased text.
            balance = balance.toLowerCase();

            String[] minuses;
            if ((minuses = VendorCodes.getBalanceMinusCodes()) != null && minuses.length > 0) {
                // Only the first code found in the reply is replaced, at every place it occurs, by
                // "-", and the loop then stops.
                for (String minus : minuses) {
                    if (balance.contains(minus)) {
                        log.info("Process minus: " + minus);
                        balance = balance.replace(minus, "-");
                        break;
                    }
                }
            }

            log.info("Result: " + balance);

            if ((matcher = pattern.matcher(balance)).find()) {
                // A run of digits beyond the int range makes parseInt throw NumberFormatException.
                // That is caught below, so the method returns null instead of failing the whole
                // network query.
                res = Integer.parseInt(matcher.group());
            }
        } catch (NumberFormatException | ModemException ex) {
            log.error("Can't check balance", ex);
        }
        return res;
    }

    /**
     * Открыть связь с модемом
     *
     * @throws OpenException если что то пошло не так
     */
    @Override
    public final void open() throws OpenException {
        try {
            commander.open();
        } catch (IOException ex) {
            // Any IOException from opening becomes an OpenException with a fixed message, and the
            // cause is kept as the wrapped exception.
            throw new OpenException("Error on open port", ex);
        }
    }

    /**
     * Закрыть связь с модемом
     */
    @Override
    public final void close() {
        commander.close();
    }

    /**
     * Уровень сигнала
     *
     * @return уровень сигнала
     * @throws java.io.IOException ошибка обмена с модемом
     */
    @Override
    public final int getSignalStrength() throws IOException, NotRegisteredException {
        try {
            initModem();
            checkRegistration();
            return commander.getSignalLevel();
        } catch (ModemException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Sets registration mode 2 before each read, then returns the registration so callers can use
     * its LAC and CID.
     */
    private NetworkRegistration checkRegistration() throws ModemException, NotRegisteredException {
        commander.setRegistrationMode(2);
        NetworkRegistration reg = commander.getRegistration();
        // Only states 1 and 5 pass. Any other value, such as 0 or 2, throws with the current state
        // in the message.
        if (reg.getState() != 1 && reg.getState() != 5) {
            throw new NotRegisteredException("Modem is not registered in network, current state=" + reg.getState());
        }
        return reg;
    }

    @Override
    public final ModemApi getCommands() {
        return commander;
    }

    @Override
    public final ModemOptions getOptions() {
        return options;
    }
}
