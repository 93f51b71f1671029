/*
 * Drives a serial-port modem through the Api interface by sending AT command strings through one
 * Connector and interpreting the list of reply lines it returns. Most query methods expect a
 * two-line reply, with the value on the first line and OK on the second. Most command methods
 * accept only a reply whose first line is OK. On a bad reply, some methods return false and others
 * throw ModemException. Most calls use the shared timeout field, while dialing, USSD and SMS calls
 * pass fixed waits. The composite USSD and phone-number flows chain several steps: storage
 * selection, SMS clearing, a USSD request, and then polling of the SMS inbox.
 */
package ru.torteza.hardware.mod.gsm.driver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.mod.gsm.Connector;
import ru.torteza.hardware.mod.gsm.GsmUtils;
import ru.torteza.hdw.dev.modem.Api;
import ru.torteza.hdw.dev.modem.MemoryStore;
import ru.torteza.hdw.dev.modem.MessageFormatException;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.hdw.dev.modem.Registration;
import ru.torteza.hdw.dev.modem.Sms;
import ru.torteza.hdw.dev.modem.SmsBox;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * <br>
 * API для модемов.
 *
 */
public class GenericModemApi implements Api {

    /**
     * Время ожидания ответа по умолчанию.
     */
    private volatile int timeout = 2500;
    /**
     * Логер событий.
     */
    private Logger log;
    /**
     * Менеджер подключения или контроллер соединения.
     */
    private Connector connector;

    /**
     * Конструктор API.
     *
     * @param port Интерфейс соединения.
     * @param log Логер событий.
     */
    public GenericModemApi(SerialPort port, Logger log) {
        // Both arguments are checked here, so a missing port or logger fails at construction
        // rather than at the first command.
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.log = log;
        // Each API instance builds exactly one Connector, and every later command in the class
        // goes through it.
        connector = new Connector(port, log);
    }

    /**
     * Открыть устройство.
     *
     * @throws IOException при возникновении ошибки.
     */
    public void open() throws IOException {
        connector.open();
    }

    /**
     * Закрыть устройство.
     */
    public void close() {
        connector.close();
    }

    /**
     * Получить значение таймаута ожидания.
     *
     * @return
     */
    public int getTimeout() {
        // The field is volatile, so a value set by setTimeout on another thread is seen by later
        // reads here.
        return timeout;
    }

    /**
     * Установить новое значение таймаута ожидания.
     *
     * @param timeout время.
     */
    public void setTimeout(int timeout) {
        // No range check is made; zero or negative values are passed unchanged to every Connector
        // call that uses the field.
        this.timeout = timeout;
    }

    /**
     * <br>
     * Получить производителя.
     *
     * @return
     * @throws ModemException
     */
    public String getVendor() throws ModemException {
        log.debug("Get vendor");
        // The reply must have at least two lines, with OK (in any case) on the second line and the
        // value on the first. Any other shape throws.
        List<String> res = connector.send("AT+CGMI", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Response is interpreted as OK");
            // trim removes whitespace at the ends, and the replace calls remove any CR or LF left
            // inside, so a value split over several lines becomes one string.
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.debug("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * <br>
     * Получить модель устройства.
     *
     * @return
     * @throws ModemException
     */
    public String getModel() throws ModemException {
        log.debug("Get model");
        List<String> res = connector.send("AT+CGMM", timeout);
        // Uses the same two-line rule as getVendor. With the constant as receiver, a null second
        // line compares as false instead of raising an exception.
        if (res.size() > 1 && "ok".equalsIgnoreCase(res.get(1))) {
            log.debug("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.debug("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * <br>
     * Получить версию прошивки модема.
     *
     * @return
     * @throws ModemException
     */
    public String getFirmware() throws ModemException {
        log.info("Get firmware version");
        List<String> res = connector.send("AT+CGMR", timeout);
        // Uses the same two-line rule as getVendor and getModel, but logs at info level instead of
        // debug.
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Получить IMEI модема.
     *
     * @return IMEI номер.
     * @throws ModemException
     */
    public long getImei() throws ModemException {
        log.info("Get IMEI");
        List<String> res = connector.send("AT+CGSN", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            // Long.parseLong runs on the trimmed first line. Any non-digit content throws
            // NumberFormatException, which is not a ModemException.
            return Long.parseLong(res.get(0).trim());
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Получить IMSI (International Mobile Subscriber Identity - международный
     * идентификатор мобильной карты).
     *
     * @return IMSI номер.
     * @throws ModemException
     */
    public long getImsi() throws ModemException {
        log.info("Get IMSI");
        List<String> res = connector.send("AT+CIMI", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            // Parsed the same way as the IMEI, so a non-numeric first line throws
            // NumberFormatException.
            return Long.parseLong(res.get(0).trim());
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Проверка выключения в момент простоя.
     *
     * @return true - если устройство поддерживает выключения в момент простоя.
     * @throws ModemException
     */
    public boolean isPowerManagement() throws ModemException {
        log.info("Check power management");
        // This is the test form of the command. Any reply whose second line is OK counts as
        // support, and the listed values are not parsed. Any other reply returns false instead of
        // throwing.
        List<String> res = connector.send("AT+CFUN=?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Управление питанием GPRS-модуля.
     *
     * @param cmd команда.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean rebootGprsModule(String cmd) throws ModemException {
        log.info("Power control of GPRS-module. Send " + cmd);
        // The caller's string is sent unchanged as the whole command, with a fixed 1000 ms wait
        // instead of the timeout field. Success requires OK on the first line.
        List<String> res = connector.send(cmd, 1000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Управление расшифровкой ошибок.
     *
     * @param enable true - включить расшифровку.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean enableErrorDesc(boolean enable) throws ModemException {
        log.info("Управление расшифровкой ошибок");
        // The char is appended to the string, so true sends AT+CMEE=1 and false sends AT+CMEE=0.
        List<String> res = connector.send("AT+CMEE="
                + ((enable) ? '1' : '0'), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Получить текущую активность.
     *
     * @return код активности из ответа +CPAS.
     * @throws ModemException
     */
    public int getActivity() throws ModemException {
        log.info("Get activity ");
        List<String> res = connector.send("AT+CPAS", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            String data = res.get(0);
            // The first line must be exactly "+CPAS: " followed by one or two digits. For example,
            // "+CPAS: 3" splits on the space into "+CPAS:" and "3", which gives 3.
            if (data.matches("\\+CPAS: [\\d]{1,2}")) {
                String[] tmp = data.split(" ");
                if (tmp.length == 2) {
                    try {
                        // The regex allows only digits here, so the catch is only a guard. A
                        // failed parse falls through to the throw below.
                        return Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
            // A reply with OK on the second line but an unexpected first line still throws.
            throw new ModemException("Wrong answer");
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Перезагружает модем.
     *
     * @throws ModemException
     */
    public void reset() throws ModemException {
        log.info("Reset");
        // The reset reply is judged on its first line only.
        List<String> res = connector.send("ATZ", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Устанавливает текстовый режим.
     *
     * @throws ModemException
     */
    public void setTextMode() throws ModemException {
        log.info("Set text mode");
        // The reply is not inspected. The method can fail only through a ModemException raised
        // inside the Connector.
        connector.send("+++", timeout, false);
    }

    /**
     * Конфигурирует устройство.
     *
     * @throws ModemException
     */
    public void configure() throws ModemException {
        log.info("Configure modem");
        // All settings go in one command line, and the reply is ignored, as in setTextMode.
        connector.send("AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0", timeout, false);
    }

    /**
     * Получить уровень сигнала ВЧ.
     *
     * @return уровень сигнала от 0 до 100.
     * @throws ModemException
     */
    public int getSignalLevel() throws ModemException {
        log.info("Check signal level");
        List<String> res = connector.send("AT+CSQ", timeout);
        // The raw reply list is logged before any checks, so malformed replies can still be seen
        // in the debug log.
        log.debug(res);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            // The line is lowercased so the pattern below can match the prefix in lowercase
            // whatever case the modem uses.
            String data = res.get(0).toLowerCase();
            log.debug("Получен корректный ответ: " + data);
            // Accepts "+csq: <a>,<b>" with one or two digits in each field. For example, "+csq:
            // 15,99" splits on the space and then on the comma into "15" and "99", and only the
            // first number is used.
            if (data.matches("\\+csq: [\\d]{1,2},[\\d]{1,2}")) {
                String[] tmp = data.split(" ");
                if (tmp.length == 2) {
                    tmp = tmp[1].split(",");
                    if (tmp.length == 2) {
                        try {
                            int v = Integer.parseInt(tmp[0]);
                            // RSSI from +CSQ is scaled so that 30 maps to 100 percent, and the
                            // result is capped at 100. For example, 15 gives 15*100/30 = 50, and
                            // 31 gives 103, which is capped to 100. The value 99 (unknown or
                            // undetectable) gives 0.
                            return (v == 99) ? 0 : Math.min((v * 100) / 30, 100);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
            // A reply with OK but an unmatched first line still throws.
            throw new ModemException("Wrong answer");
        }
        log.debug("Error on read answer");
        throw new ModemException("Wrong answer");
    }

    /**
     * Позвонить.
     *
     * @param number - номер телефона.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean dial(String number) throws ModemException {
        log.info("Звонок на номер " + number);
        // The number is sent as ATD<number>; with a fixed 20000 ms wait, not the timeout field.
        // Success requires OK on the first line.
        List<String> res = connector.send("ATD" + number + ";", 20000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Отмена.
     *
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean cancel() throws ModemException {
        log.info("Cancel");
        // The reply is judged on its first line, and false is returned instead of throwing.
        List<String> res = connector.send("ATH", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Получить имя оператора.
     *
     * @return имя оператора.
     * @throws ModemException
     */
    public String getOperatorName() throws ModemException {
        log.debug("Get operator name");
        // The operator format is set first, and the reply is checked before the AT+COPS? query is
        // sent.
        List<String> res = connector.send("AT+COPS=3,0", timeout);

        // The format switch must return OK as its first line. Otherwise the query is skipped and
        // the "cannot switch" exception is thrown.
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            res = connector.send("AT+COPS?", timeout);
            if (listContainsOk(res)) {
                String result = res.get(0);
                // The mode and format fields are one digit each, and the greedy group reaches the
                // last quote. For example, `+COPS: 0,0,"NAME"` yields NAME.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\\\"(.*)\\\"");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return m.group(1);
                }
                throw new ModemException("Wrong answer");
            }
            log.debug("Error on read answer");
            throw new ModemException("Wrong answer");
        }
        throw new ModemException("Не могу переключиться в режим показа имени оператора");
    }

    /**
     * Получить номер оператора.
     *
     * @return номер оператора.
     * @throws ModemException
     */
    public int getOperatorId() throws ModemException {
        log.info("Get operator id");
        // Unlike getOperatorName, this switch step accepts OK on any line of the reply.
        List<String> res = connector.send("AT+COPS=3,2", timeout);
        if (listContainsOk(res)) {
            res = connector.send("AT+COPS?", timeout);
            // The query reply must have OK on the second line, which is stricter than the
            // listContainsOk check used for the same query in getOperatorName.
            if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                // The quotes are optional and the digit group may be empty. `+COPS: 0,2,"12345"`
                // gives 12345, while `+COPS: 0,2,` matches with an empty group and makes parseInt
                // throw NumberFormatException.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\"?([\\d]*)\"?");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
                throw new ModemException("Wrong answer");
            }
            log.debug("Error on read answer");
            throw new ModemException("Wrong answer");
        }
        throw new ModemException("Не могу переключиться в режим показа имени оператора");
    }

    /**
     * Выполнить USSD запрос по умолчанию таймаут 60 сек.
     *
     * @param cmd
     * строка запроса.
     * @param pduRequire
     * требуется ли преобразовывать в hex запрос.
     * @return ответ модема.
     * @throws ModemException
     */
    @Override
    public String executeUssd(String cmd, boolean pduRequire) throws ModemException {
        // Delegates with a default wait of 60000 ms.
        return executeUssd(cmd, pduRequire, 60000);
    }

    /**
     * Выполнить V25 запрос, таймаут 60 сек.
     *
     * @param cmd команда для выполнения.
     * @return ответ модема.
     * @throws ModemException
     */
    public String executeAtd(String cmd, boolean pduRequire) throws ModemException {
        // Delegates with a default wait of 60000 ms, as the USSD overload does.
        return executeAtd(cmd, pduRequire, 60000);
    }

    /**
     * Выполнить V25 запрос.
     *
     * @param cmd строка запроса.
     * @return ответ модема.
     * @throws ModemException
     */
    public String executeAtd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        log.info("Atd request: " + cmd);
        // When pduRequire is true, the text is encoded by GsmUtils.encodePDU before sending.
        // Otherwise it is sent as given.
        String request = (pduRequire) ? GsmUtils.encodePDU(cmd) : cmd;
        // No AT+CUSD wrapper is added. The possibly encoded string is sent as the whole command,
        // ended with CR.
        List<String> res = connector.sendUssd(request, '\r', timeout);
        if (listContainsOk(res) && res.size() > 1) {
            log.debug("Получен корректный ответ: " + res.get(0));
            String result = res.get(1);
            result = result.replace("\r", "").replace("\n", "");
            // The line must contain "+CUSD: ", one digit, a comma, and a quoted part. Anything may
            // follow.
            if (result.matches("\\+CUSD: \\d,\".*\".*")) {
                // The message runs from after the first quote up to the first `",` if the line
                // contains one. For example, `+CUSD: 0,"ABC",15` gives ABC. Without `",`, it runs
                // to the end, so `+CUSD: 0,"ABC"` gives ABC with the closing quote kept.
                String message = result.substring(result.indexOf('\"') + 1,
                        (result.lastIndexOf("\",") > 0) ? result.indexOf("\",") : result.length());
                try {
                    if (pduRequire) {
                        // The PDU path passes the text through GsmUtils.decodePDUtoHex and then
                        // ucs2Encode. The plain path uses only ucs2Encode. Both read the resulting
                        // bytes as UTF-16.
                        result = new String(GsmUtils.ucs2Encode(GsmUtils.decodePDUtoHex(message)), "UTF-16");
                    } else {
                        result = new String(GsmUtils.ucs2Encode(message), "UTF-16");
                    }
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    // If decoding fails, the extracted message is returned unchanged instead of
                    // throwing.
                    result = message;
                }
                log.debug("Окончательный ответ: " + result);
                return result;
            }
            // A reply with OK but without a +CUSD line is an error here.
            throw new ModemException("Wrong answer на USSD запрос");
        }
        log.debug("Error on read answer");
        // A reply missing OK, or with fewer than two lines, returns the string "undefined" rather
        // than throwing.
        return "undefined";
    }

    /**
     * Выполнить USSD запрос.
     *
     * @param cmd строка запроса.
     * @return ответ модема.
     * @throws ModemException
     */
    public String executeUssd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        final String USC2 = "72";
        log.info("USSD request: " + cmd);
        String request = (pduRequire) ? GsmUtils.encodePDU(cmd) : cmd;
        // A bare "at" is sent first with a fixed 5000 ms wait, and its reply is discarded.
        connector.send("at", 5000);
        List<String> res = null;
        try {
            // The encoded or plain request is wrapped in AT+CUSD=1,"...",15 and sent with a CR
            // terminator.
            res = connector.sendUssd("AT+CUSD=1,\"" + request + "\",15", '\r',
                    timeout);

            // Fewer than two lines, no OK, or ERROR on the second line each raise a local
            // ModemException. That exception, like any thrown by the Connector here, sends control
            // to the fallback below.
            if (res.size() < 2 || !listContainsOk(res) || res.get(1).equalsIgnoreCase("ERROR")) {
                throw new ModemException();
            }
        } catch (ModemException ex) {
            // In the fallback, AT+CUSD=2 is sent and its reply ignored. Then the original cmd, not
            // the PDU-encoded request, is sent as ATD<cmd>;.
            connector.send("AT+CUSD=2", timeout);
            res = connector.sendUssd("ATD" + cmd + ";", '\r', timeout);
        }

        if (listContainsOk(res) && res.size() > 1) {
            log.debug("Получен корректный ответ: " + res.get(0));
            String result = res.get(1);
            result = result.replace("\r", "").replace("\n", "");
            // A line starting with "OK," is also accepted, which covers replies where OK shares a
            // line with the +CUSD data.
            if (result.matches("(OK,)?\\+CUSD: \\d,\".*\".*")) {
                // The message is extracted the same way as in executeAtd: after the first quote,
                // up to the first `",` if any exists.
                String message = result.substring(result.indexOf('\"') + 1,
                        (result.lastIndexOf("\",") > 0) ? result.indexOf("\",") : result.length());
                try {
                    // схема кодирования 72 - ответ в UCS2
                    if (result.endsWith(USC2)) {
                        // The check looks at the end of the whole reply line. The message is
                        // converted from hex by BU.convertFromHex and read as UTF-16.
                        return new String(BU.convertFromHex(message), "UTF-16");
                    } else {
                        // Every other scheme goes through the PDU-hex decoding path, whatever
                        // pduRequire was.
                        return new String(GsmUtils.ucs2Encode(GsmUtils.decodePDUtoHex(message)), "UTF-16");
                    }
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    // If decoding fails, the raw extracted message is returned.
                    result = message;
                    log.debug("Окончательный ответ: " + result);
                    return result;
                }
            }
            throw new ModemException("Wrong answer на USSD запрос");
        }
        log.debug("Error on read answer");
        // As in executeAtd, a reply missing OK or text returns "undefined" instead of throwing.
        return "undefined";
    }

    /**
     * Установить режим регистрации.
     *
     * @param mode режим.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean setRegistrationMode(int mode) throws ModemException {
        log.info("Set registration mode: " + mode);
        // The mode is appended without a range check. The reply is judged on its first line, and
        // false is returned on failure.
        List<String> res = connector.send("AT+CREG=" + mode, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Запрос регистрации.
     *
     * @return состояние регистрации.
     * @throws ModemException
     */
    public Registration getRegistration() throws ModemException {
        log.info("Request registration");
        List<String> res = connector.send("AT+CREG?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0);
            log.debug("Получен корректный ответ: " + result);
            // The first two fields must be one digit each, in the ranges 0 to 2 and 0 to 5. Up to
            // two further comma-led fields are allowed.
            if (result.matches("\\+CREG: (0|1|2),(0|1|2|3|4|5)(,.*{1,7})?(,.*{1,7})?")) {
                // Quotes are removed before splitting. For example, `+CREG: 2,1,"00A1","1B2C"`
                // becomes "+CREG: 2", "1", "00A1", "1B2C", and tmp[1] gives status 1.
                String[] tmp = result.replaceAll("\"", "").split(",");
                if (tmp.length == 2) {
                    return new Registration(Integer.parseInt(tmp[1]));
                } else {
                    return new Registration(Integer.parseInt(tmp[1]), tmp[2], tmp[3]);
                }
            }
        }
        log.debug("Error on read answer");
        // Reaches here when the reply lacks OK on the second line or the first line fails the
        // pattern.
        throw new ModemException("Wrong answer");
    }

    /**
     * Послать тоновую последовательность оператору.
     *
     * @param data код.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean transmitTones(String data) throws ModemException {
        log.info("Посылаем тоновую последовательность оператору");
        // The data is appended unquoted. This method throws on a non-OK first line instead of
        // returning false.
        List<String> res = connector.send("AT+VTS=" + data, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Устанавливает продолжительность нажатия клавиш.
     *
     * @param nsec время.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean setToneDuration(int nsec) throws ModemException {
        log.info("Устанавливаем продолжительность нажатия клавиш");
        // The duration is sent as a decimal number without a range check. A non-OK first line
        // throws.
        List<String> res = connector.send("AT+VTD=" + String.valueOf(nsec), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Устанавливает режим SMS.
     *
     * @param mode режим.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean smsMode(int mode) throws ModemException {
        log.info("Устанавливаем режим SMS: " + mode);
        // The mode is appended unchecked. A non-OK first line throws rather than returning false.
        List<String> res = connector.send("AT+CMGF=" + mode, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Считывает имена хранилища SMS.
     *
     * @return
     * @throws ModemException
     */
    public MemoryStore[] smsStores() throws ModemException {
        log.info("Читаем имена хранилищ sms");
        // This is the test form of the storage command, which lists the storage names available
        // for each of the three groups.
        List<String> res = connector.send("AT+CPMS=?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0).trim();
            if (result.startsWith("+CPMS: ")) {
                // Seven characters are removed, exactly the length of "+CPMS: ".
                result = result.substring(7);
                // Теперь разбиваем на три массива (для считывания, записи и принимающего)
                String[] mem = result.split("\\),\\(");
                // For example, `("SM","ME"),("SM","ME"),("SM")` splits into three parts. Any other
                // part count logs an error and falls through to the throw.
                if (mem.length == 3) {
                    List<MemoryStore> list = new LinkedList<MemoryStore>();
                    // Each match is a run of capitals with an optional trailing comma, so a name
                    // may be stored as "SM," rather than "SM". The loop index 0, 1 or 2 is passed
                    // as the group position.
                    Pattern p = Pattern.compile("([A-Z]+,?)");
                    for (int i = 0; i < 3; i++) {
                        Matcher m = p.matcher(mem[i]);
                        while (m.find()) {
                            if (i == 0) {
                                list.add(new MemoryStore(m.group(0), 0));
                            } else if (i == 1) {
                                list.add(new MemoryStore(m.group(0), 1));
                            } else {
                                list.add(new MemoryStore(m.group(0), 2));
                            }
                        }
                    }
                    return list.toArray(new MemoryStore[list.size()]);
                } else {
                    log.error("Количество групп не равно 3. Неверный формат ответа");
                }
            }
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Читаем количетво sms.
     *
     * @return коллекция с именем ящика и количеством сообщений.
     * @throws ModemException
     */
    public Map<String, SmsBox> smsCount() throws ModemException {
        log.info("Читаем количество sms");
        // The reply lists a name, a count and a limit for each group. For example: `+CPMS:
        // "SM",3,20,"SM",3,20,"SM",3,20`.
        List<String> res = connector.send("AT+CPMS?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0).trim();
            if (result.startsWith("+CPMS: ")) {
                result = result.substring(7);
                // p finds each quoted-name triple, and p2 splits one triple into name and two
                // numbers.
                Pattern p = Pattern.compile("(\"[A-Z]+\",\\d+,\\d+,?)");
                Pattern p2 = Pattern.compile("\"([A-Z]+)\",(\\d+),(\\d+),?");
                Matcher m = p.matcher(result);
                Map<String, SmsBox> map = new HashMap<>();
                while (m.find()) {
                    Matcher m2 = p2.matcher(m.group(0));
                    while (m2.find()) {
                        try {
                            // The map is keyed by name, so a repeated name keeps only its last
                            // triple. In the example above, one "SM" entry built from 3 and 20
                            // remains.
                            map.put(m2.group(1), new SmsBox(Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3))));
                        } catch (NumberFormatException ex) {
                            log.error("Ошибка формата числа, пропускаю", ex);
                        }
                    }
                }
                // If no triple matches, an empty map is returned rather than an error.
                return map;
            }
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Устанавливает тип памяти для sms.
     *
     * @param name имя.
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean smsMem(String name) throws ModemException {
        log.info("Устанавливаем тип памяти для sms: " + name);
        // The name is quoted here, unlike in selectSmsStorage, which sends it bare.
        List<String> res = connector.send("AT+CPMS=\"" + name + "\"", timeout);
        log.info("Result: " + res);
        // The reply needs at least two lines with OK on any line. A single-line OK reply throws.
        if (res.size() > 1) {
            for (String field : res) {
                if (field.equalsIgnoreCase("ok")) {
                    log.info("Response is interpreted as OK");
                    return true;
                }
            }
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    /**
     * Очистка SMS; отправляет модему команду AT+CMGD=1,4.
     *
     * @return true - если OK.
     * @throws ModemException
     */
    public boolean smsClear() throws ModemException {
        log.info("Удаляем все SMS из памяти");
        // The reply is judged on its first line, and false is returned instead of throwing.
        List<String> res = connector.send("AT+CMGD=1,4", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    /**
     * Отправляем sms.
     *
     * @param phone телефон получателя.
     * @param message сообщение.
     * @param mode
     * @return true - если OK.
     * @throws MessageFormatException
     * @throws ModemException
     */
    public boolean smsSend(String phone, String message, int mode) throws MessageFormatException, ModemException {
        log.info("Отсылаем смс");
        // Allows only digits, Latin letters, dot, comma and semicolon, with 1 to 170 characters.
        // "Hello world" is rejected because of the space.
        if (!message.matches("[\\dA-Za-z\\.,;]{1,170}")) {
            throw new MessageFormatException("Формат сообщения неверен");
        }
        // Replies to both setup commands are ignored. The method returns true unless an exception
        // propagates.
        connector.send("AT+CMEE=2", 5000);
        connector.send("AT+CMGF=" + mode, 5000);
        connector.sendSms(phone, message, 10000);
        return true;
    }

    /**
     * Читаем все сообщения.
     *
     * @return список всех sms.
     * @throws ModemException
     */
    public List<Sms> readAllSms() throws ModemException {
        // Text mode is set before listing, so each entry arrives as a header line followed by a
        // text line.
        connector.send("AT+CMGF=1", 5000);
        List<String> send = connector.send("AT+CMGL=\"ALL\"", 5000);
        List<Sms> result = new ArrayList<>(send.size());

        // The loop reads lines in header/text pairs and stops before the last element. For [h1,
        // t1, h2, t2, OK], i takes the values 0 and 2, and the lone OK is skipped. Any pair that
        // Sms rejects with IllegalArgumentException is dropped.
        for (int i = 0; i < send.size() - 1; i = i + 2) {
            try {
                Sms sms = new Sms(send.get(i), send.get(i + 1));
                result.add(sms);
            } catch (IllegalArgumentException e) {
            }
        }
        return result;
    }

    /**
     * Читаем сообщение по номеру индекса.
     *
     * @param index номер.
     * @return sms.
     * @throws ModemException
     */
    public Sms readSms(int index) throws ModemException {
        List<String> send = connector.send("AT+CMGR=" + index, 5000);
        // The reply must be exactly a header, a text line and OK. Anything else returns null. The
        // SMS mode is not set here.
        if (send.size() == 3 && send.get(2).equalsIgnoreCase("OK")) {
            return new Sms(send.get(0), send.get(1));
        }
        return null;
    }

    /**
     * Читаем текст последней sms.
     *
     * @return последнее сообщение.
     * @throws ModemException
     */
    public String getLastSms() throws ModemException {
        List<Sms> smsList = readAllSms();
        // The last entry in the modem's listing order is used, and null is returned when the list
        // is empty.
        if (smsList != null && !smsList.isEmpty()) {
            return smsList.get(smsList.size() - 1).getText();
        }
        return null;
    }

    /**
     * Получение телефона.
     *
     * @param request запрос.
     * @param isPdu признак.
     * @param smsTimeout время ожидания SMS.
     * @return телефон.
     * @throws ModemException
     */
    public String getPhoneNumber(String request, boolean isPdu, int smsTimeout) throws ModemException {
        connector.send("AT+CMEE=2", timeout);
        // The SM store is selected and cleared first, so any SMS read later in this method arrived
        // after the clear.
        selectSmsStorage("SM");
        smsClear();
        // The USSD request uses a fixed 5000 ms wait.
        String data = executeUssd(request, isPdu, 5000);
        log.info("data: " + data);
        // Group 2 is an optional plus sign, up to three digits, a 9, then 7 to 11 digits. The
        // leading `.*?` is reluctant, so the group starts as early as it can. For example,
        // "Number 79161234567" yields "79161234567".
        String pattern = "(^.*?(\\+?\\d{0,3}[9]{1}[0-9]{7,11}).*$)";
        if (data.matches(pattern)) {
            // The whole reply must match, and replaceAll keeps only group 2.
            return data.replaceAll(pattern, "$2");
        }
        String lastSmsText = null;
        int attempts = 0;
        // Sleeps before each read, for up to 20 rounds. With smsTimeout 3000, the wait can reach
        // 60 s. After an interrupt the flag is restored, so each later sleep throws at once,
        // getLastSms is skipped, and the loop ends quickly.
        while (attempts < 20 && lastSmsText == null) {
            try {
                Thread.sleep(smsTimeout);
                lastSmsText = getLastSms();
                log.debug("attempts: " + (attempts + 1));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            attempts++;
        }
        // Only the last SMS is tested, and it is not trimmed before matching.
        if (lastSmsText != null && lastSmsText.matches(pattern)) {
            return lastSmsText.replaceAll(pattern, "$2");
        }
        // If neither source matched, the raw USSD reply and the SMS text, or "-", are combined
        // into one string.
        return "USSD: " + data + "| SMS: " + (lastSmsText == null ? "-" : lastSmsText);
    }

    /**
     * Выполнение USSD.
     *
     * @param request запрос.
     * @param ussdRegex паттерн USSD ответа.
     * @param smsRegex паттерн SMS ответа.
     * @param smsTimeout время ожидания SMS в мсек.
     * @return USSD ответ.
     * @throws ModemException
     */
    public String executeUssd(String request, String ussdRegex, String smsRegex, int smsTimeout) throws ModemException {
        selectSmsStorage("SM");
        smsClear();
        // The vendor is queried on each call to decide whether the request is PDU-encoded.
        boolean pduRequire = ModemHelper.isPDURequire(getVendor());
        String data = executeUssd(request, pduRequire, 10000);
        // Newlines are removed because "." does not match them by default, so a multi-line reply
        // would fail a whole-string match.
        data = data.replace("\n", "");
        log.info("data: " + data);
        if ((smsRegex == null || smsRegex.isEmpty()) && (ussdRegex == null || ussdRegex.isEmpty())) {
            // With both patterns empty, the whole USSD reply is returned trimmed.
            ussdRegex = "^(.*)$";
        }
        if (ussdRegex != null && !ussdRegex.isEmpty() && data.matches(ussdRegex)) {
            // The caller's pattern must define capturing group 1, otherwise replaceAll throws
            // IndexOutOfBoundsException.
            return data.replaceAll(ussdRegex, "$1").trim();
        }
        if (smsRegex != null && !smsRegex.isEmpty()) {
            String lastSmsText = null;
            int attempts = 0;
            // This polling loop works like the one in getPhoneNumber, including its interrupt
            // handling.
            while (attempts < 20 && lastSmsText == null) {
                try {
                    Thread.sleep(smsTimeout);
                    lastSmsText = getLastSms();
                    log.debug("attempts: " + (attempts + 1));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                attempts++;
            }
            if (lastSmsText != null) {
                // The SMS text is trimmed before matching, unlike in getPhoneNumber.
                lastSmsText = lastSmsText.trim();
                if (lastSmsText.matches(smsRegex)) {
                    return lastSmsText.replaceAll(smsRegex, "$1");
                }
            }
            return "USSD: " + data + ((lastSmsText == null) ? "| SMS: -" : "| SMS: " + lastSmsText);
        } else {
            // This branch is reached when only a USSD pattern was given and the reply did not
            // match it.
            return "Ответ не прочитан";
        }
    }

    /**
     * The storage name is sent unquoted with a fixed 5000 ms wait. True requires OK on the first
     * line.
     */
    public boolean selectSmsStorage(String storage) throws ModemException {
        List<String> send = connector.send("AT+CPMS=" + storage, 5000);
        return send.size() > 0 && send.get(0).equalsIgnoreCase("OK");
    }

    /**
     * Проверяет, есть ли в ответе модема строка OK.
     *
     * @param list строки ответа.
     */
    private boolean listContainsOk(List<String> list) {
        // An empty list gives false. A single line must be OK. With several lines, OK may be at
        // any position.
        if (list.size() == 1) {
            if (list.get(0).equalsIgnoreCase("ok")) {
                log.info("Response is interpreted as OK");
                return true;
            }
        } else if (list.size() > 1) {
            for (String field : list) {
                if (field.equalsIgnoreCase("ok")) {
                    log.info("Response is interpreted as OK");
                    return true;
                }
            }
        }
        return false;
    }
}
