/*
 * Turns the text of the result file and the cheque file into one object. The result text is
 * matched against ExchangeTemplate, whose optional card block may be absent. The cheque text, with
 * drawing commands stripped, is matched against the template from PrintTemplate. Only errorcode is
 * fixed at construction; parseResult fills in the rest. Fields from the optional block become
 * empty strings, and the two dates become null, when that block is absent. Client, merchant and
 * appId stay null when there is no cheque or it does not match.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class OpResult {
    private final int errorcode;
    private String 
            message,
            pan, // номер карты
            panhash, // hash от пана, который передала карта
            authcode, // авторизационный код, выданный банком-эмитентом
            resultcode,
            terminalId, // Номер терминала, присвоенный Банком
            cardtype, // Вид карты. Значение соответствует полю Card Type сообщения ISO8583
            oplink, // RRN (Retrieval Reference Number ), уникальный идентификатор операции из сообщения ISO8583
            client, // имя плательщика
            merchant, // имя мерчанта
            appId; // id приложения
    
    private Date opdate, expdate;
    private String rawCheque; // сырые данные квитанции
    private boolean
            canPay; // true = платеж возможен (код завершения 0)
    
    private static Logger log = Logger.getLogger("cardmodule");

    /**
     * Private; parseResult is the only way to obtain an instance.
     */
    private OpResult(int errorcode) {
        this.errorcode = errorcode;
    }


    /**
     * Заполняет объект класса данными из исходных строк
     * @param exchange файл обменов
     * @param cheque файл итоговой квитанции
     * @param exitValue код завершения скрипта
     * @return
     * @throws ParseException
     */
    public static OpResult parseResult(
            String exchange,
            String cheque, 
            int exitValue) throws ParseException {

        // парсим файл e
        Matcher exchMatcher = Pattern.compile(ExchangeTemplate.TEMPLATE)
                .matcher(exchange);
        
        // The template starts with ^ and MULTILINE is off, so the text must begin with the result
        // code; no match, as for an empty text, gives null.
        if (!exchMatcher.find())
            return null;

        // A code too large for int, such as 9999999999, throws NumberFormatException out of
        // parseResult, which execute logs and turns into null.
        int errorcode = Integer.parseInt(exchMatcher.group("resultcode"));
        OpResult res = new OpResult(errorcode);
        
        String mess = exchMatcher.group("resultmess");
        // An empty operation message is replaced by the text for the code from ErrorConverter.
        res.message = (mess == null || mess.isEmpty())? 
                ErrorConverter.getMessage(errorcode) : mess;
        // Groups inside the optional block are null when it did not match; toNotNull turns them
        // into empty strings.
        res.pan = toNotNull(exchMatcher.group("pan"));
        res.panhash = toNotNull(exchMatcher.group("panhash"));
        res.authcode = toNotNull(exchMatcher.group("authcode"));
        res.resultcode = toNotNull(exchMatcher.group("resultcode"));
        res.terminalId = toNotNull(exchMatcher.group("terminal"));
        res.cardtype = toNotNull(exchMatcher.group("cardtype"));
        res.oplink = toNotNull(exchMatcher.group("oplink"));
        // safeDateParse yields null for a missing or malformed date instead of throwing.
        res.opdate = safeDateParse("yyyyMMddHHmmss", exchMatcher.group("opdate"));
        res.expdate = safeDateParse("MM/yy", exchMatcher.group("expdate"));

        // canPay reflects only the script exit code, independently of errorcode.
        res.canPay = (exitValue == 0);

        // парсим файл p
        // удаляем команды рисования, которые распарсить не получится.
        // и сохраняем исходные данные
        res.rawCheque = cheque.replaceAll("~S(.*[\\r\\n]*)*", "");
        
        Matcher cheqMatcher;
        // парсим шаблон
        if (!cheque.isEmpty()) {
            // получаем шаблон квитанции
            String template = PrintTemplate.getTemplate();
            // The template is read from disk on each call and matched against the stripped text;
            // an invalid template throws PatternSyntaxException here, outside the try, and that
            // escapes parseResult.
            cheqMatcher = Pattern.compile(template)
                .matcher(res.rawCheque);
            
            if (cheqMatcher.find()) {
                try {
                    res.client = toNotNull(cheqMatcher.group("client"));
                    res.merchant = toNotNull(cheqMatcher.group("merchant"));
                    res.appId = toNotNull(cheqMatcher.group("appid"));
                } catch (IllegalArgumentException ex) {
                    log.error("Can't parse cheq file. Cheq template contain errors", ex);
                    res.client = "";
                    res.merchant = "";
                    res.appId = "";
                }
            }
        }

        return res;
    }
    
    
    private static String toNotNull(String str) {
        if (str == null)
            return "";
        
        return str;
    }
    
    
    /**
     * A new SimpleDateFormat is created per call, so no formatter instance is shared between
     * threads; a null source also ends in the catch and gives null.
     */
    private static Date safeDateParse(String pattern, String source) {
        try {
            return new SimpleDateFormat(pattern)
                    .parse(source);
        } catch (Exception ex) {
            return null;
        }
    }

    
    public int getErrorcode() { return errorcode; }
    public String getMessage() { return message; }

    public String getPan() { return pan; }
    public String getPanhash() { return panhash; }
    public Date getExpdate() { return expdate; }
    public String getAuthcode() { return authcode; }
    public String getResultcode() { return resultcode; }
    public Date getOpdate() { return opdate; }
    public String getTerminalId() { return terminalId; }
    public String getCardtype() { return cardtype; }
    public String getOplink() { return oplink; }
    public String getRawCheque() { return rawCheque; }
    public boolean isCanPay() { return canPay; }

    public String getClient() { return client; }
    public String getMerchant() { return merchant; }
    public String getAppId() { return appId; }
    
    
    /**
     * Leaves out message and rawCheque but includes pan; the purchase thread logs this at debug
     * level.
     */
    @Override
    public String toString() {
        return "OpResult{" + "errorcode=" + errorcode 
                + ", pan=" + pan
                + ", panhash=" + panhash 
                + ", expdate=" + expdate 
                + ", authcode=" + authcode 
                + ", resultcode=" + resultcode 
                + ", opdate=" + opdate 
                + ", terminal=" + terminalId 
                + ", cardtype=" + cardtype 
                + ", oplink=" + oplink 
                + ", client=" + client
                + ", merchant=" + merchant
                + ", appId=" + appId
                + '}';
    }

}
