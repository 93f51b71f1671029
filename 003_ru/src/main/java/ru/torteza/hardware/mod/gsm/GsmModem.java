/*
 * Implements the modem API over a serial port by sending AT command text through one
 * AtCommandSender and parsing the text lines it returns. Most methods send a single command with
 * the shared responseTimeout and then check where OK appears: either the first line, or the second
 * line after a one-line payload. A method then either returns a parsed value or a boolean, or
 * throws ModemException("Wrong answer"). The USSD methods can pack the request in GSM 7-bit form
 * and decode replies from hex into UTF-16 text. The two reply-waiting methods clear stored SMS,
 * send a USSD request and then poll the message list until a reply message appears.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import ru.torteza.hardware.device.modem.Gsm7Codec;
import ru.torteza.hardware.device.modem.HexCodec;
import ru.torteza.hdw.dev.modem.MessageFormatException;
import ru.torteza.hdw.dev.modem.ModemApi;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.hdw.dev.modem.NetworkRegistration;
import ru.torteza.hdw.dev.modem.SmsBox;
import ru.torteza.hdw.dev.modem.SmsMessage;
import ru.torteza.hdw.dev.modem.StorageInfo;
import ru.torteza.io.serial.SerialPort;

final class GsmModem implements ModemApi {

    /**
     * Timeout passed to most sendCommand calls. It is volatile so a value stored by
     * setResponseTimeout from another thread is seen by the next command; the unit is whatever
     * AtCommandSender expects.
     */
    private volatile int responseTimeout;
    private Logger logger;

    /**
     * The single channel for all traffic, built in the constructor from the serial port; every
     * method below goes through it, and open() and close() only delegate to it.
     */
    private AtCommandSender atClient;

    public GsmModem(final SerialPort serialPort, final Logger logger) {
        // Both arguments are checked before anything is built, so a null port or logger fails here
        // with a NullPointerException rather than later inside the sender.
        if (serialPort == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (logger == null) {
            throw new NullPointerException("Logger is null");
        }
        responseTimeout = 2500;//Значение по умолчанию
        this.logger = logger;
        atClient = new AtCommandSender(serialPort, logger);
    }

    public final void open() throws IOException {
        atClient.open();
    }

    public final void close() {
        atClient.close();
    }

    private int getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * No range check is made; the value is used as given by every method that calls
     * getResponseTimeout(), while methods with hard-coded timeouts ignore it.
     */
    public final void setResponseTimeout(int timeout) {
        responseTimeout = timeout;
    }

    @Override
    public final String getManufacturer() throws ModemException {
        logger.debug("Get vendor");
        List<String> res;
        // Expects exactly the payload on the first line and OK on the second, so a bare OK or an
        // ERROR reply throws. CR and LF are stripped after trimming in case they sit inside the
        // text.
        if ((res = atClient.sendCommand("AT+CGMI", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            logger.debug("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            logger.debug("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final String getModel() throws ModemException {
        logger.debug("Get model");
        List<String> res;
        if ((res = atClient.sendCommand("AT+CGMM", getResponseTimeout())).size() > 1
                && "ok".equalsIgnoreCase(res.get(1))) {
            logger.debug("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            logger.debug("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");

        }
    }

    @Override
    public final String getRevision() throws ModemException {
        logger.info("Get firmware version");
        List<String> res;
        if ((res = atClient.sendCommand("AT+CGMR", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final long getImei() throws ModemException {
        logger.info("Get IMEI");
        List<String> res;
        if ((res = atClient.sendCommand("AT+CGSN", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            // The whole trimmed first line must be a decimal number fitting a long; anything else
            // raises an unchecked NumberFormatException instead of ModemException.
            return Long.parseLong(res.get(0).trim());
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final long getImsi() throws ModemException {
        logger.info("Get IMSI");
        List<String> res;
        if ((res = atClient.sendCommand("AT+CIMI", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return Long.parseLong(res.get(0).trim());
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final boolean isReady() throws ModemException {
        logger.info("Check power management");
        List<String> res;
        // AT+CFUN=? only asks which functionality levels are supported, so true means the modem
        // answered with OK on the second line, not that any level was set.
        if ((res = atClient.sendCommand("AT+CFUN=?", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }

    }

    @Override
    public final boolean unlockSim(final String simPin) throws ModemException {
        logger.info("Power control of GPRS-module. Send " + simPin);
        List<String> res;
        // The argument is sent verbatim as the whole command line with a fixed 1000 timeout, so
        // the caller supplies the complete AT text; success needs OK as the very first line.
        if ((res = atClient.sendCommand(simPin, 1000)).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    @Override
    public final boolean setEchoEnabled(final boolean enable) throws ModemException {
        logger.info("Управление расшифровкой ошибок");
        List<String> res;
        // Sends AT+CMEE=1 or AT+CMEE=0 depending on the flag; only an OK on the first line returns
        // true, and no exception is raised for other replies.
        if ((res = atClient.sendCommand("AT+CMEE=" + (enable ? '1' : '0'), getResponseTimeout())).size() > 0
                && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    @Override
    public final int getSignalLevel() throws ModemException {
        logger.info("Get activity ");
        List<String> res;
        if ((res = atClient.sendCommand("AT+CPAS", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            String data;
            String[] tmp;
            // Accepts a first line like "+CPAS: 3" with one or two digits; splitting on the space
            // gives ["+CPAS:", "3"] and the method returns 3.
            if ((data = res.get(0)).matches("\\+CPAS: [\\d]{1,2}") && (tmp = data.split(" ")).length == 2) {
                try {
                    return Integer.parseInt(tmp[1]);
                } catch (NumberFormatException e) {
                    throw new ModemException("Wrong answer");
                }
            } else {
                throw new ModemException("Wrong answer");
            }
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final void powerOff() throws ModemException {
        logger.info("Reset");
        List<String> res;
        // ATZ must answer with OK as the first line; anything else drops through to the exception
        // thrown after the if.
        if ((res = atClient.sendCommand("ATZ", getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return;
        } else {
            logger.info("Response is interpreted as ERROR");
        }
        throw new ModemException("Wrong answer");
    }

    @Override
    public final void reset() throws ModemException {
        logger.info("Set text mode");
        // Sent with sendCommandNoAnswer, so no reply is read or checked and the method cannot
        // report failure from the modem.
        atClient.sendCommandNoAnswer("+++", getResponseTimeout(), false);

    }

    @Override
    public final void powerOn() throws ModemException {
        logger.info("Configure modem");
        // Sends one combined configuration line (S-registers, verbose result codes, echo on and so
        // on) without reading a reply.
        atClient.sendCommandNoAnswer("AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0", getResponseTimeout(), false);

    }

    @Override
    public final int getBatteryLevel() throws ModemException {
        logger.info("Check signal level");
        List<String> res;
        res = atClient.sendCommand("AT+CSQ", getResponseTimeout());
        logger.debug(res.toString());
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String data;
            // Lowercased so the pattern can use "+csq:" whatever case the modem prints.
            data = res.get(0).toLowerCase();
            logger.debug("Получен корректный ответ: " + data);
            String[] tmp;
            // For "+CSQ: 18,99" the space split gives "18,99", the comma split gives ["18","99"],
            // and only the first field is used below.
            if (data.matches("\\+csq: [\\d]{1,2},[\\d]{1,2}") && (tmp = data.split(" ")).length == 2 && (tmp = tmp[1].split(",")).length == 2) {
                try {
                    int value;
                    // Scales the first +CSQ field to a percentage with integer division, capped at
                    // 100. For example, 18 gives 60, 5 gives 16, and 31 gives 100; 99 (unknown or
                    // undetectable) gives 0.
                    return (value = Integer.parseInt(tmp[0])) == 99 ? 0 : Math.min(value * 100 / 30, 100);

                } catch (NumberFormatException e) {
                    throw new ModemException("Wrong answer");
                }

            } else {
                throw new ModemException("Wrong answer");
            }
        } else {
            logger.debug("Error on read answer");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final boolean dial(String number) throws ModemException {
        logger.info("Звонок на номер " + number);
        List<String> res;
        // The trailing semicolon makes ATD a voice call. The long fixed 20000 timeout allows for
        // call setup, and only an OK on the first line returns true.
        if ((res = atClient.sendCommand("ATD" + number + ";", 20000)).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    @Override
    public final boolean hasSignal() throws ModemException {
        logger.info("Cancel");
        List<String> res;
        // Sends ATH, which hangs up a call; true only when the first reply line is OK.
        if ((res = atClient.sendCommand("ATH", getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    @Override
    public final String getOperatorName() throws ModemException {
        logger.debug("Get operator name");
        List<String> res;
        // AT+COPS=3,0 selects the long alphanumeric operator format; it must succeed before the
        // query, otherwise the method throws with its own message.
        if ((res = atClient.sendCommand("AT+COPS=3,0", getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            res = atClient.sendCommand("AT+COPS?", getResponseTimeout());
            if (isOkResponse(res)) {
                String result = res.get(0);
                final Matcher m;
                final Pattern p;
                // For a reply like '+COPS: 0,0,"Some Net"' group 1 is Some Net. The pattern takes
                // one digit in each of the first two fields, and the greedy group ends at the last
                // quote on the line.
                if ((m = (p = Pattern.compile("\\+COPS: [\\d],[\\d],\\\"(.*)\\\"")).matcher(result)).find()) {
                    return m.group(1);
                }
                throw new ModemException("Wrong answer");
            } else {
                logger.debug("Error on read answer");
                throw new ModemException("Wrong answer");
            }

        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }

    @Override
    public final int getSimStatus() throws ModemException {
        logger.info("Get operator id");
        List<String> res;
        // AT+COPS=3,2 selects the numeric operator format so the following query returns digits,
        // which are parsed as an int.
        if (isOkResponse((res = atClient.sendCommand("AT+COPS=3,2", getResponseTimeout())))) {
            if ((res = atClient.sendCommand("AT+COPS?", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
                String result = res.get(0);
                final Matcher m;
                final Pattern p;
                // For '+COPS: 0,2,"12345"' group 1 is 12345; the quotes are optional. An empty
                // group makes Integer.parseInt throw NumberFormatException.
                if ((m = (p = Pattern.compile("\\+COPS: [\\d],[\\d],\"?([\\d]*)\"?")).matcher(result)).find()) {
                    return Integer.parseInt(m.group(1));
                }
                throw new ModemException("Wrong answer");
            } else {
                logger.debug("Error on read answer");
                throw new ModemException("Wrong answer");
            }

        } else {
            throw new ModemException("Не могу переключиться в режим показа имени оператора");
        }
    }

    @Override
    public final String sendCommand(final String command, final boolean pduAbility) throws ModemException {
        // Delegates to sendRawCommandWithTimeout with a fixed 60000 timeout.
        return sendRawCommandWithTimeout(command, pduAbility, 60000);
    }

    @Override
    public final String sendRawCommand(final String command, final boolean pduAbility) throws ModemException {
        // Delegates to sendCommandWithTimeout with a fixed 60000 timeout.
        return sendCommandWithTimeout(command, pduAbility, 60000);
    }

    @Override
    public final String sendCommandWithTimeout(final String command, final boolean pduAbility, final int timeout) throws ModemException {
        logger.info("Atd request: " + command);
        List<String> res;
        final String data;
        // When pduAbility is set, the request text is packed with Gsm7Codec before sending;
        // otherwise it goes out unchanged.
        data = pduAbility ? Gsm7Codec.pack7(command) : command;
        // The command is sent as given, with no AT+CUSD prefix, using CR as the line terminator
        // passed to the USSD sender.
        res = atClient.sendUssdCommand(data, '\r', timeout);
        // Needs an OK anywhere in the reply and at least two lines, because the +CUSD line is read
        // from index 1.
        if (isOkResponse(res) && res.size() > 1) {
            logger.debug("Получен корректный ответ: " + res.get(0));
            String result;
            // Line breaks are removed first so the pattern can match a reply split over several
            // lines, such as '+CUSD: 0,"0042",15'.
            if ((result = (result = res.get(1)).replace("\r", "").replace("\n", "")).matches("\\+CUSD: \\d,\".*\".*")) {
                // Takes the text after the first quote up to the first quote-comma pair. In
                // '+CUSD: 0,"0042",15' this is 0042; without a quote-comma pair it runs to the end
                // of the line.
                final String message = result.substring(result.indexOf('"') + 1, result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
                String resMess;
                try {
                    if (pduAbility) {
                        // In PDU mode the payload is unpacked from 7-bit form before the hex
                        // decode; both paths read the resulting bytes as UTF-16.
                        resMess = new String(HexCodec.decode(Gsm7Codec.unpack7(message)), "UTF-16");
                    } else {
                        resMess = new String(HexCodec.decode(message), "UTF-16");
                    }
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    // If decoding throws, the undecoded payload is returned as it is, so callers
                    // may receive raw hex.
                    resMess = message;
                }
                logger.debug("Окончательный ответ: " + resMess);
                return resMess;
            } else {
                throw new ModemException("Wrong answer на USSD запрос");
            }
        } else {
            logger.debug("Error on read answer");
            // A reply without OK yields the literal string "undefined" instead of an exception;
            // only a malformed +CUSD line throws.
            return "undefined";
        }
    }

    @Override
    public final String sendRawCommandWithTimeout(final String command, final boolean pduAbility, final int timeout) throws ModemException {
        logger.info("USSD request: " + command);
        List<String> res;
        final String data;
        data = pduAbility ? Gsm7Codec.pack7(command) : command;
        // A plain "at" is sent first with its reply ignored, before the USSD request.
        atClient.sendCommand("at", 5000);
        try {
            // The request goes as AT+CUSD=1,"<data>",15. Fewer than two lines, no OK, or ERROR on
            // the second line all count as failure, and so does a ModemException from the sender
            // itself, since the catch below handles both.
            if ((res = atClient.sendUssdCommand("AT+CUSD=1,\"" + data + "\",15", '\r', timeout)).size() < 2 || !isOkResponse(res)
                    || res.get(1).equalsIgnoreCase("ERROR")) {
                throw new ModemException();
            }
        } catch (ModemException e) {
            // USSD command failed, fall back to dialing the request
            atClient.sendCommand("AT+CUSD=2", timeout);
            // On failure the USSD session is cancelled with AT+CUSD=2 and the request is dialled
            // with ATD. This path uses the original command, not the packed data, and its reply
            // replaces res.
            res = atClient.sendUssdCommand("ATD" + command + ";", '\r', timeout);
        }
        if (isOkResponse(res) && res.size() > 1) {
            logger.debug("Получен корректный ответ: " + res.get(0));
            String result;
            // Unlike sendCommandWithTimeout, an "OK," prefix before +CUSD is accepted because line
            // breaks were removed from the second line.
            if ((result = (result = res.get(1)).replace("\r", "").replace("\n", "")).matches("(OK,)?\\+CUSD: \\d,\".*\".*")) {
                final String message = result.substring(result.indexOf('"') + 1, result.lastIndexOf("\",") > 0 ? result.indexOf("\",") : result.length());
                String resMess;
                try {
                    // A reply line ending in 72 has its payload decoded straight from hex. Every
                    // other reply is unpacked from 7-bit form first, whatever the pduAbility
                    // argument was; both read the bytes as UTF-16.
                    if (result.endsWith("72")) {
                        return new String(ru.torteza.io.util.ByteUtils.hexToBytes(message), "UTF-16");
                    } else {
                        return new String(HexCodec.decode(Gsm7Codec.unpack7(message)), "UTF-16");
                    }
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    resMess = message;
                    logger.debug("Окончательный ответ: " + resMess);
                    return resMess;
                }
            } else {
                throw new ModemException("Wrong answer на USSD запрос");
            }
        } else {
            logger.debug("Error on read answer");
            return "undefined";
        }
    }

    /**
     * Sends AT+CREG=<mode> with the number unchecked; true only when the first reply line is OK.
     */
    public final boolean setRegistrationMode(final int mode) throws ModemException {
        logger.info("Set registration mode: " + mode);
        List<String> res;
        if ((res = atClient.sendCommand("AT+CREG=" + mode, getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    /*
     * Registration status codes of +CREG:
     * 0 Not registered, ME is not currently searching a new operator to register to
     * 1 Registered, home network
     * 2 Not registered, but ME is currently searching a new operator to register to
     * 3 Registration denied
     * 4 Unknown
     * 5 Registered, roaming
     */
    @Override
    public final NetworkRegistration getRegistration() throws ModemException {
        logger.info("Request registration");
        List<String> res;
        String[] tmp;
        String result;
        if ((res = atClient.sendCommand("AT+CREG?", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            result = res.get(0);
            logger.debug("Получен корректный ответ: " + result);
            // Accepts a first digit 0 to 2, a status 0 to 5, and up to two optional comma fields;
            // a line that does not match falls through to the exception below.
            if (result.matches("\\+CREG: (0|1|2),(0|1|2|3|4|5)(,.*{1,7})?(,.*{1,7})?")) {
                // Quotes are stripped before splitting on commas. '+CREG: 2,1,"1A2B","00C3"'
                // becomes ["+CREG: 2","1","1A2B","00C3"], and "+CREG: 0,1" becomes two fields.
                if ((tmp = result.replaceAll("\"", "").split(",")).length == 2) {
                    return new NetworkRegistration(Integer.parseInt(tmp[1]));
                } else {
                    // Uses the status from field 1 and the two extra fields as strings, without
                    // parsing them.
                    return new NetworkRegistration(Integer.parseInt(tmp[1]), tmp[2], tmp[3]);
                }
            }
        }
        logger.debug("Error on read answer");
        throw new ModemException("Wrong answer");
    }

    @Override
    public final boolean checkPin(final String pin) throws ModemException {
        logger.info("Посылаем тоновую последовательность оператору");
        List<String> res;
        // Sends AT+VTS=<argument>, a DTMF tone string; unlike most boolean methods here, a reply
        // that is not OK throws instead of returning false.
        if ((res = atClient.sendCommand("AT+VTS=" + pin, getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final boolean deleteSms(final int time) throws ModemException {
        logger.info("Устанавливаем продолжительность нажатия клавиш");
        List<String> res;
        // Sends AT+VTD=<time>, the tone duration setting. The int goes out as decimal text
        // unchecked, and a reply that is not OK throws.
        if ((res = atClient.sendCommand("AT+VTD=" + String.valueOf(time), getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final boolean selectSmsBox(final int boxType) throws ModemException {
        logger.info("Устанавливаем режим SMS: " + boxType);
        List<String> res;
        // Sends AT+CMGF=<value>, the message format (0 for PDU, 1 for text under 3GPP TS 27.005);
        // a reply that is not OK throws.
        if ((res = atClient.sendCommand("AT+CMGF=" + boxType, getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final StorageInfo[] getStorages() throws ModemException {
        logger.info("Читаем имена хранилищ sms");
        String result;
        List<String> res;
        // The payload line must start with "+CPMS: ", which is cut off below so the remaining text
        // holds only the three parenthesised lists.
        if ((res = atClient.sendCommand("AT+CPMS=?", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")
                && (result = res.get(0).trim()).startsWith("+CPMS: ")) {
            result = result.substring("+CPMS: ".length());
            String[] mem;
            // Splitting on "),(" must give exactly three groups, one per storage role; any other
            // count is logged and the method ends in the shared exception.
            if ((mem = result.split("\\),\\(")).length == 3) {
                final List<StorageInfo> list = new LinkedList<>();
                // Matches runs of capital letters with an optional trailing comma, so '"SM","ME"'
                // gives SM and ME; the outer parentheses and quotes are not part of any match.
                final Pattern p = Pattern.compile("([A-Z]+,?)");
                for (int i = 0; i < 3; i++) {
                    final Matcher m = p.matcher(mem[i]);
                    while (m.find()) {
                        // The group index 0, 1 or 2 becomes the second StorageInfo argument, so
                        // one name listed in several groups yields one entry per group.
                        switch (i) {
                            case 0: {
                                list.add(new StorageInfo(m.group(0), 0));
                                break;
                            }
                            case 1: {
                                list.add(new StorageInfo(m.group(0), 1));
                                break;
                            }
                            default: {
                                list.add(new StorageInfo(m.group(0), 2));
                            }
                        }
                    }
                }
                return list.toArray(new StorageInfo[list.size()]);
            } else {
                logger.error("Количество групп не равно 3. Неверный формат ответа");
            }
        }
        logger.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }


    @Override
    public final Map<String, SmsBox> getSmsBoxes() throws ModemException {
        logger.info("Читаем количество sms");
        String result;
        List<String> res;
        if ((res = atClient.sendCommand("AT+CPMS?", getResponseTimeout())).size() > 1 && res.get(1).equalsIgnoreCase("ok")
                && (result = res.get(0).trim()).startsWith("+CPMS: ")) {
            result = result.substring("+CPMS: ".length());
            // The first pattern picks out each "NAME",used,total block; the second splits one
            // block into its three parts.
            final Pattern p = Pattern.compile("(\"[A-Z]+\",\\d+,\\d+,?)"),
                    p2 = Pattern.compile("\"([A-Z]+)\",(\\d+),(\\d+),?");
            final Matcher m1 = p.matcher(result);
            final Map<String, SmsBox> map = new HashMap<>();
            while (m1.find()) {
                final Matcher m2 = p2.matcher(m1.group(0));
                while (m2.find()) {
                    try {
                        // Keys are storage names, so a name reported more than once keeps only its
                        // last counts. '"SM",3,20,"ME",0,100' gives SM to (3,20) and ME to
                        // (0,100); a number too large for an int is logged and skipped.
                        map.put(m2.group(1), new SmsBox(Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3))));
                    } catch (NumberFormatException ex) {
                        logger.error("Ошибка формата числа, пропускаю", ex);
                    }
                }
            }
            return map;
        } else {
            logger.info("Response is interpreted as ERROR");
            throw new ModemException("Wrong answer");
        }
    }

    @Override
    public final boolean setSmsCenter(String memType) throws ModemException {
        logger.info("Устанавливаем тип памяти для sms: " + memType);
        List<String> res;
        // The name is wrapped in quotes here, unlike setPin, which sends it bare.
        res = atClient.sendCommand("AT+CPMS=\"" + memType + "\"", getResponseTimeout());
        logger.info("Result: " + res);
        // Needs at least two lines with OK anywhere among them; a lone OK line is treated as
        // failure and throws.
        if (res.size() > 1) {
            for (String field : res) {
                if (field.equalsIgnoreCase("ok")) {
                    logger.info("Response is interpreted as OK");
                    return true;
                }
            }
        }
        logger.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    @Override
    public final boolean isRegistered() throws ModemException {
        logger.info("Удаляем все SMS из памяти");
        List<String> res;
        // Returns true only when the first reply line is OK.
        if ((res = atClient.sendCommand("AT+CMGD=1,4", getResponseTimeout())).size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            logger.info("Response is interpreted as OK");
            return true;
        } else {
            logger.info("Response is interpreted as ERROR");
            return false;
        }
    }

    @Override
    public final boolean sendSms(String number, String message, int type) throws MessageFormatException, ModemException {
        logger.info("Отсылаем смс");
        // Only 1 to 170 digits, Latin letters, dots, commas and semicolons pass; anything else,
        // including an empty message, throws MessageFormatException before any command is sent.
        if (message.matches("[\\dA-Za-z\\.,;]{1,170}")) {
            atClient.sendCommand("AT+CMEE=2", 5000);
            atClient.sendCommand("AT+CMGF=" + type, 5000);
            // The replies to these three calls are not inspected, so true means only that the text
            // passed the check and no exception escaped.
            atClient.sendSms(number, message, 10000);
            return true;
        } else {
            throw new MessageFormatException("Формат сообщения неверен");
        }
    }


    @Override
    public final List<SmsMessage> getSmsList() throws ModemException {
        final List<String> send;
        //AT+CMGF=1	Message format
        atClient.sendCommand("AT+CMGF=1", 5000);
        //AT+CMGL="ALL"     Content list
        send = atClient.sendCommand("AT+CMGL=\"ALL\"", 5000);
        // The first command switches to text mode, and the listing is then read as pairs of header
        // line and body line.
        final List<SmsMessage> result = new ArrayList<>(send.size());
        // Stepping by two up to size minus one leaves a final unpaired line, such as a closing OK,
        // unread. Five lines give pairs (0,1) and (2,3). The code assumes each message body fits
        // on one line.
        for (int i = 0; i < send.size() - 1; i = i + 2) {
            try {
                final SmsMessage sms = new SmsMessage(send.get(i), send.get(i + 1));
                result.add(sms);
            } catch (IllegalArgumentException e) {
                // lines that do not form a message are skipped
            }
        }

        return result;
    }

    @Override
    public final SmsMessage getSms(final int id) throws ModemException {
        final List<String> send;
        // A reply counts only when it has exactly three lines with OK last; any other shape,
        // including a multi-line body, returns null rather than throwing.
        if ((send = atClient.sendCommand("AT+CMGR=" + id, 5000)).size() == 3 && send.get(2).equalsIgnoreCase("OK")) {
            return new SmsMessage(send.get(0), send.get(1));
        }
        return null;
    }

    @Override
    public final String getSmsCenterAddress() throws ModemException {
        final List<SmsMessage> smsList;
        // Returns the decoded text of the last message in the text-mode listing, or null when the
        // listing yields none; it reads no service centre setting.
        if (!(smsList = getSmsList()).isEmpty()) {
            return smsList.get(smsList.size() - 1).decodeText();
        }
        return null;
    }

    private String requestPhoneNumber(String command, boolean pduAbility, int smsWaitTimeout) throws ModemException {
        // Enables verbose error reports and selects SM storage. It then deletes every stored
        // message through isRegistered(), so any message found later arrived after this point.
        atClient.sendCommand("AT+CMEE=2", responseTimeout);
        setPin("SM");
        isRegistered();
        String data = sendRawCommandWithTimeout(command, pduAbility, 5000);
        logger.info("data: " + data);
        // Group 2 is an optional plus, up to three digits, a 9, then 7 to 11 digits. For "Your
        // number: +79000000000." the result is +79000000000.
        String pattern = "(^.*?(\\+?\\d{0,3}[9]{1}[0-9]{7,11}).*$)";
        if (!data.matches(pattern)) {
            String smsdata = null;
            // Polls at most 20 times and stops at the first non-null text; each pass sleeps before
            // reading, so the first check happens only after one full wait.
            for (int i = 0; i < 20 && smsdata == null; i++) {
                try {
                    Thread.sleep(smsWaitTimeout);
                    smsdata = getSmsCenterAddress();
                    logger.debug("attempts: " + (i + 1));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling continues, so every later sleep
                    // in the loop throws at once and the remaining attempts run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
            // A message is used only if it contains a number matching the same pattern; otherwise
            // the combined USSD and SMS text is built.
            if (smsdata != null && smsdata.matches(pattern)) {
                return smsdata.replaceAll(pattern, "$2");
            } else {
                data = "USSD: " + data + "| SMS: " + smsdata;
                return data == null ? "-" : smsdata;
            }
        } else {
            return data.replaceAll(pattern, "$2");
        }
    }

    @Override
    public final String sendSmsWithReport(String command, String ussdAnswerMask, String smsAnswerMask, int smsTimeout) throws ModemException {
        setPin("SM");
        isRegistered();
        // Whether the request is 7-bit packed depends on VendorCodes.requiresPduUssd applied to
        // the manufacturer string read from the modem.
        boolean pduAbility = VendorCodes.requiresPduUssd(getManufacturer());
        String data = sendRawCommandWithTimeout(command, pduAbility, 10000);
        // Newlines are removed so a multi-line USSD reply can be matched as one line against the
        // masks.
        data = data.replace("\n", "");
        logger.info("data: " + data);
        String retVal;
        // With neither mask given, the USSD mask defaults to one that captures the whole reply, so
        // the trimmed USSD text is returned unchanged.
        if ((smsAnswerMask == null || smsAnswerMask.isEmpty()) && (ussdAnswerMask == null || ussdAnswerMask.isEmpty())) {
            ussdAnswerMask = "^(.*)$";
        }
        // Both masks are used with "$1", so each must define capturing group 1. A matching mask
        // without it makes replaceAll throw IndexOutOfBoundsException.
        if (ussdAnswerMask != null && !ussdAnswerMask.isEmpty() && data.matches(ussdAnswerMask)) {
            retVal = data.replaceAll(ussdAnswerMask, "$1").trim();
        } else {
            if (smsAnswerMask != null && !smsAnswerMask.isEmpty()) {
                String smsdata = null;
                // Same polling scheme as requestPhoneNumber: up to 20 waits of smsTimeout
                // milliseconds, reading the last stored message after each one.
                for (int i = 0; i < 20 && smsdata == null; i++) {
                    try {
                        Thread.sleep(smsTimeout);
                        smsdata = getSmsCenterAddress();
                        logger.debug("attempts: " + (i + 1));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // The message is trimmed before matching, and the trimmed form is what group 1 is
                // taken from.
                if ((smsdata != null) && (smsdata = smsdata.trim()).matches(smsAnswerMask)) {
                    retVal = smsdata.replaceAll(smsAnswerMask, "$1");
                } else {
                    // When no message matches, both sides are reported, for example "USSD: text|
                    // SMS: -" when no message arrived.
                    retVal = "USSD: " + data + (smsdata == null ? "| SMS: -" : ("| SMS: " + smsdata));
                }
            } else {
                retVal = "Ответ не прочитан";
            }
        }

        return retVal;
    }

    @Override
    public final boolean setPin(String name) throws ModemException {
        List<String> send;
        // Sends AT+CPMS=<name> without quotes; true only when the first reply line is OK, and
        // false otherwise with no exception.
        if ((send = atClient.sendCommand("AT+CPMS=" + name, 5000)).size() > 0 && send.get(0).equalsIgnoreCase("OK")) {
            return true;
        }
        return false;
    }

    /**
     * A single line must be OK, while a longer reply passes if any line is OK, so "+CUSD: ..."
     * followed by OK passes. An empty list returns false.
     */
    private boolean isOkResponse(List<String> withoutEchoRes) {
        if (withoutEchoRes.size() == 1) {
            if (withoutEchoRes.get(0).equalsIgnoreCase("ok")) {
                logger.info("Response is interpreted as OK");
                return true;
            }
        } else if (withoutEchoRes.size() > 1) {
            for (String field : withoutEchoRes) {
                if (field.equalsIgnoreCase("ok")) {
                    logger.info("Response is interpreted as OK");
                    return true;
                }
            }
        }
        return false;
    }


}
