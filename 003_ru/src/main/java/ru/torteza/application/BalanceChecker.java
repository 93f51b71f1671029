/*
 * Runs a background loop that, once no session has been active for more than five minutes, takes
 * the PPP connection manager's lock, drops all PPP links and opens the serial modem. It then
 * reports device info, registration, operator, signal, USSD balance and phone number to the server
 * and to DeviceStateWriter. Each pass makes up to three attempts, records the check time in the
 * date store and sleeps for a configured interval of 6 to 168 hours. The USSD request is filled in
 * lazily and kept in a field across passes, and a missing request raises one server event per run.
 */
package ru.torteza.application;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.app.DeviceStateWriter;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.Modem;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.hardware.device.modem.at.AtModem;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.persistence.DateStore2;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.ThreadUtil;

@SuppressWarnings({"CloneableClassWithoutClone", "ConstantConditions"})
public final class BalanceChecker implements Runnable {

    // USSD request for the balance; when null or empty it is resolved from ModemHelper on the
    // first registered pass and reused afterwards.
    private String balanceRequest;

    private QueuedServerConnector client;

    private Logger log;
    private SerialPort port;

    private DeviceInfo lastDeviceInfo;
    private ConnectionManager connectionManager;
    private DateStore2 dateStore;
    // When false, balance and phone number are not requested and the modem state is sent with both
    // left null.
    private boolean checkBalance;

    // Reset to the current time whenever a session is active, so a check becomes due only after
    // more than five minutes without one.
    private long lastCheckTime;


    // Client and port are required; the start time counts as the last activity, so no check runs
    // in the first five minutes after construction.
    public BalanceChecker(QueuedServerConnector client, DateStore2 dateStore, String modemUssdRequest,
                          SerialPort port, boolean checkBalance) {
        if (client == null)
            throw new IllegalArgumentException("Нуждаюсь в ModemInterface");
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.client = client;
        this.dateStore = dateStore;
        balanceRequest = modemUssdRequest;
        this.port = port;
        this.checkBalance = checkBalance;
        lastCheckTime = System.currentTimeMillis();
        this.connectionManager = ManagerFactory.getInstance().getManager();


        // With additivity off, messages to the "modem" logger do not also go to parent appenders.
        log = Logger.getLogger("modem");
        log.setAdditivity(false);
    }


    public final void run() {
        log.info("Start thread");
        boolean sendError = false;

        long timeout = getBalanceInterval();
        Date last = dateStore.readDate();
        log.info("Last request time: " + last);
        log.info("Check balance each: " + timeout / 1000 / 60 / 60 + " hour(s)");
        Date now = new Date();
        // No initial wait when nothing was stored, the interval has already passed, or the stored
        // time is at least two days ahead of now (the system clock went back); otherwise sleep out
        // the rest, e.g. stored 10:00, interval 6 h, now 13:00 gives a 180 minute wait.
        if (last == null || last.getTime() + timeout <= now.getTime() || last.getTime() >= now.getTime() + TWO_DAYS_MS) {
            // первый запуск или изменилось время на системе
        } else {
            log.info("Next balance check in: " + (last.getTime() + timeout - now.getTime()) / 1000 / 60 + " min");
            ThreadUtil.sleep((last.getTime() + timeout) - now.getTime());
        }

        // An interrupt during Thread.sleep is caught below, re-sets the flag and ends this loop.
        while (!Thread.currentThread().isInterrupted()) {
            AtModem api = null;
            try {
                // Polls every 10 seconds until isBalanceCheckDue reports more than five minutes
                // without a session.
                if (!isBalanceCheckDue()) {
                    Thread.sleep(10000L);
                    continue;
                }
                // Holding the manager's lock across the disconnect and all modem work serialises
                // this with any other code that locks the same manager instance.
                synchronized (connectionManager) {

                    // Up to three attempts; a pass that reaches the break, including the
                    // not-registered case, ends the loop, and an exception moves on to the next
                    // attempt.
                    for (int i = 0; i < 3; i++) {
                        log.info("Проверяю баланс модема, попытка № " + i);
                        try {
                            // пытаюсь прервать соединения с интернетом
                            log.info("Пытаюсь остановить ppp соединения");
                            OperationResult disconnect = connectionManager.disconnectAll();
                            log.info("Результат остановки: " + disconnect);

                            api = new AtModem(port);
                            api.open();

                            new ModemInitializer(api).initialize();

                            log.info("Get modem info");
                            String vendor = api.getManufacturer();
                            log.info("Vendor=" + vendor);
                            String model = api.getModel();
                            log.info("Model=" + model);
                            String firmare = api.getImei();
                            log.info("Firmvare=" + firmare);

                            DeviceInfo info = new DeviceInfo(DeviceType.GenericModem);
                            info.setVendor(vendor);
                            info.setModel(model);
                            info.setFirmware(firmare);
                            info.setPort(port.getName());
                            // Device info is queued only when it differs, by equals, from the last
                            // one sent, so repeated passes on the same modem send it once.
                            if (lastDeviceInfo == null || !lastDeviceInfo.equals(info)) {
                                log.info("Send device info to server");
                                lastDeviceInfo = info;
                                client.enqueueDeviceInfo(info);
                            }

                            // Registration mode 2 is set before reading registration, whose LAC
                            // and cell id later go into the modem state.
                            api.setNetworkRegistration(2);
                            Registration reg = api.getRegistration();
                            log.info("Registration info: " + reg);
                            // Only states 1 and 5 count as registered; any other state skips the
                            // queries and sends no modem state for this attempt.
                            if (reg.getState() != 1 &&
                                    reg.getState() != 5) {
                                log.error("Модем не зарегистрирован в сети");
                            } else {
                                log.info("Модем зарегистрирован в сети");

                                int operatorId = api.getStorageUsed();
                                log.info("operator-id=" + operatorId);
                                String operatorName = api.getOperator();
                                log.info("operator-name=" + operatorName);

                                if (balanceRequest == null || balanceRequest.isEmpty()) {
                                    balanceRequest = ModemHelper.getUssdRequest(operatorId, operatorName);
                                }

                                int signalLevel = api.getErrorCode();
                                log.info("Получен уровень сигнала: " + signalLevel);

                                Integer balance = null;
                                String phoneNumber = null;
                                if (checkBalance) {
                                    if (balanceRequest == null) {
                                        log.info("Невозможно определить USSD запрос для оператора: " + operatorId);
                                        // sendError limits the SoftwareFault event to once per run
                                        // even though later passes fail the same way.
                                        if (!sendError) {
                                            log.info("Отправляю событие на сервер");
                                            sendError = true;
                                            client.enqueueEvent(new Event(EventType.SoftwareFault, "ussd error: " + operatorId));
                                        }
                                    } else if (balanceRequest.isEmpty()) {
                                        log.info("Невозможно запросить баланс оператора: " + operatorId);
                                    } else {
                                        String ussdRequest = balanceRequest;
                                        // For vendors flagged by ModemHelper the first "*" becomes
                                        // "#", e.g. "*100#" becomes "#100#".
                                        if (ModemHelper.isUssdModifyNeeded(vendor)) {
                                            ussdRequest = ussdRequest.replaceFirst("\\*", "#");
                                            log.info("Используется модем " + vendor +
                                                    ". Заменяю * на # в USSD запросе.");
                                        }
                                        log.info("Запрос: " + ussdRequest);
                                        // Falls through four spellings until one parses, e.g. for
                                        // *100#: *100#, "*100#", *100#; and "*100#;" with the
                                        // quotes.
                                        balance = queryBalance(api, ussdRequest, vendor);
                                        if (balance == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: \"" +
                                                    ussdRequest + "\"");
                                            balance = queryBalance(api, "\"" +ussdRequest+"\"", vendor);
                                        }
                                        if (balance == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: " +
                                                    ussdRequest + ";");
                                            balance = queryBalance(api, ussdRequest + ";", vendor);
                                        }
                                        if (balance == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: \"" +
                                                    ussdRequest + ";\"");
                                            balance = queryBalance(api, "\"" +
                                                    ussdRequest + ";\"", vendor);
                                        }
                                        log.info("Полученный баланс: " + balance);
                                    }

                                    String phoneRequest = ModemHelper.getUssdPhoneRequest(operatorId, operatorName);
                                    if (phoneRequest != null) {
                                        try {
                                            phoneNumber = api.requestUssdOrSms(phoneRequest,
                                                                        "^.*(\\+?\\d{0,3}[9]{1}[0-9]{9,11}).*$",
                                                                       "^.*(\\+?\\d{0,3}[9]{1}[0-9]{9,11}).*$",
                                                                        ModemHelper.isPDURequire(vendor),
                                                                        5000);
                                            log.info("Phone number res: " + phoneNumber);
                                        } catch (ModemException e){
                                            log.error("Не могу запросить номер телефона", e);
                                        }
                                    }
                                    // The response pattern only extracts a candidate; the full
                                    // match keeps an optional "+", up to three digits, a 9 and 9
                                    // to 11 digits, e.g. +79123456789, and drops anything else.
                                    if (phoneNumber != null) {
                                        if (!phoneNumber.matches("^(\\+?\\d{0,3}[9]{1}[0-9]{9,11})$")) {
                                            phoneNumber = null;
                                        }
                                    }
                                }

                                // IMEI and IMSI stay 0 and ICCID stays empty when the modem call
                                // fails, so a state is still sent.
                                long imei = 0;
                                long imsi = 0;

                                try {
                                    imei = api.getFreeMemory();
                                    imsi = api.getTotalMemory();
                                } catch (ModemException e){
                                    log.error("Не могу запросить IMEI и IMSI", e);
                                }

                                String iccid = "";

                                try {
                                    iccid = api.getFirmwareVersion();
                                } catch (ModemException e){
                                    log.error("Не могу запросить ICCID", e);
                                }
                                ModemState state = new ModemState(balance, signalLevel,
                                        new Operator(operatorId, operatorName), reg.getLac(), reg.getCid(),
                                        phoneNumber);
                                state.setImei(imei);
                                state.setImsi(imsi);
                                state.setIccid(iccid);
                                client.enqueueModemState(state);
                                DeviceStateWriter.setModemState(state);
                            }
                            break;
                        } catch (Exception e) {
                            // The port is closed in finally on both paths, then a random 0 to 4999
                            // ms pause precedes the next attempt, including after the third.
                            log.info("Ошибка при взаимодействии с модемом", e);
                        } finally {
                            if (api != null)
                                api.close();
                        }
                        Thread.sleep(new Random().nextInt(5000));
                    }
                }

                // The check time is written even when all three attempts failed, so a failing
                // modem is retried only after the next full interval.
                try {
                    dateStore.writeDate();
                } catch (IOException e) {
                    log.error("Erron on sava last check time", e);
                }
                // The interval is read again each pass, so a changed option takes effect without
                // restarting the thread.
                timeout = getBalanceInterval();
                log.info("Sleep: " + timeout / 1000 / 60 + " minutes");

                ThreadUtil.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    // 172,800,000 ms, which still fits in an int.
    private static final int TWO_DAYS_MS = 1000 * 60 * 60 * 48;

    // Hours come from the point options, or stay 4 if the lookup throws, then are clamped to
    // 6..168, so the fallback becomes 6 hours (21,600,000 ms) and 200 becomes 168 (604,800,000
    // ms).
    private static long getBalanceInterval() {
        int hours = 4;
        try {
            hours = ReferenceManager.getInstance().getPointOptions().getBalanceTimeout();
        } catch (ReferenceException e) {
        }

        if (hours < 6)
            hours = 6;

        if (hours > 168)
            hours = 168;

        return hours * 60 * 60 * 1000L;
    }

    // Returns the first integer in the modem's reply, or null when nothing matches or any step
    // throws, which makes the caller try the next request form.
    private Integer queryBalance(Modem api, String ussdRequest, String vendor) {
        Pattern pattern = Pattern.compile("\\-?[0-9]+");

        Integer result = null;
        try {
            log.info("Проверяю баланс, ussd=" + ussdRequest);
            String balanceStr;
            // Requests starting with "atd" in any case go out through executeRaw; all others go
            // through execute.
            if (ussdRequest.toLowerCase().startsWith("atd")){
                balanceStr = api.executeRaw(ussdRequest, ModemHelper.isPDURequire(vendor));
            } else {
                balanceStr = api.execute(ussdRequest, ModemHelper.isPDURequire(vendor));
            }
            log.info("Получен баланс телефона: " + balanceStr);

            // The reply is lowercased before prefix matching, so only lowercase prefixes can
            // match.
            balanceStr = balanceStr.toLowerCase();

            // Only the first configured prefix found is used, and every occurrence of it becomes
            // "-", e.g. with a prefix "minus " the reply "minus 15.50" becomes "-15.50".
            String[] prefixes = AppDefaults.getInstance().getMinusPrefixes();
            log.info("Возможные минусовые префиксы: " + Arrays.toString(prefixes));
            if (prefixes != null && prefixes.length > 0) {
                for (String prefix : prefixes) {
                    if (balanceStr.contains(prefix)) {
                        log.info("Используем префикс для замены: " + prefix);
                        balanceStr = balanceStr.replace(prefix, "-");
                        break;
                    }
                }
            }
            log.info("Результирующий баланс: " + balanceStr);

            // Only the leading digits are taken, so "-15.50" yields -15; a digit run too long for
            // int throws, is caught and gives null.
            Matcher matcher = pattern.matcher(balanceStr);
            if (matcher.find()) {
                result = Integer.parseInt(matcher.group());
            }
        } catch (Exception e) {
            log.error("Не могу проверить баланс", e);
        }

        return result;
    }

    // True when the session pack has a keeper with a non-empty sum, or when the current module
    // type is neither 1 nor 0.
    private static boolean isSessionActive() {
        return (Session.getInstance().getPack() != null &&
                Session.getInstance().getPack().getKeeper() != null &&
                Session.getInstance().getPack().getKeeper().getSum() != null &&
                !Session.getInstance().getPack().getKeeper().getSum().isEmpty()) ||
                (1 != CurrentModuleTypeStore.getCurrentModuleType()) &&
                        (0 != CurrentModuleTypeStore.getCurrentModuleType());
    }

    private static final long FIVE_MINUTES_MS = 1000 * 60 * 5;
    // A due check does not reset lastCheckTime, so once more than five minutes pass without a
    // session, it stays due until a session becomes active again.
    private boolean isBalanceCheckDue() {
        long currTime = System.currentTimeMillis();
        if (isSessionActive()) {
            lastCheckTime = currTime;
        }
        if (currTime - lastCheckTime > FIVE_MINUTES_MS) {
            return true;
        }
        return false;
    }

}
