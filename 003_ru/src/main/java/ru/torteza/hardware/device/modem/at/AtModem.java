/*
 * Drives an AT-command GSM modem over a serial port, with each public method sending one or a few
 * fixed AT commands through a SerialModem transport and turning the reply lines into a value, a
 * boolean or a ModemException. Most methods expect a data line followed by "OK", or "OK" alone,
 * and compare case-insensitively. USSD requests go through executeWithTimeout, which falls back
 * from AT+CUSD to dialling the code; requestUssdOrSms combines that with polling SIM storage for
 * an answering SMS. detectType walks the candidate serial settings, opening, probing and closing
 * the port for each one. The shared timeout field sets the wait for most commands.
 */
package ru.torteza.hardware.device.modem.at;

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
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.MemoryType;
import ru.torteza.hardware.device.modem.MessageFormatException;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.SmsMode;
import ru.torteza.hardware.device.modem.MemoryStore;
import ru.torteza.hardware.device.modem.Modem;
import ru.torteza.hardware.device.modem.SerialModem;
import ru.torteza.hardware.device.modem.Gsm7Codec;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.SmsMessage;
import ru.torteza.hardware.device.modem.SmsBox;
import ru.torteza.hardware.device.modem.HexCodec;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class AtModem implements SerialDevice, Modem {

    /**
     * The port is kept alongside the transport so detectType can change its parameters, read its
     * name and close it directly.
     */
    private SerialPort port;
    private SerialModem transport;
    /**
     * Reply wait in milliseconds for most commands; detectType lowers it to 1000 and leaves it
     * there.
     */
    private int timeout = 1500;
    /**
     * Set up in the constructor; every method logs through it, so it must never be null.
     */
    private Logger log;

    /**
     * Rejects a null port with IllegalArgumentException before any other field is set, so no
     * instance ever holds a null transport.
     */
    public AtModem(SerialPort serialPort) {
        if (serialPort != null) {
            port = serialPort;
            transport = new SerialModem(serialPort);
            // An already open port is closed here so that open() later starts from a closed port.
            if (serialPort.isOpen()) serialPort.close();
        } else throw new IllegalArgumentException("");
        log = Logger.getLogger("modem");
        // With additivity off, log4j stops records sent to the "modem" logger from also reaching
        // parent or root appenders.
        log.setAdditivity(false);
    }

    private int getTimeout() {
        return timeout;
    }

    private void setTimeout(int timeout) {
        this.timeout = 1000;
    }

    private static String simMemory = "SM";
    private static String meMemory = "ME";
    private static String broadcastMemory = "BM";
    private static String mtMemory = "MT";

    private static String terminalAdapter = "TA";
    private static String statusReport = "SR";

    private static int defaultMode = 1;


    /**
     * Sends AT+CGMI and accepts only a reply of at least two lines whose second line is OK; the
     * first line, trimmed and stripped of CR and LF, is the result.
     */
    @Override
    public final String getManufacturer() throws ModemException {
        log.debug("Идентификация производителя");
        List<String> res = transport.sendCommand("AT+CGMI", timeout);
        log.info("Vendor: " + res);

        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.debug("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа: " + res);
        }
    }

    /**
     * Same reply handling as getManufacturer, but for AT+CGMM.
     */
    @Override
    public final String getModel() throws ModemException {
        log.debug("Идентификация модели");
        List<String> res = transport.sendCommand("AT+CGMM", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.debug("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Sends AT+CGMR and returns the first reply line cleaned of CR and LF, under the same two-line
     * OK rule.
     */
    @Override
    public final String getImei() throws ModemException {
        log.info("Получение версии прошивки");
        List<String> res = transport.sendCommand("AT+CGMR", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Sends AT+CGSN and parses the trimmed first line as a long; a non-numeric line throws
     * NumberFormatException, not ModemException.
     */
    @Override
    public final long getFreeMemory() throws ModemException {
        log.info("Получение IMEI");
        List<String> res = transport.sendCommand("AT+CGSN", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return Long.parseLong(res.get(0).trim());
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Sends AT+CIMI and parses the first line as a long, with the same two-line OK rule and the
     * same NumberFormatException path.
     */
    @Override
    public final long getTotalMemory() throws ModemException {
        log.info("Получение IMSI");
        List<String> res = transport.sendCommand("AT+CIMI", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return Long.parseLong(res.get(0).trim());
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Sends AT+CFUN=? and returns true only when the second reply line is OK; a short or failed
     * reply gives false rather than an exception.
     */
    @Override
    public final boolean isReady() throws ModemException {
        log.info("Поддержка управлением питания");
        List<String> res = transport.sendCommand("AT+CFUN=?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * The argument is sent verbatim as the whole command line, with a fixed 1000 ms wait instead
     * of the timeout field.
     */
    @Override
    public final boolean enterPin(String code) throws ModemException {
        log.info("Управление питанием GPRS модуля. Посылаю " + code);
        List<String> res = transport.sendCommand(code, 1000);
        // Here OK must be the first line, since the command is expected to return no data line.
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Sends AT+CMEE=1 or AT+CMEE=0 depending on the flag, and reports whether the first reply line
     * is OK.
     */
    @Override
    public final boolean setEcho(boolean enable) throws ModemException {
        log.info("Управление расшифровкой ошибок");
        List<String> res = transport.sendCommand("AT+CMEE=" + (enable ? '1' : '0'), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Sends AT+CPAS and returns the number after the colon: "+CPAS: 0" splits on the space into
     * "+CPAS:" and "0" and gives 0.
     */
    @Override
    public final int getSignalQuality() throws ModemException {
        log.info("Получение ");
        List<String> res = transport.sendCommand("AT+CPAS", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            String data = res.get(0);
            String[] tmp;
            // The pattern allows only one or two digits after a single space, so any other layout
            // falls through to the parse-failure exception.
            if (data.matches("\\+CPAS: [\\d]{1,2}") && (tmp = data.split(" ")).length == 2) {
                try {
                    return Integer.parseInt(tmp[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            throw new ModemException("Не могу разобрать ответ");
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Sends ATZ and, when the first reply line is OK, follows it with AT+CMEE=2 whose reply is not
     * checked.
     */
    @Override
    public final void powerOn() throws ModemException {
        log.info("Сброс модема");
        List<String> res = transport.sendCommand("ATZ", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            transport.sendCommand("AT+CMEE=2", timeout);
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Sends "+++" through sendCommandAnswer, and the reply is not examined.
     */
    @Override
    public final void reset() throws ModemException {
        log.info("В текстовый режим");
        transport.sendCommandAnswer("+++", timeout, false);
    }

    /**
     * Sends one combined configuration line of S-register and result-code settings; ATS0=0 turns
     * off auto-answer in Hayes command sets.
     */
    @Override
    public final void powerOff() throws ModemException {
        log.info("Configure modem");
        transport.sendCommandAnswer("AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0", timeout, false);
    }

    /**
     * Sends AT+CSQ and returns the first of its two numbers, so "+CSQ: 23,99" splits into "+CSQ:"
     * and "23,99", then into "23" and "99", and gives 23.
     */
    @Override
    public final int getErrorCode() throws ModemException {
        log.info("Запрос на получение уровня сигнала");
        List<String> res = transport.sendCommand("AT+CSQ", timeout);
        log.debug(res);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String data = res.get(0).toUpperCase();
            log.debug("Получен корректный ответ: " + data);
            String[] tmp;
            // The line is upper-cased before matching, and both splits must yield exactly two
            // parts or the method throws.
            if (data.matches("\\+CSQ: [\\d]{1,2},[\\d]{1,2}") && (tmp = data.split(" ")).length == 2
                    && (tmp = tmp[1].split(",")).length == 2) {
                try {
                    return Integer.parseInt(tmp[0]);
                } catch (NumberFormatException ignored) {
                }
            }
            throw new ModemException("Не могу разобрать ответ");
        } else {
            log.debug("Ошибка при получении ответа");
            throw new ModemException("Не могу разобрать ответ");
        }

    }

    /**
     * Dials the number with ATD and a trailing semicolon, which in GSM AT usage requests a voice
     * call; it waits up to 20 seconds for the first reply line to be OK.
     */
    @Override
    public final boolean selectOperator(String phone) throws ModemException {
        log.info("Звонок на номер " + phone);
        List<String> res = transport.sendCommand("ATD" + phone + ";", 20000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Sends ATH and returns whether the first reply line is OK.
     */
    @Override
    public final boolean isSimReady() throws ModemException {
        log.info("Кладем трубку");
        List<String> res = transport.sendCommand("ATH", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Runs two commands in order: AT+COPS=3,0 sets the long alphanumeric operator format, then
     * AT+COPS? reads it, so the quoted name comes back, as "+COPS: 0,0,\"NAME\"" gives NAME.
     */
    @Override
    public final String getOperator() throws ModemException {
        log.debug("Запрос получения оператора");
        List<String> res = transport.sendCommand("AT+COPS=3,0", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            if ((res = transport.sendCommand("AT+COPS?", timeout)).size() > 1
                    && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                // Both mode fields must be single digits; a reply with only the mode and no
                // operator does not match and throws.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\\\"(.*)\\\"");
                Matcher m = p.matcher(result);
                if (m.find()) return m.group(1);
                else throw new ModemException("Не могу разобрать ответ");
            } else {
                log.debug("Ошибка при получении ответа");
                throw new ModemException("Не могу разобрать ответ");
            }
        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }

    /**
     * Like getOperator but AT+COPS=3,2 switches to numeric format first, so the operator comes
     * back as digits and is parsed as an int, as "+COPS: 0,2,\"12345\"" gives 12345.
     */
    @Override
    public final int getStorageUsed() throws ModemException {
        log.info("Запрос получения оператора");
        List<String> res = transport.sendCommand("AT+COPS=3,2", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            if ((res = transport.sendCommand("AT+COPS?", timeout)).size() > 1
                    && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                // The quotes are optional here; an empty digit group makes Integer.parseInt throw
                // NumberFormatException.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\"?([\\d]*)\"?");
                Matcher m = p.matcher(result);
                if (m.find()) return Integer.parseInt(m.group(1));
                else throw new ModemException("Не могу разобрать ответ");
            } else {
                log.debug("Ошибка при получении ответа");
                throw new ModemException("Не могу разобрать ответ");
            }
        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }


    /**
     * Delegates to executeWithTimeout with a 60-second wait.
     */
    @Override
    public final String execute(String cmd, boolean use7bitEncode) throws ModemException {
        return executeWithTimeout(cmd, use7bitEncode, 60000);
    }

    /**
     * Delegates to executeRawWithTimeout with a 60-second wait.
     */
    @Override
    public final String executeRaw(String cmd, boolean use7bitEncode) throws ModemException{
        return executeRawWithTimeout(cmd, use7bitEncode, 60000);

    }

    /**
     * Unlike executeWithTimeout, the command is sent as given with no AT+CUSD wrapper, optionally
     * packed with Gsm7Codec.pack7 first.
     */
    @Override
    public final String executeRawWithTimeout(String cmd, boolean use7bitEncode, int timeout) throws ModemException{
        log.info("Запрос atd: " + cmd);
        if (use7bitEncode) cmd = Gsm7Codec.pack7(cmd);
        // Carriage return (13) is passed to the transport along with the command.
        List<String> res = transport.sendCommandUssd(cmd, (char) 13, timeout);
        // Needs OK as the first line and the +CUSD line as the second; anything else returns the
        // string "undefined" rather than throwing.
        if (res.size() > 1 && res.get(0).equalsIgnoreCase("ok")) {
            String result;
            log.debug("Получен корректный ответ: " + res.get(0));
            result = res.get(1);
            result = result.replace("\r", "").replace("\n", "");
            if (!result.matches("\\+CUSD: \\d,\".*\".*")) {
                throw new ModemException("Не могу разобрать ответ на USSD запрос");
            }
            // Takes the text after the first quote up to the first quote-comma pair, so "+CUSD:
            // 0,\"ABCD\",15" yields ABCD; without a quote-comma pair the cut runs to the end of
            // the line.
            String message = result.substring(result.indexOf("\"") + 1,
                    result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
            try {
                // The quoted text is hex decoded as UTF-16, after Gsm7Codec.pack7Upper when 7-bit
                // encoding was requested; any decoding failure returns the undecoded text.
                if (use7bitEncode) result = new String(HexCodec.decode(Gsm7Codec.pack7Upper(message)), "UTF-16");
                else result = new String(HexCodec.decode(message), "UTF-16");
            } catch (Exception ignored) {
                result = message;
            }
            log.debug("Окончательный ответ: " + result);
            return result;
        } else {
            log.debug("Ошибка при получении ответа");
            return "undefined";
        }

    }

    /**
     * First tries AT+CUSD=1 with the request and a 15 that is passed through unchanged; on failure
     * it cancels the session and retries by dialling the code. A bad reply returns "undefined",
     * and an unparsable +CUSD line throws.
     */
    @Override
    public final String executeWithTimeout(String cmd, boolean use7bitEncode, int timeout) throws ModemException{
        log.info("Запрос ussd: " + cmd);
        List<String> res;
        // The 7-bit packing applies only to the AT+CUSD attempt; the fallback dial below uses the
        // original cmd.
        String request = use7bitEncode ? Gsm7Codec.pack7(cmd) : cmd;
        try {
            res = transport.sendCommandUssd("AT+CUSD=1,\"" + request + "\",15", (char) 13, timeout);
            // A short reply, a first line other than OK, or an ERROR second line is treated like a
            // transport failure and sends control to the fallback.
            if ((res.size() <= 1) || !res.get(0).equalsIgnoreCase("ok") || res.get(1).equalsIgnoreCase("ERROR")) {
                throw new ModemException();
            }
        } catch (ModemException me) {
            // AT+CUSD=2 cancels any pending USSD session before the retry, and its failure is
            // ignored so the fallback still runs.
            try {
                transport.sendCommand("AT+CUSD=2", timeout);
            } catch (Exception ignored) {
            }
            // Exceptions from this fallback call are not caught and reach the caller.
            res = transport.sendCommandUssd("ATD" + cmd + ";", (char) 13, timeout);
        }
        // The reply is read the same way whichever path produced it: OK first, then the +CUSD
        // line.
        if (res.size() <= 1 || !res.get(0).equalsIgnoreCase("ok")) {
            log.debug("Ошибка при получении ответа");
            return "undefined";
        }
        String result;
        log.debug("Получен корректный ответ: " + res.get(0));
        result = res.get(1);
        result = result.replace("\r", "").replace("\n", "");
        if (!result.matches("\\+CUSD: \\d,\".*\".*")) {
            throw new ModemException("Не могу разобрать ответ на USSD запрос");
        }
        // Same quote-based cut as in executeRawWithTimeout.
        String message = result.substring(result.indexOf("\"") + 1,
                result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
        try {
            // A line ending in "72" has its quoted text read as plain hex bytes in UTF-16;
            // otherwise it goes through Gsm7Codec.pack7Upper and HexCodec.decode first, and any
            // failure returns the raw quoted text.
            if (result.endsWith("72"))
                return new String(ByteUtils.hexToBytes(message), "UTF-16");
            else return new String(HexCodec.decode(Gsm7Codec.pack7Upper(message)), "UTF-16");
        } catch (Exception ignored) {
            result = message;
        }
        log.debug("Окончательный ответ: " + result);
        return result;
    }

    /**
     * Sends AT+CREG with the given mode and reports whether the first reply line is OK.
     */
    public final boolean setNetworkRegistration(int net) throws ModemException {
        log.info("Режим регистрации " + net);
        List<String> res = transport.sendCommand("AT+CREG=" + net, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }

    /**
     * Sends AT+CREG? and builds a Registration from the status field, adding the two extra fields
     * when present; every other outcome reaches the single throw at the end.
     */
    @Override
    public final Registration getRegistration() throws ModemException {
        log.info("Запрос регистрации");
        List<String> res = transport.sendCommand("AT+CREG?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0);
            log.debug("Получен корректный ответ: " + result);
            // Mode must be 0 to 2 and status 0 to 5; other values fall through to the exception.
            if (result.matches("\\+CREG: (0|1|2),(0|1|2|3|4|5)(,.*{1,7})?(,.*{1,7})?")) {
                String[] tmp;
                // Quotes are removed before splitting, so "+CREG: 1,1" gives Registration(1), and
                // "+CREG: 2,1,\"00AB\",\"1234\"" splits into four parts and gives Registration(1,
                // "00AB", "1234").
                if ((tmp = result.replaceAll("\"", "").split(",")).length == 2)
                    return new Registration(Integer.parseInt(tmp[1]));
                else return new Registration(Integer.parseInt(tmp[1]), tmp[2], tmp[3]);
            }
        }
        log.debug("Ошибка при получении ответа");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Sends the argument to AT+VTS; unlike most boolean methods here, a non-OK reply throws
     * instead of returning false.
     */
    @Override
    public final boolean deleteSms(String data) throws ModemException {
        log.info("Посылаем тоновую последовательность оператору");
        List<String> res = transport.sendCommand("AT+VTS=" + data, timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Sends the number to AT+VTD and throws on any reply whose first line is not OK.
     */
    @Override
    public final boolean selectStorage(int storage) throws ModemException {
        log.info("Устанавливаем продолжительность нажатия клавиш");
        List<String> res = transport.sendCommand("AT+VTD=" + String.valueOf(storage), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * A null mode is rejected before anything is sent; the mode's code is appended to AT+CMGF.
     */
    @Override
    public final boolean setSmsMode(SmsMode mode) throws ModemException {
        if (mode == null)
            throw new IllegalArgumentException("Нуждаюсь в режиме SMS");
        log.info("Устанавливаем режим SMS: " + mode);
        List<String> res = transport.sendCommand("AT+CMGF=" + mode.getCode(), timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * Parses the AT+CPMS=? list into MemoryStore entries tagged by group position: the first group
     * becomes RD, the second WS and the third RS.
     */
    @Override
    public final MemoryStore[] getMemoryStores() throws ModemException {
        log.info("Читаем имена хранилищь sms");
        List<String> res = transport.sendCommand("AT+CPMS=?", timeout);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok") && res.get(0).trim().startsWith("+CPMS: ")) {
            String result = res.get(0).trim();
            result = result.substring(7);

            // After the "+CPMS: " prefix is cut off, the three parenthesised groups are split at
            // "),(", so a reply such as ("SM","ME"),("SM"),("SM") gives three groups.
            String[] mem = result.split("\\),\\(");
            if (mem.length == 3) {
                List<MemoryStore> list = new LinkedList<MemoryStore>();
                // The match stops at the closing quote, so each name is taken without quotes.
                Pattern p = Pattern.compile("([A-Z]+,?)");
                for (int i = 0; i < 3; i++) {
                    Matcher m = p.matcher(mem[i]);
                    while (m.find()) {
                        if (i == 0)
                            list.add(new MemoryStore(m.group(0), MemoryType.RD));
                        else if (i == 1)
                            list.add(new MemoryStore(m.group(0), MemoryType.WS));
                        else
                            list.add(new MemoryStore(m.group(0), MemoryType.RS));
                    }
                }
                return list.toArray(new MemoryStore[list.size()]);
            } else log.error("Количество групп не равно 3. Неверный формат ответа");
        }
        log.info("Ответ интерпретирован как ERROR");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Sends AT+CPMS? and maps each storage name to an SmsBox holding its two counts; with
     * "SM",3,20,"SM",3,20 the duplicate key overwrites, leaving one entry SM with 3 and 20.
     */
    @Override
    public final Map<String, SmsBox> getSmsBoxes() throws ModemException {
        log.info("Читаем количество sms");
        List<String> res = transport.sendCommand("AT+CPMS?", timeout);
        if ((res.size() > 1) && res.get(1).equalsIgnoreCase("ok") && res.get(0).trim().startsWith("+CPMS: ")) {
            String result = res.get(0).trim();
            result = result.substring(7);

            // The outer pattern picks out each name-and-two-numbers group; the inner pattern then
            // splits that group into its three parts.
            Pattern p = Pattern.compile("(\"[A-Z]+\",\\d+,\\d+,?)");
            Pattern p2 = Pattern.compile("\"([A-Z]+)\",(\\d+),(\\d+),?");

            Matcher m = p.matcher(result);
            Map<String, SmsBox> map = new HashMap<String, SmsBox>();
            while (m.find()) {
                Matcher m2 = p2.matcher(m.group(0));
                while (m2.find()) {
                    try {
                        // A number too large for int is logged and skipped, so that storage is
                        // left out of the map.
                        map.put(m2.group(1), new SmsBox(Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3))));
                    } catch (NumberFormatException ex) {
                        log.error("Ошибка формата числа, пропускаю", ex);
                    }
                }
            }
            return map;
        }
        log.info("Ответ интерпретирован как ERROR");
        throw new ModemException("Не могу разобрать ответ");
    }

    /**
     * Sends the given storage name quoted in AT+CPMS and expects the data line plus OK, throwing
     * otherwise.
     */
    @Override
    public final boolean setServiceCenter(String mem_type) throws ModemException{
        log.info("Устанавливаем тип памяти для sms: " + mem_type);
        List<String> res = transport.sendCommand("AT+CPMS=\"" + mem_type + "\"", timeout);
        if ((res.size() > 1) && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Не могу разобрать ответ");
        }
    }

    /**
     * AT+CMGD=1,4 deletes every message in the current storage; returns whether the first reply
     * line is OK.
     */
    @Override
    public final boolean isSmsAvailable() throws ModemException {
        log.info("Удаляем все SMS из памяти");
        List<String> res = transport.sendCommand("AT+CMGD=1,4", timeout);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            return true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            return false;
        }
    }


    /**
     * Always returns true once the transport returns; failures can only come as exceptions.
     */
    @Override public final boolean sendSms(String phone, String text) throws MessageFormatException, ModemException {
        log.info("Отсылаем смс");
        // The text must be 1 to 170 characters of letters, digits, dot, comma or semicolon, so any
        // space or other symbol is rejected before the port is used.
        if (!text.matches("[\\dA-Za-z\\.,;]{1,170}")) throw new MessageFormatException("Формат сообщения неверен");
        transport.sendSmsText("AT+CMGS=\"" + phone + "\"", text, 10000);
        return true;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return transport.getSerialParams();
    }

    /**
     * Tries each serial setting listed for the onlyNative flag and returns GenericModem at the
     * first one where the probe sequence completes without an exception.
     */
    @Override
    public final DeviceType detectType(boolean onlyNative) throws NoSuchDeviceException {
        for (SerialParams p : transport.getParamMap().get(onlyNative)) {
            boolean found = false;
            try {
                log.info("Search standart AT-modem on port: " + port.getName());
                port.putParams(p);
                open();
                // The field is set directly here and stays at 1000 for later calls on this
                // instance.
                timeout = 1000;
                ModemInitializer modemInitializer = new ModemInitializer(this);
                modemInitializer.initialize();
                log.info("Try to get model");
                String model = getModel();
                log.info("Model: " + model);
                log.info("Try to get vendor");
                String vendor = getManufacturer();
                // For vendors that ModemHelper marks, the port is confirmed only after a USSD
                // request built from the numeric operator and the operator name succeeds; a null
                // request skips that check.
                if (ModemHelper.isUssdRequeryForSearch(vendor)) {
                    log.info("Vendor '" + vendor + "' is require additional ussd check");
                    int id = getStorageUsed();
                    String bank = getOperator();
                    String code = ModemHelper.getUssdRequest(id, bank);
                    if (code != null) {
                        log.info("Check by executing ussd request");
                        executeWithTimeout(code, ModemHelper.isPDURequire(vendor), 15000);
                        log.info("Modem port confirmed");
                    }
                }
                log.info("Modem found");
                found = true;
            } catch (Exception e) {
                log.info("Modem is not found. "+ "Cause: " + e.getMessage());
            } finally {
                // The port is closed after every attempt, found or not, so a caller must call
                // open() again before sending commands.
                port.close();
            }
            if (found) return getType();
        }
        // Reached when no setting works, including when the list for the flag is empty.
        throw new NoSuchDeviceException("Device on port " + port.getName() + " not is " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.GenericModem;
    }

    @Override
    public void open() throws IOException {
        transport.open();
    }

    @Override
    public void close() {
        transport.close();
    }

    /**
     * Switches to text mode and lists all messages, pairing each header line with the line after
     * it; with five lines h1, b1, h2, b2, OK it yields two messages, and the final OK is skipped
     * because i = 4 fails 4 < 4.
     */
    private List<SmsMessage> readAllSms() throws ModemException {
        transport.sendCommand("AT+CMGF=1", 5000);
        List<String> list = transport.sendCommand("AT+CMGL=\"ALL\"", 5000);
        List<SmsMessage> messageList = new ArrayList<SmsMessage>(list.size());
        for (int i = 0; i < list.size() - 1; i += 2) {
            SmsMessage sms = new SmsMessage(list.get(i), list.get(i + 1));
            messageList.add(sms);

        }
        return messageList;
    }

    /**
     * Accepts only a reply of exactly three lines ending in OK, and returns null for any other
     * shape.
     */
    private SmsMessage readSms(int i) throws ModemException {
        List<String> list = transport.sendCommand("AT+CMGR=" + i, 5000);
        if (list.size() == 3 && list.get(2).equalsIgnoreCase("OK")) {
            return new SmsMessage(list.get(0), list.get(1));
        }
        return null;
    }

    /**
     * Uses the same pairing as readAllSms and returns the text of the last pair, or null when no
     * pair was read.
     */
    private String readLastSms() throws ModemException {
        transport.sendCommand("AT+CMGF=1", 5000);
        List<String> list = transport.sendCommand("AT+CMGL=\"ALL\"", 5000);
        List<SmsMessage> messageList = new ArrayList<SmsMessage>(list.size());
        for (int i = 0; i < list.size() - 1; i += 2) {
            SmsMessage sms = new SmsMessage(list.get(i), list.get(i + 1));
            messageList.add(sms);

        }
        return messageList.isEmpty() ? null : messageList.get(messageList.size() - 1).getText();
    }


    /**
     * Clears SIM storage, sends the USSD request, and returns the part of the USSD answer captured
     * by ussdMatcher; failing that, it waits for an SMS and applies smsMatcher. Both matchers need
     * a first capture group, because "$1" is used as the replacement.
     */
    public final String requestUssdOrSms(String cmd, String ussdMatcher,
                                         String smsMatcher, boolean useUssdPdu, int waitSms) throws ModemException {
        // Selects SM storage so the deletion and later listing work on the same store; the reply
        // is not acted on.
        String type = "SM";
        List<String> res = transport.sendCommand("AT+CPMS=" + type, 5000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("OK"))
            ;
        log.info("Удаляем все SMS из памяти");
        res = transport.sendCommand("AT+CMGD=1,4", timeout);
        boolean clearSms;
        // SMS polling below happens only when AT+CMGD answered OK.
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK");
            clearSms = true;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            clearSms = false;
        }

        // Uses a fixed 10-second wait; executeWithTimeout returns "undefined" on a bad reply
        // rather than null.
        String ussdAnswer = executeWithTimeout(cmd, useUssdPdu, 10000);
        if (ussdAnswer != null) {
            ussdAnswer = ussdAnswer.replace("\n", "");
        }
        log.info("data: " + ussdAnswer);
        // With neither matcher given, the whole answer is captured, so it is returned trimmed.
        if ((smsMatcher == null || smsMatcher.isEmpty())
                && (ussdMatcher == null || ussdMatcher.isEmpty())) {
            ussdMatcher = "^(.*)$";
        }
        if (ussdMatcher != null && !ussdMatcher.isEmpty() && ussdAnswer != null
                &&  ussdAnswer.matches(ussdMatcher)) {
            // replaceAll over the whole matched answer leaves only group 1, as "Balance 10" with
            // "^Balance (\\d+)$" gives 10.
            return ussdAnswer.replaceAll(ussdMatcher, "$1").trim();
        } else if (clearSms && smsMatcher != null && !smsMatcher.isEmpty()) {
            int attempt = 0;
            String sms = null;
            // Polls up to 20 times with 5-second pauses, so it waits about 100 seconds at most
            // before giving up.
            while (attempt < 20 && sms == null) {
                try {
                    Thread.sleep(5000);
                    sms = readLastSms();
                    log.debug("attempts: " + (attempt + 1));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, so later sleeps throw at once and the
                    // remaining attempts end quickly without reading SMS.
                    Thread.currentThread().interrupt();
                }
                attempt++;
            }
            // When the SMS is missing or does not match, both answers are returned together in one
            // diagnostic string.
            if (sms != null && (sms = sms.trim()).matches(smsMatcher))
                return sms.replaceAll(smsMatcher, "$1");
            else
                return "USSD: " + ussdAnswer + "| SMS: " + (sms == null ? "-" : sms);
        }
        // Reached when the USSD answer did not match and SMS polling was off, because the deletion
        // failed or no smsMatcher was given.
        return "Ответ не прочитан";
    }


    /**
     * Sends the storage name unquoted to AT+CPMS and reports whether the first reply line is OK.
     */
    private boolean selectSmsStorage(String storage) throws ModemException {
        List<String> res = transport.sendCommand("AT+CPMS=" + storage, 5000);
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("OK")) {
            return true;
        }
        return false;
    }



    /**
     * Reads the manufacturer first, because both the command and the response pattern are chosen
     * per vendor by ModemHelper.
     */
    @Override
    public final String getFirmwareVersion() throws ModemException {
        log.info("Получение ICIID");
        String vendor = getManufacturer();
        List<String> res = transport.sendCommand(ModemHelper.getIccidRequest(vendor), timeout);
        log.info("Получен ответ:" + res);
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Ответ интерпретирован как OK. Вычленяем ICCID из ответа");
            String data = res.get(0).trim();
            // If the vendor pattern does not match, the trimmed first line is kept as it is.
            Pattern pattern = Pattern.compile(ModemHelper.getIccidRegexResponse(vendor));
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                data = matcher.group(1).trim();
            }
            log.info("Получили ICCID: " + data);
            // Every result passes through fixIccid, which only changes values that begin with 98.
            data = fixIccid(data);
            return data;
        } else {
            log.info("Ответ интерпретирован как ERROR");
            throw new ModemException("Ошибка при разборе ответа");
        }
    }

    /**
     * Reverses each two-character pair when the value starts with 98, so 981032 splits into 98, 10
     * and 32 and becomes 890123; an odd last character stays as it is.
     */
    private String fixIccid(String iccid) {
        if (iccid.startsWith("98")) {
            log.info("Первые цифры 98, а должны быть 89. Разворачиваем попарно");
            // The \G lookbehind splits after every two characters counted from the previous split.
            String[] iccidParts = iccid.split("(?<=\\G.{2})");
            StringBuilder out = new StringBuilder();
            for (String part : iccidParts) {
                out.append(new StringBuffer(part).reverse());
            }
            log.info("Итоговое ICCID: " + out);
            iccid = out.toString();
        }
        return iccid;
    }
}
