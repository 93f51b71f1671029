/*
 * Drives a generic AT-command modem over a serial port. Each operation builds an AT command
 * string, passes it to the shared ModemConnector with a timeout, and reads the list of reply lines
 * it gets back. Query commands expect the value in the first line and OK in the second, while
 * setting commands expect OK as the first line. A mismatch yields either false or a
 * ModemException, depending on the method. The constructor leaves the port closed, so open() must
 * run before any command; look() instead opens and closes the port on each attempt. USSD requests
 * try AT+CUSD first and fall back to ATD, and the regex-driven USSD variant clears the SIM store,
 * sends the request and then polls stored SMS for a reply.
 */
package ru.torteza.hardware.device.modem.drivers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.MemoryStore;
import ru.torteza.hardware.device.modem.MemoryType;
import ru.torteza.hardware.device.modem.MessageFormatException;
import ru.torteza.hardware.device.modem.ModemApi;
import ru.torteza.hardware.device.modem.ModemConnector;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.PDUUtils;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.Sms;
import ru.torteza.hardware.device.modem.SmsBox;
import ru.torteza.hardware.device.modem.SmsMode;
import ru.torteza.hardware.device.modem.UCS2Encoder;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class GenericModemApi implements ModemApi, SerialDeviceApi {

    /**
     * Default wait for a reply in milliseconds, used by most commands. look() overwrites it with
     * 1000 and never restores it, and several methods pass their own fixed waits instead.
     */
    private int timeout = 1500;
    /**
     * Memory store names in the form used by AT+CPMS. The regex-driven executeUssd selects
     * STORAGE_SIM before clearing it.
     */
    public static final String STORAGE_SIM = "SM";
    public static final String STORAGE_ME = "ME";
    public static final String STORAGE_BROADCAST = "BM";
    public static final String STORAGE_ANY_ME = "MT";
    public static final String STORAGE_TA = "TA";
    public static final String STORAGE_REPORTS = "SR";

    public static final int SMS_MODE_PDU = 1;

    /**
     * This is the same port object the connector wraps. look() writes serial parameters into it
     * directly and closes it, while open() and close() go through the connector.
     */
    private SerialPort port;
    private Logger log;

    /**
     * Performs every exchange with the modem: all AT traffic in this class goes through its send,
     * sendUssd and sendSms calls.
     */
    private ModemConnector connector;

    public GenericModemApi(SerialPort connection) {
        // A null port is rejected up front because both the connector and look() depend on it.
        if (connection == null) {
            throw new IllegalArgumentException("");
        }
        port = connection;
        connector = new ModemConnector(connection);
        // The port is left closed whatever its prior state, so callers must call open() or use
        // look() before sending commands.
        if (connection.isOpen()) {
            connection.close();
        }
        log = Logger.getLogger("modem");
        // Modem log events stay in the modem logger's own appenders instead of also being passed
        // to parent loggers.
        log.setAdditivity(false);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Идентификация производителя модема
     *
     * @return
     */
    @Override
    public String getVendor() throws ModemException {
        log.debug("Идентификация производителя");
        List<String> res = connector.send("AT+CGMI", timeout);
        log.info("Vendor: " + res);
        // The identification reply must be the value line followed by OK, and line breaks are
        // stripped from the value. The raw reply goes into the exception message, so a failed
        // probe in look() logs what actually came back.
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.debug("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа: " + res);
        }
    }

    /**
     * Идентификация модели модема
     *
     * @return
     */
    @Override
    public String getModel() throws ModemException {
        log.debug("Идентификация модели");
        List<String> res = connector.send("AT+CGMM", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.debug("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Идентификация версии прошивки
     *
     * @return
     */
    @Override
    public String getFirmware() throws ModemException {
        log.info("Получение версии прошивки");
        List<String> res = connector.send("AT+CGMR", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Идентификатор IMEI
     *
     * @return
     */
    @Override
    public long getImei() throws ModemException {
        log.info("Получение IMEI");
        List<String> res = connector.send("AT+CGSN", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            // A reply line that is not a plain decimal number makes Long.parseLong throw
            // NumberFormatException, an unchecked exception rather than a ModemException. getImsi
            // behaves the same way.
            return Long.parseLong(res.get(0).trim());
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Идентификатор сим карты IMSI
     *
     * @return
     */
    @Override
    public long getImsi() throws ModemException {
        log.info("Получение IMSI");
        List<String> res = connector.send("AT+CIMI", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return Long.parseLong(res.get(0).trim());
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Поддержка упрвления питанием по AT+CFUN. Если модем не
     * поддерживается, метод вернет false
     *
     * @return
     */
    @Override
    public boolean isPowerManagement() throws ModemException {
        log.info("Поддержка управлением питания");
        List<String> res = connector.send("AT+CFUN=?", timeout);
        // Only OK after the test reply counts as support. Any other reply, including a one-line
        // one, gives false instead of an exception.
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Перезагрузка GPRS Modul.
     *
     * @return
     */
    @Override
    public boolean rebootGprsModule(String cmd) throws ModemException {
        log.info("Управление питанием GPRS модуля. Посылаю " + cmd);
        // The caller's command is sent verbatim with a fixed 1000 ms wait, ignoring the timeout
        // field. Success means OK as the first line.
        List<String> res = connector.send(cmd, 1000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Расшифровка ошибок
     *
     * @return
     */
    @Override
    public boolean enableErrorDesc(boolean enable) throws ModemException {
        log.info("Управление расшифровкой ошибок");
        // true is sent as 1 and false as 0. reset() separately sends AT+CMEE=2.
        List<String> res = connector.send("AT+CMEE=" + (enable ? 1 : 0), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Получение статуса устройства
     *
     * @return
     */
    @Override
    public int getActivity() throws ModemException {
        log.info("Получение ");
        List<String> res = connector.send("AT+CPAS", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            String data = res.get(0);

            // The pattern admits only one or two digits. For a reply such as +CPAS: 0 the split
            // yields [+CPAS:, 0] and 0 is returned; anything else falls through to the exception
            // below even though the reply ended in OK.
            if (data.matches("\\+CPAS: [\\d]{1,2}")) {
                String[] tmp = data.split(" ");
                if (tmp.length == 2) {
                    try {
                        return Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                        //no operation
                    }
                }
            }
            throw new ModemException("Не могу разобрать ответ");
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Перезагрузка модема
     *
     */
    @Override
    public void reset() throws ModemException {
        log.info("Сброс модема");
        List<String> res = connector.send("ATZ", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            // ATZ restores the modem's stored profile, so verbose error reporting is switched back
            // on right after it. The reply to that second command is not checked.
            connector.send("AT+CMEE=2", timeout);
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Переключение в текстовый режим
     *
     */
    @Override
    public void setTextMode() throws ModemException {
        log.info("В текстовый режим");
        // The connector's third argument is false and the reply list is discarded, so nothing in
        // the modem's answer makes this method fail.
        connector.send("+++", timeout, false);
    }

    /**
     * Инициализация модема
     *
     */
    @Override
    public void configure() throws ModemException {
        log.info("Configure modem");
        // Sends a fixed initialisation string. As with setTextMode, its reply is ignored.
        connector.send("AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0", timeout, false);
    }

    /**
     * Возвращает уровень сигнала
     *
     */
    @Override
    public int getSignalLevel() throws ModemException {
        log.info("Запрос на получение уровня сигнала");
        List<String> res = connector.send("AT+CSQ", timeout);
        log.debug(res);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            // Upper-casing lets the pattern below match a lower-case prefix as well.
            String data = res.get(0).toUpperCase();
            log.debug("Получен корректный ответ: " + data);

            // For +CSQ: 17,99 the space split gives [+CSQ:, 17,99] and the comma split gives [17,
            // 99]. Only the first value, 17, is returned; the second number is discarded.
            if (data.matches("\\+CSQ: [\\d]{1,2},[\\d]{1,2}")) {
                String[] tmp = data.split(" ");
                if (tmp.length == 2) {
                    tmp = tmp[1].split(",");
                    if (tmp.length == 2) {
                        try {
                            return Integer.parseInt(tmp[0]);
                        } catch (NumberFormatException e) {
                            //no operation
                        }
                    }
                }
            }
            throw new ModemException("Не могу разобрать ответ");
        } else {
            log.debug("Ошибка при получении ответа");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Позвонить
     *
     * @param number
     * @return
     */
    @Override
    public boolean dial(String number) throws ModemException {
        log.info("Звонок на номер " + number);
        // Dialling gets a fixed 20 s wait instead of the timeout field. Only OK as the first line
        // counts as a successful call setup.
        List<String> res = connector.send("ATD" + number + ";", 20000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Закончить звонок
     *
     * @return
     */
    @Override
    public boolean cancel() throws ModemException {
        log.info("Кладем трубку");
        List<String> res = connector.send("ATH", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Получение имени оператора
     *
     * @return
     */
    @Override
    public String getOperatorName() throws ModemException {
        log.debug("Запрос получения оператора");
        // The first command selects the name format for later AT+COPS? replies. That setting stays
        // on the modem, so getOperatorId switches it again before its own query, and the two
        // methods may be called in either order.
        List<String> res = connector.send("AT+COPS=3,0", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            res = connector.send("AT+COPS?", timeout);
            if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                // The greedy group runs to the last quote in the line, so +COPS: 0,0,"Name",2
                // gives Name. A reply without a quoted operator raises the exception below.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\\\"(.*)\\\"");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return m.group(1);
                } else {
                    throw new ModemException("Не могу разобрать ответ");
                }
            } else {
                log.debug("Ошибка при получении ответа");
                throw new ModemException("Не могу разобрать ответ");
            }
        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }

    /**
     * Получение id оператора
     *
     * @return
     */
    @Override
    public int getOperatorId() throws ModemException {
        log.info("Запрос получения оператора");
        List<String> res = connector.send("AT+COPS=3,2", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            res = connector.send("AT+COPS?", timeout);
            if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                // Quotes around the code are optional and the digits are captured, so +COPS:
                // 0,2,"12345" gives 12345. A match with no digits leaves an empty group, and
                // Integer.parseInt then throws NumberFormatException.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\"?([\\d]*)\"?");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                } else {
                    throw new ModemException("Не могу разобрать ответ");
                }
            } else {
                log.debug("Ошибка при получении ответа");
                throw new ModemException("Не могу разобрать ответ");
            }
        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }

    /**
     * Выполнение ussd запроса
     *
     * @param cmd
     * @return
     */
    @Override
    public String executeUssd(String cmd, boolean pduRequire) throws ModemException {
        // Uses a 60 s default wait; the two-argument executeAtd below does the same.
        return executeUssd(cmd, pduRequire, 60000);
    }

    /**
     * Выполнение  atd запроса
     *
     * @param cmd
     * @return
     */
    @Override
    public String executeAtd(String cmd, boolean pduRequire) throws ModemException {
        return executeAtd(cmd, pduRequire, 60000);
    }

    /**
     * Выполнение  atd запроса
     *
     * @param cmd
     * @return
     */
    @Override
    public String executeAtd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        log.info("Запрос atd: " + cmd);
        // When PDU encoding is required, the command itself is encoded before sending, and the
        // reply is decoded with the PDU path below.
        if (pduRequire) {
            cmd = PDUUtils.encodePDU(cmd);
        }
        // The plain or encoded string goes out as it is, ended by a carriage return, with no
        // AT+CUSD wrapper.
        List<String> res = connector.sendUssd(cmd, '\r', timeout);

        // The modem must answer OK first and then the +CUSD result line. Any other shape returns
        // the literal string undefined rather than throwing.
        if (res.size() > 1 && res.get(0).equalsIgnoreCase("ok")) {
            log.debug("Получен корректный ответ: " + res.get(0));
            String result = res.get(1);
            result = result.replace("\r", "").replace("\n", "");
            if (result.matches("\\+CUSD: \\d,\".*\".*")) {
                // The message starts after the first quote. If a quote-comma pair exists it ends
                // at the first such pair; otherwise it runs to the end of the line. For +CUSD:
                // 0,"0041",15 this yields 0041.
                String message = result.substring(result.indexOf("\"") + 1, result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
                try {
                    if (pduRequire) {
                        // The hex text is turned into bytes and read as UTF-16. If any step
                        // throws, the raw extracted message is returned instead.
                        result = new String(UCS2Encoder.hexToBuffer(PDUUtils.decodePDUtoHex(message)), "UTF-16");
                    } else {
                        result = new String(UCS2Encoder.hexToBuffer(message), "UTF-16");
                    }
                } catch (Exception ex) {
                    result = message;
                }
                log.debug("Окончательный ответ: " + result);
                return result;
            } else {
                throw new ModemException("Не могу разобрать ответ на USSD запрос");
            }
        } else {
            log.debug("Ошибка при получении ответа");
            return "undefined";
        }
    }

    /**
     * Выполнение  ussd запроса
     *
     * @param cmd
     * @return
     */
    @Override
    public String executeUssd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        log.info("Запрос ussd: " + cmd);
        // Only the AT+CUSD attempt uses the encoded form; the ATD fallback below sends the
        // original cmd.
        String request = pduRequire ? PDUUtils.encodePDU(cmd) : cmd;
        List<String> res = null;
        try {
            // Character 13 is a carriage return, which ends the command line.
            res = connector.sendUssd("AT+CUSD=1,\"" + request + "\",15", (char) 13, timeout);
            // Three cases take the fallback path below: a short reply, a first line other than OK,
            // or ERROR as the second line. Each is turned into a ModemException so it is handled
            // like a failure thrown by the connector.
            if (res.size() < 2 || !res.get(0).equalsIgnoreCase("ok") || res.get(1).equalsIgnoreCase("ERROR")) {
                throw new ModemException();
            }
        } catch (ModemException ex) {
            // при неудаче AT+CUSD отменяем сессию и повторяем запрос через ATD
            try {
                // The session is cancelled first. Any failure of that cancel is swallowed so the
                // ATD retry still runs, while a failure of the retry itself propagates to the
                // caller.
                connector.send("AT+CUSD=2", timeout);
            } catch (Exception e) {
            }
            res = connector.sendUssd("ATD" + cmd + ";", (char) 13, timeout);
        }
        if (res.size() > 1 && res.get(0).equalsIgnoreCase("ok")) {
            log.debug("Получен корректный ответ: " + res.get(0));
            String result = res.get(1);
            result = result.replace("\r", "").replace("\n", "");
            if (result.matches("\\+CUSD: \\d,\".*\".*")) {
                // The message is extracted exactly as in executeAtd: from after the first quote to
                // the first quote-comma pair, or to the end of the line.
                String message = result.substring(result.indexOf("\"") + 1, result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
                try {
                    // Reply lines ending in 72 are read as plain hex bytes, while all others are
                    // first unpacked with PDUUtils.decodePDUtoHex. Either way the bytes are read
                    // as UTF-16, and on any decoding failure the raw message is returned.
                    if (result.endsWith("72")) {
                        return new String(ByteUtils.hexToBytes(message), "UTF-16");
                    } else {
                        return new String(UCS2Encoder.hexToBuffer(PDUUtils.decodePDUtoHex(message)), "UTF-16");
                    }
                } catch (Exception ex) {
                    result = message;
                }
                log.debug("Окончательный ответ: " + result);
                return result;
            } else {
                throw new ModemException("Не могу разобрать ответ на USSD запрос");
            }
        } else {
            log.debug("Ошибка при получении ответа");
            return "undefined";
        }
    }

    /**
     * Установка режима регистрации
     *
     * @param mode - режим регистрации
     * @return - состояние завершения операции
     */
    public boolean setRegistrationMode(int mode) throws ModemException {
        log.info("Режим регистрации " + mode);
        // The mode number is sent unchecked and the modem decides whether it is valid. Only OK as
        // the first line gives true.
        List<String> res = connector.send("AT+CREG=" + mode, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Проверка статуса регистрации
     *
     * @return - объект регистрационной информации (Registration).
     */
    @Override
    public Registration getRegistration() throws ModemException {
        log.info("Запрос регистрации");
        List<String> res = connector.send("AT+CREG?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0);
            log.debug("Получен корректный ответ: " + result);
            // The reply must have a setting of 0–2 and a status of 0–5, optionally followed by
            // further comma-separated fields.
            if (result.matches("\\+CREG: (0|1|2),(0|1|2|3|4|5)(,.*{1,7})?(,.*{1,7})?")) {
                // Quotes are removed before splitting, so a line such as +CREG: 2,1,"1A2B","3C4D"
                // splits into [+CREG: 2, 1, 1A2B, 3C4D]. Two parts give a Registration with only
                // the status; otherwise the status and the next two parts are passed on.
                String[] tmp = result.replaceAll("\"", "").split(",");
                if (tmp.length == 2) {
                    return new Registration(Integer.parseInt(tmp[1]));
                } else {
                    return new Registration(Integer.parseInt(tmp[1]), tmp[2], tmp[3]);
                }
            }
        }
        log.debug("Ошибка при получении ответа");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Передача тонового набора.
     *
     * @param data
     * @return
     */
    @Override
    public boolean transmitTones(String data) throws ModemException {
        log.info("Посылаем тоновою последовательность оператору");
        // The tone string is sent unchecked. Unlike many setters here, a non-OK reply throws
        // instead of returning false; setToneDuration does the same.
        List<String> res = connector.send("AT+VTS=" + data, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Задаем продолжительность нажатия клавиш
     *
     * @param nsec
     * @return
     */
    @Override
    public boolean setToneDuration(int nsec) throws ModemException {
        log.info("Устанавливаем продолжительность нажатия клавиш");
        List<String> res = connector.send("AT+VTD=" + String.valueOf(nsec), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Установка режима работы с SMS сообщениями
     *
     * @param mode
     * @return
     */
    @Override
    public boolean smsMode(SmsMode mode) throws ModemException {
        if (mode == null) {
            throw new IllegalArgumentException("Нуждаюсь в режиме SMS");
        }
        log.info("Устанавливаем режим SMS: " + mode);
        // mode.getCode() supplies the AT+CMGF value. readAllSms later forces text mode itself, so
        // the mode set here does not survive a call to it.
        List<String> res = connector.send("AT+CMGF=" + mode.getCode(), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Возвращает названия хранилищ смс
     *
     * @return
     */
    @Override
    public MemoryStore[] smsStores() throws ModemException {
        log.info("Читаем имена хранилищь sms");
        List<String> res = connector.send("AT+CPMS=?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0).trim();
            // After the prefix is cut, a reply like ("SM","ME"),("SM","ME"),("SM") splits on ),(
            // into exactly three groups. They are tagged RD, WS and RS in that order; any other
            // group count is logged and ends in the exception below.
            if (result.startsWith("+CPMS: ")) {
                result = result.substring(7);
                String mem[] = result.split("\\),\\(");
                if (mem.length == 3) {
                    List<MemoryStore> list = new LinkedList<MemoryStore>();
                    // Each run of capital letters becomes one store, keeping a comma only when it
                    // directly follows the letters. Quoted names such as "SM" therefore give just
                    // SM.
                    Pattern p = Pattern.compile("([A-Z]+,?)");
                    for (int i = 0; i < 3; i++) {
                        Matcher m = p.matcher(mem[i]);
                        while (m.find()) {
                            if (i == 0) {
                                list.add(new MemoryStore(m.group(0), MemoryType.RD));
                            } else if (i == 1) {
                                list.add(new MemoryStore(m.group(0), MemoryType.WS));
                            } else {
                                list.add(new MemoryStore(m.group(0), MemoryType.RS));
                            }
                        }
                    }
                    return list.toArray(new MemoryStore[list.size()]);
                } else {
                    log.error("Количество групп не равно 3. Неверный формат ответа");
                }
            }
        }
        log.info("Ответ интерпретирован как ERROR");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Возвращает значения [название хранилища: количество сообщений]
     *
     * @return
     */
    @Override
    public Map<String, SmsBox> smsCount() throws ModemException {
        log.info("Читаем количество sms");
        List<String> res = connector.send("AT+CPMS?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0).trim();
            if (result.startsWith("+CPMS: ")) {
                result = result.substring(7);
                // The outer pattern finds each name,used,total triple and the inner one splits it.
                // "SM",3,20,"ME",0,100 gives SM with 3 and 20 and ME with 0 and 100. A later
                // triple with the same name replaces the earlier map entry, and a reply with no
                // triples returns an empty map.
                Pattern p = Pattern.compile("(\"[A-Z]+\",\\d+,\\d+,?)");
                Pattern p2 = Pattern.compile("\"([A-Z]+)\",(\\d+),(\\d+),?");
                Matcher m = p.matcher(result);
                Map<String, SmsBox> map = new HashMap<String, SmsBox>();
                while (m.find()) {
                    Matcher m2 = p2.matcher(m.group(0));
                    while (m2.find()) {
                        try {
                            map.put(m2.group(1), new SmsBox(Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3))));
                        } catch (NumberFormatException ex) {
                            log.error("Ошибка формата числа, пропускаю", ex);
                        }
                    }
                }
                return map;
            }
        }
        log.info("Ответ интерпретирован как ERROR");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Устанавливает тип памяти который будет использоваться для считывания и
     * записи СМС
     *
     * @param name
     * @return
     */
    @Override
    public boolean smsMem(String name) throws ModemException {
        log.info("Устанавливаем тип памяти для sms: " + name);
        // The name is quoted, and the reply must be a status line followed by OK. selectSmsStorage
        // below sends the name unquoted and accepts OK as the first line.
        List<String> res = connector.send("AT+CPMS=\"" + name + "\"", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * удаление всех SMS из памяти
     *
     * @return
     */
    @Override
    public boolean smsClear() throws ModemException {
        log.info("Удаляем все SMS из памяти");
        // Deletes every message in the currently selected store. The regex-driven executeUssd
        // calls this after selecting the SIM store, and polls for a reply SMS only when it returns
        // true.
        List<String> res = connector.send("AT+CMGD=1,4", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Отправляет сообщение
     *
     * @param phone
     * @param message
     * @return
     */
    @Override
    public boolean smsSend(String phone, String message) throws MessageFormatException, ModemException {
        log.info("Отсылаем смс");
        // The text must be 1 to 170 digits, Latin letters, dots, commas or semicolons. Spaces and
        // any other characters raise MessageFormatException before anything is sent; the phone
        // number is not checked.
        if (!message.matches("[\\dA-Za-z\\.,;]{1,170}")) {
            throw new MessageFormatException("Формат сообщения неверен");
        } else {
            // true is returned whenever sendSms completes without an exception; no reply content
            // is inspected here.
            connector.sendSms("AT+CMGS=\"" + phone + "\"", message, 10000);
            return true;
        }
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Delegates to the connector. look() takes its candidate parameter sets from
        // connector.getSerialParams() instead.
        return connector.getAvailableParameters();
    }

    /**
     * Производим проверку на соответствие стандартному AT
     *
     * @param preferred - выбор набора параметров порта для проверки
     * @return
     * @throws ru.torteza.hardware.api.NoSuchDeviceException
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // выполняем проверку соотвествия протоколу АТ
        for (SerialParams params : connector.getSerialParams().get(preferred)) {
            // Each parameter set gets a full attempt: apply it, open, run the initialisation
            // batch, then read model and vendor. Any exception moves on to the next set.
            try {
                log.info("Search standart AT-modem on port: " + port.getName());
                port.putParams(params);
                open();
                // This lowers the timeout field for the rest of the object's life, not just for
                // the probe.
                setTimeout(1000);
                // установим порт в режим АТ-модема со стандартными параметрами
                new ModemIniter(this).process();
                // попытаемся получить его модель и производителя
                log.info("Try to get model");
                String model = getModel();
                log.info("Model: " + model);
                log.info("Try to get vendor");
                String vendor = getVendor();
                // для некоторых производителей проверяем наличие порта путем выполнения ussd запроса
                if (ModemHelper.isUssdRequeryForSearch(vendor)) {
                    log.info("Vendor '" + vendor + "' is require additional ussd check");
                    int operator = getOperatorId();
                    String name = getOperatorName();
                    String ussd = ModemHelper.getUssdRequest(operator, name);
                    if (ussd != null) {
                        log.info("Check by executing ussd request");
                        executeUssd(ussd, ModemHelper.isPDURequire(vendor), 15000);
                        log.info("Modem port confirmed");
                    }
                }
                log.info("Modem found");
                // Success is signalled by returning normally, here with null. The finally block
                // still closes the port, so the port is closed afterwards in every case.
                return null;
            } catch (Exception ex) {
                log.info("Modem is not found. Cause: " + ex.getMessage());
            } finally {
                port.close();
            }
        }
        // Reached only when every parameter set failed or the set is empty.
        throw new NoSuchDeviceException("Device on port " + port.getName() + " not is " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GenericModem;
    }

    @Override
    public void open() throws IOException {
        // Opens through the connector, which wraps the same port that look() configures.
        connector.open();
    }

    @Override
    public void close() {
        connector.close();
    }

    /**
     * Читает все смски
     *
     * @return
     */
    public List<Sms> readAllSms() throws ModemException {
        // Switches the modem to text mode and ignores the reply; the mode stays changed after the
        // call.
        connector.send("AT+CMGF=1", 5000);
        List<String> send = connector.send("AT+CMGL=\"ALL\"", 5000);
        List<Sms> result = new ArrayList<Sms>(send.size());
        // The listing is read in header/text pairs: the index advances by two per message, and the
        // last line, normally OK, is never used as a header. For header1, text1, header2, text2,
        // OK this builds two Sms objects, and a list holding only OK gives none.
        for (int i = 0; i < send.size() - 1; i++) {
            Sms sms = new Sms(send.get(i), send.get(i + 1));
            result.add(sms);
            i++;
        }
        return result;
    }
    
    /**
     * Читает смс по индексу
     *
     * @return
     */
    public Sms readSms(int index) throws ModemException {
        List<String> send = connector.send("AT+CMGR=" + index, 5000);
        // Only a reply of exactly header, text and OK yields a message. Any other shape returns
        // null.
        if (send.size() == 3 && send.get(2).equalsIgnoreCase("OK")) {
            return new Sms(send.get(0), send.get(1));
        }
        return null;
    }

    /**
     * Возвращает послнднее сообщение
     *
     * @return
     */
    public String getLastSms() throws ModemException {
        // Returns the text of the last message in the modem's listing order, or null when the
        // listing yields no messages.
        List<Sms> smsList = readAllSms();
        if (smsList != null && !smsList.isEmpty()) {
            return smsList.get(smsList.size() - 1).getText();
        }
        return null;
    }

    /**
     * Выполнение  ussd запроса
     *
     * @param request
     * @return
     */
    public String executeUssd(String request, String ussRegex, String smsRegex, boolean isPdu, int smsTimeout) throws ModemException {
        // The SIM store is selected and emptied first, and the clear result decides below whether
        // waiting for a reply SMS is allowed. The selection result is not checked.
        selectSmsStorage(STORAGE_SIM);
        boolean execute = smsClear();
        // Uses a 10 s USSD wait. A failed exchange comes back as the string undefined, which is
        // still tested against the patterns.
        String data = executeUssd(request, isPdu, 10000);
        if (data != null) {
            data = data.replace("\n", "");
        }
        log.info("data: " + data);
        // With neither pattern given, the whole USSD text is captured, so the plain reply is
        // returned trimmed.
        if ((smsRegex == null || smsRegex.isEmpty())
                && (ussRegex == null || ussRegex.isEmpty())) {
            ussRegex = "^(.*)$";
        }
        String result;
        // A USSD reply that fully matches ussRegex wins and its first group is returned; for
        // example, Balance (\d+) on Balance 120 gives 120. The SMS path runs only if that fails,
        // the store was cleared and smsRegex is set.
        if (ussRegex != null && !ussRegex.isEmpty() && data != null
                && data.matches(ussRegex)) {
            result = data.replaceAll(ussRegex, "$1").trim();
        } else if (execute && smsRegex != null && !smsRegex.isEmpty()) {
            String lastSmsText = null;
            // Polls up to 20 times, sleeping smsTimeout ms before each read, and stops at the
            // first non-null text. With smsTimeout 3000 the wait is at most about 60 s plus read
            // time. Each read runs readAllSms, which also switches the modem to text mode.
            for (int i = 0; i < 20 && lastSmsText == null; i++) {
                try {
                    Thread.sleep(smsTimeout);
                    lastSmsText = getLastSms();
                    log.debug("attempts: " + (i + 1));
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored, so every remaining sleep throws at once and
                    // the loop ends without further reads.
                    Thread.currentThread().interrupt();
                }
            }
            if (lastSmsText != null) {
                lastSmsText = lastSmsText.trim();
                // The whole trimmed SMS must match and its first group is returned. Otherwise the
                // USSD and SMS texts are combined into a diagnostic string.
                if (lastSmsText.matches(smsRegex)) {
                    result = lastSmsText.replaceAll(smsRegex, "$1");                    
                } else {
                    result = "USSD: " + data + "| SMS: " + ((lastSmsText == null)?"-":lastSmsText);
                }
            } else {
                // No SMS arrived in time, so the SMS part of the diagnostic shows a dash.
                result = "USSD: " + data + "| SMS: " + ((lastSmsText == null)?"-":lastSmsText);
            }
        } else {
            // Reached when the USSD reply did not match and the SMS path is not allowed.
            result = "Ответ не прочитан";
        }
        return result;
    }

    /**
     * Устанавливает тип памяти который будет использоваться для считывания и
     * записи СМС
     *
     * @param name
     * @return
     */
    public boolean selectSmsStorage(String name) throws ModemException {
        List<String> send = connector.send("AT+CPMS=" + name, 5000);
        return send.size() > 0 && send.get(0).equalsIgnoreCase("OK");
    }
    
    @Override
    public String getIccid() throws ModemException {
        log.info("Получение ICIID");
        // The vendor is queried first because both the ICCID command and the pattern that extracts
        // the value come from ModemHelper per vendor.
        String vendor = getVendor();
        String result = "";
        List<String> res = connector.send(ModemHelper.getIccidRequest(vendor), timeout);

        log.info("Получен ответ:" + res);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {

            log.info("Ответ интерпретирован как OK. Вычленяем ICCID из ответа");
            String response = res.get(0).trim();

            Pattern pattern = Pattern.compile(ModemHelper.getIccidRegexResponse(vendor));
            Matcher matcher = pattern.matcher(response);
            // When the vendor pattern finds nothing, the whole trimmed line is kept as the ICCID.
            if (matcher.find()) {
                response = matcher.group(1).trim();
            }

            log.info("Получили ICCID: " + response);  
            
            // The extracted value goes through checkIccid, which fixes the order of digits when
            // needed.
            result = checkIccid(response);
            
            return result;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }
    
    //Некорректный порядок цифр в ответе: переставляем цифры попарно
    private String checkIccid(String iccid) {        
        // A leading 98 marks a value whose digits are swapped within each pair. The lookbehind
        // split cuts after every two characters, so 981234 becomes 98, 12, 34 and is rebuilt as
        // 892143. With an odd length, the final single character stays as it is.
        if (iccid.startsWith("98")) {
            log.info("Первые цифры 98, а должны быть 89. Разворачиваем попарно");
            String[] str = iccid.split("(?<=\\G.{2})");
            StringBuilder result = new StringBuilder();         
            for (String s :str) {
                result.append(new StringBuffer(s).reverse());
            }
            
            log.info("Итоговое ICCID: " + result);
            return result.toString();
        }
        return iccid;
    }
}
