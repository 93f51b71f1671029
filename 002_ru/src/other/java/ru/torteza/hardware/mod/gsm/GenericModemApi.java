/*
 * Drives a GSM modem over a serial port by sending AT command strings through a Connector and
 * parsing the response list it returns. Query methods expect the data at index 0 and OK at index
 * 1. Set commands expect OK at index 0. Anything else is logged and becomes a ModemException, or a
 * false or "undefined" result. Most commands share the timeout field, while dialing, USSD and SMS
 * calls pass their own fixed waits. The higher-level USSD helpers select SIM storage, clear stored
 * SMS, send a USSD request with an ATD fallback, then poll the newest SMS and extract a value with
 * a regular expression.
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

import ru.torteza.hdw.dev.modem.Api;
import ru.torteza.hdw.dev.modem.MemoryStore;
import ru.torteza.hdw.dev.modem.MessageFormatException;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.hdw.dev.modem.Registration;
import ru.torteza.hdw.dev.modem.Sms;
import ru.torteza.hdw.dev.modem.SmsBox;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

class GenericModemApi implements Api {

    /**
     * Shared wait passed to the connector by most commands, 2500 by default. It is volatile so a
     * value set by one thread is seen by another thread issuing commands.
     */
    private volatile int timeout = 2500;

    private Logger log;

    private Connector connector;

    /**
     * Both arguments are checked before the Connector is built, so a null fails here rather than
     * on the first command. The connector is only opened through open().
     */
    public GenericModemApi(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.log = log;
        connector = new Connector(port, log);
    }

    public void open() throws IOException {
        connector.open();
    }

    public void close() {
        connector.close();
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Not validated; every later command that uses the shared wait reads the new value.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    
    //  AT+CGMI
    @Override
    public String getVendor() throws ModemException {
        log.debug("Get vendor");
        // For a query such as AT+CGMI the reply must have at least two elements, data first and OK
        // second; a reply of OK alone is rejected.
        List<String> res = connector.send("AT+CGMI", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.debug("Response is interpreted as OK");
            // Trims the data and removes any embedded CR or LF, so a reply that spans lines comes
            // back as one string.
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.debug("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    // AT+CGMM
    @Override
    public String getModel() throws ModemException {
        log.debug("Get model");
        List<String> res = connector.send("AT+CGMM", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && "ok".equalsIgnoreCase(res.get(1))) {
            log.debug("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.debug("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    // AT+CGMR    
    @Override
    public String getFirmware() throws ModemException {
        log.info("Get firmware version");
        List<String> res = connector.send("AT+CGMR", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return res.get(0).trim().replace("\r", "").replace("\n", "");
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    //AT+CGSN
    @Override
    public long getImei() throws ModemException {
        log.info("Get IMEI");
        List<String> res = connector.send("AT+CGSN", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            // Long.parseLong throws an unchecked NumberFormatException for non-digit data, and it
            // reaches the caller as that exception rather than a ModemException.
            return Long.parseLong(res.get(0).trim());
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    //AT+CIMI
    @Override
    public long getImsi() throws ModemException {
        log.info("Get IMSI");
        List<String> res = connector.send("AT+CIMI", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return Long.parseLong(res.get(0).trim());
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    //AT+CFUN=?
    @Override
    public boolean isPowerManagement() throws ModemException {
        log.info("Check power management");
        List<String> res = connector.send("AT+CFUN=?", timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            // Only the test form of the command is sent, so any data line followed by OK means
            // support. A bad reply gives false instead of an exception.
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    @Override
    public boolean rebootGprsModule(String cmd) throws ModemException {        
        log.info("Power control of GPRS-module. Send "+cmd);        
        // Sends the caller's command as given, with a fixed wait of 1000 instead of the shared
        // timeout. Because the command returns no data, OK must be the first element.
        List<String> res = connector.send(cmd, 1000);
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }  
    
    //AT+CMEE
    @Override
    public boolean enableErrorDesc(boolean enable) throws ModemException {
        log.info("Управление расшифровкой ошибок");
        // The char concatenation yields either AT+CMEE=1 or AT+CMEE=0.
        List<String> res = connector.send("AT+CMEE=" + (enable ? '1' : '0'), timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    //AT+CPAS
    @Override
    public int getActivity() throws ModemException {
        log.info("Get activity ");
        List<String> res = connector.send("AT+CPAS", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            String data = res.get(0);
            // The pattern fixes the single space, so the split always gives two parts; for example
            // "+CPAS: 0" parses to 0. A parse failure falls through to the exception below.
            if (data.matches("\\+CPAS: [\\d]{1,2}")) {
                String tmp[] = data.split(" ");
                if (tmp.length == 2) {
                    try {
                        return Integer.parseInt(tmp[1]);
                    } catch (NumberFormatException e) {
                        // TODO правильная обработка
                    }
                }
            }
            // Если не получилось распасить ответ от модема
            throw new ModemException("Wrong answer");
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    // ATZ
    @Override
    public void reset() throws ModemException {
        log.info("Reset");
        List<String> res = connector.send("ATZ", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    //+++
    @Override
    public void setTextMode() throws ModemException {
        log.info("Set text mode");
        // Uses the three-argument send with false and ignores the reply, so this method reports no
        // failure of its own.
        connector.send("+++", timeout, false);        
    }

    //AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0
    @Override
    public void configure() throws ModemException {
        log.info("Configure modem");
        // Sent the same way as in setTextMode: the reply is not inspected and nothing is returned.
        connector.send("AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0", timeout, false);        
    }

    //AT+CSQ
    @Override
    public int getSignalLevel() throws ModemException {
        log.info("Check signal level");
        List<String> res = connector.send("AT+CSQ", timeout);
        log.debug(res.toString());
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            // Lowercased so the "+csq:" pattern matches either case. Trace: "+CSQ: 15,99" becomes
            // "+csq: 15,99", the split on space leaves "15,99", and the split on comma gives 15 as
            // the value scaled below.
            String data = res.get(0).toLowerCase();
            log.debug("Получен корректный ответ: " + data);
            if (data.matches("\\+csq: [\\d]{1,2},[\\d]{1,2}")) {
                String tmp[] = data.split(" ");
                if (tmp.length == 2) {
                    tmp = tmp[1].split(",");
                    if (tmp.length == 2) {
                        try {
                            int value = Integer.parseInt(tmp[0]);
                            // Scales the first +CSQ number to a percentage with integer division.
                            // For example, 15 gives 50 and 1 gives 3, while 30 and 31 are capped
                            // at 100. The value 99 (unknown or undetectable) gives 0.
                            return (value == 99) ? 0 : Math.min(((value * 100) / 30), 100);
                        } catch (NumberFormatException e) {
                            //TODO правильная обработка
                        }
                    }
                }
            }
            // Если не получилось распасить ответ от модема
            throw new ModemException("Wrong answer");
        }
        log.debug("Error on read answer");
        throw new ModemException("Wrong answer");
    }

    //ATD <number>;
    @Override
    public boolean dial(String number) throws ModemException {
        log.info("Звонок на номер " + number);
        // Dialing gets a fixed wait of 20000, since call setup can take longer than the shared
        // timeout. The trailing semicolon is appended after the number.
        List<String> res = connector.send("ATD" + number + ";", 20000);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    //ATH
    @Override
    public boolean cancel() throws ModemException {
        log.info("Cancel");
        List<String> res = connector.send("ATH", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    //AT+COPS=3,0\AT+COPS?
    @Override
    public String getOperatorName() throws ModemException {
        String result;
        log.debug("Get operator name");
        // The format switch must succeed with OK as the first element before AT+COPS? is sent;
        // otherwise the last exception below is thrown.
        List<String> res = connector.send("AT+COPS=3,0", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            res = connector.send("AT+COPS?", timeout);
            // Если ответ имеет корректный формат
            if (listContainsOk(res)) {
                result = res.get(0);
                // The greedy group captures everything between the first quote and the last quote.
                // For example, +COPS: 0,0,"NET" yields NET.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\\\"(.*)\\\"");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return m.group(1);                    
                }
                // Если не получилось распарсить ответ от модема
                throw new ModemException("Wrong answer");
            }
            log.debug("Error on read answer");
            throw new ModemException("Wrong answer");
        }
        throw new ModemException("Не могу переключиться в режим показа имени оператора");
    }

    //AT+COPS=3,2\AT+COPS?
    @Override
    public int getOperatorId() throws ModemException {
        String result;
        log.info("Get operator id");
        // Unlike getOperatorName, the switch reply is accepted when OK appears anywhere, using
        // listContainsOk.
        List<String> res = connector.send("AT+COPS=3,2", timeout);
        // Если ответ имеет корректный формат
        if (listContainsOk(res)) {
            res = connector.send("AT+COPS?", timeout);
            // Если ответ имеет корректный формат
            if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
                result = res.get(0);
                // The quotes around the code are optional. For example, +COPS: 0,2,"25001" and
                // +COPS: 0,2,25001 both yield 25001. An empty digit group makes Integer.parseInt
                // throw NumberFormatException.
                Pattern p = Pattern.compile("\\+COPS: [\\d],[\\d],\"?([\\d]*)\"?");
                Matcher m = p.matcher(result);
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
                // Если не получилось распарсить ответ от модема
                throw new ModemException("Wrong answer");
            }
            log.debug("Error on read answer");
            throw new ModemException("Wrong answer");
        }
        throw new ModemException("Не могу переключиться в режим показа имени оператора");
    }

    @Override
    public String executeUssd(String cmd, boolean pduRequire) throws ModemException{
        // Default wait of 60000 for USSD replies, which can be slow.
        return executeUssd(cmd, pduRequire, 60000);
    }

    
    @Override
    public String executeAtd(String cmd, boolean pduRequire) throws ModemException {
        return executeAtd(cmd, pduRequire, 60000);
    }
    
 

    @Override
    public String executeAtd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        log.info("Atd request: " + cmd);
        // The command is sent PDU-encoded by GsmUtils when required, otherwise as plain text.
        String request = (pduRequire) ? GsmUtils.encodePDU(cmd) : cmd;
        // A carriage return (0x0d) is passed to sendUssd along with the request.
        List<String> res = connector.sendUssd(request, (char) 0x0d, timeout);
        // OK must appear somewhere, and the +CUSD line is taken from element 1.
        if (listContainsOk(res) && res.size() > 1) {           
                log.debug("Получен корректный ответ: " + res.get(0));
                String result = res.get(1);
                result = result.replace("\r", "").replace("\n", "");

                if (!result.matches("\\+CUSD: \\d,\".*\".*")) {
                    throw new ModemException("Wrong answer на USSD запрос");
                }
                // Takes the text after the first quote, up to the first '",' when the reply has
                // one, otherwise to the end. For example, +CUSD: 0,"ABC",15 gives ABC.
                String message = result.substring(result.indexOf('\"') + 1, ((result.lastIndexOf("\",")) > 0) ? result.indexOf("\",") : result.length());
                try {
                    if(pduRequire){
                        // If decoding fails with either caught exception, the catch keeps the raw
                        // quoted text as the result.
                        result = new String(GsmUtils.ucs2Encode(GsmUtils.decodePDUtoHex(message)), "UTF-16");
                    }else{
                        result = new String(GsmUtils.ucs2Encode(message), "UTF-16");
                    }
                    
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    result = message;
                } 
                log.debug("Окончательный ответ: " + result);
                return result;           
        }
        log.debug("Error on read answer");
        // A reply without OK and a second element yields the literal "undefined" instead of an
        // exception.
        return "undefined";
    }
    
    @Override
    public String executeUssd(String cmd, boolean pduRequire, int timeout) throws ModemException {
        //определение типа полученной строки (None 00, GSM 0f, UCS2 72)
        String USC2 = "72";
        log.info("USSD request: "+cmd);
        String request = (pduRequire) ? GsmUtils.encodePDU(cmd) : cmd;
        // A bare "at" is sent first with a wait of 5000, and its reply is ignored.
        connector.send("at", 5000);
        List<String> res = null;
        try {
            // The first attempt wraps the request as AT+CUSD=1,"request",15. A reply that is too
            // short, has no OK, or has ERROR as element 1 is thrown to the catch, as is any
            // ModemException from sendUssd itself.
            res = connector.sendUssd("AT+CUSD=1,\"" + request + "\",15", (char) 0x0d, timeout);
            if (res.size() < 2 || !listContainsOk(res) ||(res.get(1).equalsIgnoreCase("ERROR"))) {
                throw new ModemException();
            }
        } catch (ModemException ex) { 
            //попытка вторая ATD;
            connector.send("AT+CUSD=2", timeout);
            // Fallback: AT+CUSD=2 is sent and its reply ignored, then the original cmd (never
            // PDU-encoded) is dialed as ATD cmd;. Exceptions from this second attempt reach the
            // caller.
            res = connector.sendUssd("ATD"+cmd+";", (char) 0x0d, timeout);           
        }

        if (listContainsOk(res) && res.size() > 1) {   
                log.debug("Получен корректный ответ: "+res.get(0));
                String result = res.get(1);
                result = result.replace("\r", "").replace("\n", "");
                // An "OK," prefix is accepted because the connector may place OK ahead of the
                // +CUSD text on the same element.
                if (!result.matches("(OK,)?\\+CUSD: \\d,\".*\".*")) {
                    throw new ModemException("Wrong answer на USSD запрос");
                }
                // Same extraction as in executeAtd: the text after the first quote, up to the
                // first '",' or the end of the line.
                String message = result.substring(result.indexOf('"') + 1, ((result.lastIndexOf("\",")) > 0) ? result.indexOf("\",") : result.length());
                try {
                   // When the +CUSD line ends with the USC2 marker, the quoted text is read as hex
                   // bytes of UTF-16. Otherwise it goes through PDU-to-hex decoding and ucs2Encode
                   // first. Both branches return directly, so the log below only runs after a
                   // decoding failure.
                   if (result.endsWith(USC2)) {
                        return new String(ByteUtils.hexToBytes(message), "UTF-16");
                    } else {
                        return new String(GsmUtils.ucs2Encode(GsmUtils.decodePDUtoHex(message)), "UTF-16");
                    }    
                } catch (UnsupportedEncodingException | NumberFormatException ex) {
                    result = message;
                }
                log.debug("Окончательный ответ: "+result);
                return result;            
        }
        log.debug("Error on read answer");
        return "undefined";
    }
 
    //AT+CREG=*
    public boolean setRegistrationMode(int mode) throws ModemException {
         log.info("Set registration mode: "+mode);
        // The mode is appended unchecked; OK must be the first element.
        List<String> res = connector.send("AT+CREG="+mode, timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
     
    }
    
    //AT+CREG?
    @Override
    public Registration getRegistration() throws ModemException {
        log.info("Request registration");        
        List<String> res = connector.send("AT+CREG?", timeout);        
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0);
            log.debug("Получен корректный ответ: "+result);
            // The first field must be 0–2 and the status 0–5, optionally followed by more
            // comma-separated fields.
            if (result.matches("\\+CREG: (0|1|2),(0|1|2|3|4|5)(,.*{1,7})?(,.*{1,7})?")) {
                // Quotes are removed before splitting. For example, "+CREG: 0,1" splits into two
                // parts and gives Registration(1), while +CREG: 2,1,"00C3","1234" gives
                // Registration(1,"00C3","1234").
                String[] tmp = result.replaceAll("\"", "").split(",");                
                if (tmp.length == 2){
                    return new Registration(Integer.parseInt(tmp[1]));
                }else{
                    return new Registration(Integer.parseInt(tmp[1]),tmp[2],tmp[3]);
                }
            }
        }
        log.debug("Error on read answer");
        throw new ModemException("Wrong answer");
    }

    @Override
    public boolean transmitTones(String data) throws ModemException {        
        log.info("Посылаем тоновую последовательность оператору");
        // The tone string is appended as given; a reply other than OK first raises an exception
        // rather than returning false.
        List<String> res = connector.send("AT+VTS=" + data, timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    @Override
    public boolean setToneDuration(int nsec) throws ModemException {
        log.info("Устанавливаем продолжительность нажатия клавиш");
        // The duration is appended unchanged to AT+VTD=.
        List<String> res = connector.send("AT+VTD=" + String.valueOf(nsec), timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    @Override
    public boolean smsMode(int mode) throws ModemException {
        log.info("Устанавливаем режим SMS: " + mode);
        // The mode is appended unchanged; failure raises an exception.
        List<String> res = connector.send("AT+CMGF=" + mode, timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    @Override
    public MemoryStore[] smsStores() throws ModemException {
        log.info("Читаем имена хранилищ sms");
        //AT+CPMS=?
        //+CPMS: ("ME","SM"),("SM"),("ME") - [all["m,r,s"]] m - массив первых элементов, r - массив вторых элементов, s - массив третьих элементов
        //+CPMS: ("SM"),("SM"),("SM")
        List<String> res = connector.send("AT+CPMS=?", timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            // Trace: +CPMS: ("ME","SM"),("SM"),("ME") loses its 7-character prefix. Splitting on
            // "),(" then gives exactly three groups, one per position in the command.
            String result = res.get(0).trim();
            if (result.startsWith("+CPMS: ")) {
                result = result.substring(7);
                String[] mem = result.split("\\),\\(");
                if (mem.length == 3) {
                    List<MemoryStore> list = new LinkedList<MemoryStore>();
                    // Each run of capital letters in a group becomes a MemoryStore tagged with the
                    // group index 0, 1 or 2. The example above yields ME/0, SM/0, SM/1, ME/2.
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
                    return list.toArray(new MemoryStore[(list.size())]);
                } else {
                    // Any group count other than three is logged and falls through to the
                    // exception.
                    log.error("Количество групп не равно 3. Неверный формат ответа");
                }

            }
        }
        // Если ответ имеет не корректный формат
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");
    }

    @Override
    public Map<String, SmsBox> smsCount() throws ModemException {
        log.info("Читаем количество sms");
        List<String> res = connector.send("AT+CPMS?", timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 1 && res.get(1).equalsIgnoreCase("ok")) {
            String result = res.get(0).trim();
            if (result.startsWith("+CPMS: ")) {
                result = result.substring(7);
                // The first pattern finds each "NAME",used,total triple, and the second splits it
                // into its parts. The map is keyed by name, so a repeated name overwrites the
                // earlier entry: "SM",3,20,"SM",3,20,"SM",3,20 leaves one SM entry holding 3 and
                // 20.
                Pattern p = Pattern.compile("(\"[A-Z]+\",\\d+,\\d+,?)");
                Pattern p2 = Pattern.compile("\"([A-Z]+)\",(\\d+),(\\d+),?");
                Matcher m = p.matcher(result);
                Matcher m2;
                Map<String, SmsBox> map = new HashMap<String, SmsBox>();
                while (m.find()) {
                    // парсим группу
                    m2 = p2.matcher(m.group(0));
                    while (m2.find()) {
                        try {
                            // A triple with an unparsable number is logged and skipped, and the
                            // rest are still collected.
                            map.put(m2.group(1), new SmsBox(Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3))));
                        } catch (NumberFormatException ex) {
                            log.error("Ошибка формата числа, пропускаю", ex);
                        }
                    }
                }
                return map;
            }
        }
        // Если ответ имеет не корректный формат
        log.info("Response is interpreted as ERROR");
        throw new ModemException("Wrong answer");

    }

    @Override
    public boolean smsMem(String name) throws ModemException {
        log.info("Устанавливаем тип памяти для sms: " + name);
        // The name is quoted here, unlike in selectSmsStorage.
        List<String> res = connector.send("AT+CPMS=\"" + name + "\"", timeout);
        log.info("Result: " + res);
        // Если ответ имеет корректный формат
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

    @Override
    public boolean smsClear() throws ModemException {
        log.info("Удаляем все SMS из памяти");
        // Deletes with index 1 and flag 4; OK must be the first element, otherwise false is
        // returned.
        List<String> res = connector.send("AT+CMGD=1,4", timeout);
        // Если ответ имеет корректный формат
        if (res.size() > 0 && res.get(0).equalsIgnoreCase("ok")) {
            log.info("Response is interpreted as OK");
            return true;
        }
        log.info("Response is interpreted as ERROR");
        return false;
    }

    @Override
    public boolean smsSend(String phone, String message, int mode) throws MessageFormatException, ModemException {
        log.info("Отсылаем смс");
        // The message must have 1 to 170 characters, each a digit, a Latin letter, '.', ',' or
        // ';'. Spaces or any other character raise MessageFormatException before anything is sent.
        if (!message.matches("[\\dA-Za-z\\.,;]{1,170}")) {
            throw new MessageFormatException("Формат сообщения неверен");
        }
        // Both setup replies are ignored. True is returned once sendSms returns without an
        // exception, and its outcome is not checked.
        connector.send("AT+CMEE=2", 5000);
        connector.send("AT+CMGF=" + mode, 5000);
        connector.sendSms(phone, message, 10000);
        return true;
    }

    @Override
    public List<Sms> readAllSms() throws ModemException{
        // Forces text mode before listing, so each stored message arrives as a header element
        // followed by a body element.
        connector.send("AT+CMGF=1",5000);
        List<String> send = connector.send("AT+CMGL=\"ALL\"",5000);
        List<Sms> result = new ArrayList<Sms>(send.size());
        // Consecutive elements are paired as header and body, starting at 0. With five elements
        // the pairs are (0,1) and (2,3), and element 4, usually OK, is left unpaired.
        for (int i = 0; i < send.size()-1; i+=2) {
            try{
            // A pair the Sms constructor rejects with IllegalArgumentException is skipped, and the
            // remaining pairs are still read.
            Sms sms = new Sms(send.get(i), send.get(i+1));
            result.add(sms);
            } catch (IllegalArgumentException e) {
                //in case of incorrect report
            }
        }
        return result;
    }

    @Override
    public Sms readSms(int index) throws ModemException {
        List<String> send = connector.send("AT+CMGR="+index,5000);
        // Only an exact reply of header, body and OK is accepted; anything else returns null.
        if(send.size()==3 && send.get(2).equalsIgnoreCase("OK")){
            return new Sms(send.get(0), send.get(1));
        }
        return null;
    }

    @Override
    public String getLastSms () throws ModemException{
        // The last entry in listing order is taken as the newest. Null is returned when nothing
        // parsed.
        List<Sms> smsList = readAllSms();
        if(smsList != null && !smsList.isEmpty()){
            return smsList.get(smsList.size()-1).getText();
        }else{
            return null;
        }
    }

    public String getPhoneNumber(String request, boolean isPdu, int smsTimeout) throws ModemException {        
        // Storage is set to SM and then cleared, so the poll below can only see SMS that arrive
        // after the USSD request.
        connector.send("AT+CMEE=2", timeout);
        selectSmsStorage("SM");
        smsClear();
        // Uses a fixed USSD wait of 5000, separate from the shared timeout and from smsTimeout.
        String data = executeUssd(request, isPdu, 5000);
        log.info("data: "+data);
        // Reluctant matching decides which digits are captured. The leading .*? keeps as little as
        // it can, so "+79161234567" yields "+79161234567". The captured run may hold up to three
        // prefix digits before the 9.
        String pattern = "(^.*?(\\+?\\d{0,3}[9]{1}[0-9]{7,11}).*$)";

        if (data.matches(pattern)) {
            return data.replaceAll(pattern, "$2");
        } else {
            String lastSmsText = null;                 
            // Up to 20 attempts, each sleeping smsTimeout before reading, stopping at the first
            // stored SMS. After an interrupt the flag is restored, so later sleeps throw at once
            // and the loop ends without reading.
            for (int i = 0; i < 20 && lastSmsText == null; i++) {                    
                try {
                    Thread.sleep(smsTimeout);
                    lastSmsText = getLastSms();
                    log.debug("attempts: "+(i + 1));
                } catch (InterruptedException ex) {                        
                    Thread.currentThread().interrupt();
                }
            }
            if (lastSmsText != null && lastSmsText.matches(pattern)) {
                return lastSmsText.replaceAll(pattern, "$2");
            } else {
                // When neither source matches, both texts are returned for the caller to inspect,
                // with "-" for a missing SMS.
                return "USSD: " + data + "| SMS: " + ((lastSmsText == null) ? "-" : lastSmsText);
            }
        }
    }    
            
    @Override
    public String executeUssd(String request, String ussdRegex, String smsRegex, int smsTimeout) throws ModemException {      
        //TODO - возможно, надо настроить ожидание ошибок на 1 => расшифровка ошибок +CMEE=1            
        selectSmsStorage("SM");
        smsClear();
        // Whether PDU encoding is needed is decided from the vendor string, which costs an extra
        // AT+CGMI round trip.
        boolean pduRequire = ModemHelper.isPDURequire(getVendor());
        String data = executeUssd(request, pduRequire, 10000);
        // Newlines are removed so the regex can match the whole reply on a single line.
        data = data.replace("\n", "");
        log.info("data: "+data);
        // When both patterns are missing or empty, the whole reply is captured as group 1 and
        // returned trimmed.
        if((smsRegex == null || smsRegex.isEmpty()) && (ussdRegex == null || ussdRegex.isEmpty())){
            ussdRegex = "^(.*)$";
        }
        // The caller's patterns must define group 1, since replaceAll keeps only $1 of a full
        // match.
        if (ussdRegex != null && !ussdRegex.isEmpty() && data.matches(ussdRegex)) {
            return data.replaceAll(ussdRegex, "$1").trim();
        } else if(smsRegex != null && !smsRegex.isEmpty()){
            String lastSmsText = null;
            // Same polling as in getPhoneNumber: up to 20 waits of smsTimeout, stopping at the
            // first stored SMS.
            for (int i = 0; i < 20 && lastSmsText == null; i++) {
                try {
                    Thread.sleep(smsTimeout);
                    lastSmsText = getLastSms();
                    log.debug("attempts: "+(i + 1));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            if (lastSmsText != null) {
                lastSmsText = lastSmsText.trim();
                if (lastSmsText.matches(smsRegex)) {
                    return lastSmsText.replaceAll(smsRegex, "$1");
                }
            }
            return "USSD: " + data + ((lastSmsText == null) ? "| SMS: -" : "| SMS: " + lastSmsText);
        }else{
            // Reached when the USSD pattern fails to match and no SMS pattern was given, so no SMS
            // polling takes place.
            return "Ответ не прочитан";
        }    
    }

    
    @Override
    public boolean selectSmsStorage (String storage) throws ModemException {
        // The storage name is appended without quotes, and OK must be the first element.
        List<String> send = connector.send("AT+CPMS="+storage, 5000);
        return send.size() > 0 && send.get(0).equalsIgnoreCase("OK");
    }
 
    /**
     * A one-element reply counts only if that element is OK. Longer replies pass when any element
     * is OK, and an empty reply gives false.
     */
    private boolean listContainsOk(List<String> list){
        // Если ответ имеет корректный формат
        if (list.size() == 1) {
            if(list.get(0).equalsIgnoreCase("ok")){
                log.info("Response is interpreted as OK");
                return true;
            }
        } else if (list.size()>1) {
            for (String field : list) {
                if(field.equalsIgnoreCase("ok")){
                    log.info("Response is interpreted as OK");
                    return true;                  
                }
            }
        }
        return false;
    }

}
