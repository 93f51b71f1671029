/*
 * Turns the two text files left by sb_pilot into one result object. The exchange text is matched
 * by a regex for the code, the message and the card fields. The cheque text is cut short and
 * matched against the template from PrintTemplate to get the client, merchant and application id.
 * Instances come only from parseResult, which sets every field once; missing strings become empty
 * and unparseable dates become null.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** @class OpResult
 *
 * Класс результатов операции
 */
class OpResult {

	/** @var errorcode
	 *
	 * Код ошибки (0 - нет ошибок)
	 */
	private final int errorcode;

	/** var message
	 *
	 * Расшифровка ошибки
	 */
	private String message;

	/** @var pan
	 *
	 * Номер карты, с которой проводилась операция
	 */
	private String pan;

	/** @var panhah
	 *
	 * Хэш номера карты
	 */
	private String panhash;

	/** @var expdate
	 *
	 * Дата истечения карты.
	 * errorcode == 0 - действительная дата
	 */
	private Date expdate;

	/** @var authcode
	 *
	 * Код авторизации
	 */
	private String authcode;

	/** @var resultcode
	 *
	 * Внутренний код ошибки с ПНД
	 */
	private String resultcode;

	/** @var opdate
	 *
	 * Дата проведения операции
	 */
	private Date opdate;

	/** @var terminal
	 *
	 * Номер терминала
	 */
	private String terminalId;

	/** @var cardtype
	 *
	 * Тип карты
	 */
	private String cardtype;

	/** @var oplink
	 *
	 * Внутренний код операции. Используется в случае необходимости
	 * отмены
	 */
	private String oplink;

    /** @var client
     *
     * Владелец карты
     */
    private String client;

    /** @var merchant
     *
     * Продавец
     */
    private String merchant;

    /** @var appId
     *
     * appID от продавца
     */
    private String appId;

    /** @var rawCheque
     *
     * Сырой чек платежа
     */
    private String rawCheque;

    /** @var canPay
     *
     * Возможноть проведения платежей
     */
    private boolean canPay;

    private static Logger log = Logger.getLogger("cardmodule");

    /** 
     * Конструктор класса
     * 
     * @param errorcode - код ошибки
     */
    private OpResult(int errorcode) {
        this.errorcode = errorcode;
    }

    /**
     * Функция парсинга ответа
     *
     * @param exchange - файл ответного потока
     * @param cheque - файл чека
     * @param exitValue - код выхода
     * @throws ParseException 
     */
    public static OpResult parseResult(String exchange, String cheque, int exitValue) throws ParseException {
        // The first line must be "digits,message"; the ten lines that follow (pan through panhash)
        // are optional as one block, so a file with only its first line still matches with every
        // card group null. intcode and sbsign are captured but never read.
        final Matcher exchMatcher = Pattern.compile(
                "^(?<resultcode>\\d+)," +
                        "(?<resultmess>[^\\r\\n]*)[\\r\\n]+" +
                        "((?<pan>[\\d\\*\\.]{16,18})[\\r\\n]+" +
                        "(?<expdate>\\d{2}/\\d{2})[\\r\\n]+" +
                        "(?<authcode>[\\d\\w]+)[\\r\\n]+" +
                        "(?<intcode>\\d+)[\\r\\n]+" +
                        "(?<cardtype>[^\\r\\n]*)[\\r\\n]+" +
                        "(?<sbsign>\\d?)[\\r\\n]+" +
                        "(?<terminal>\\d+)[\\r\\n]+" +
                        "(?<opdate>\\d{14})[\\r\\n]+" +
                        "(?<oplink>\\d*)[\\r\\n]+" +
                        "(?<panhash>[\\da-fA-F]+)[\\r\\n]+)?"
        ).matcher(exchange);

        // No match, for example an empty exchange string when the result file was absent, gives
        // null, which callers treat as a module failure.
        if(exchMatcher.find()) {
            // A code too long for an int makes parseInt throw NumberFormatException out of this
            // method.
            int errorcode = Integer.parseInt(exchMatcher.group("resultcode"));
            OpResult res = new OpResult(errorcode);

            String mess = exchMatcher.group("resultmess");
            // An empty message falls back to the text for that code in the messages bundle.
            res.message = mess != null && !mess.isEmpty() ? mess : ErrorConverter.getMessage(errorcode);

            // Card fields missing from a short exchange file become empty strings, never null.
            res.pan = toNotNull(exchMatcher.group("pan"));
            res.panhash = toNotNull(exchMatcher.group("panhash"));
            res.authcode = toNotNull(exchMatcher.group("authcode"));
            res.resultcode = toNotNull(exchMatcher.group("resultcode"));
            res.terminalId = toNotNull(exchMatcher.group("terminal"));
            res.cardtype = toNotNull(exchMatcher.group("cardtype"));
            res.oplink = toNotNull(exchMatcher.group("oplink"));

            // A missing group passes null to parse; the exception that follows is caught, so the
            // date stays null.
            res.opdate = safeDateParse("yyyyMMddHHmmss", exchMatcher.group("opdate"));
            res.expdate = safeDateParse("MM/yy", exchMatcher.group("expdate"));

            // canPay is true only when the process exited with status 0, whatever errorcode says.
            res.canPay = ((exitValue == 0) ? true : false);

            // The cheque string is empty when the cheque file was absent or unreadable.
            if (!cheque.isEmpty()){
                // Dot does not match line breaks, but the repeated group takes every following
                // line, so everything from the first "~S" to the end of the text is dropped;
                // getRawCheque returns this trimmed text.
                res.rawCheque = cheque.replaceAll("~S(.*[\\r\\n]*)*", "");

                // The template is read again from disk or the classpath on every parse.
                final Matcher cheqMatcher = Pattern.compile(PrintTemplate.getTemplate()).matcher(res.rawCheque);
                if (cheqMatcher.find()) {
                    // Asking for a group name the template does not define throws
                    // IllegalArgumentException; all three fields are then reset to empty. Without
                    // a match at all they stay null.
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
        } else {
            return null;
        }
    }

    private static String toNotNull(String str){
        if (str == null){
            return "";
        } else {
            return str;
        }
    }

    private static Date safeDateParse(String pattern, String source) {
        try { 
            return new SimpleDateFormat(pattern).parse(source);
        } catch (Exception e) {
            return null;
        }
    }

    public int getErrorcode() {
        return errorcode;
    }

    public String getMessage() {
        return message;
    }

    public String getPan() {
        return pan;
    }

    public String getPanhash() {
        return panhash;
    }

    public Date getExpdate() {
        return expdate;
    }

    public String getAuthcode() {
        return authcode;
    }

    public String getResultcode() {
        return resultcode;
    }

    public Date getOpdate() {
        return opdate;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getCardtype() {
        return cardtype;
    }

    public String getOplink() {
        return oplink;
    }

    public String getRawCheque() {
        return rawCheque;
    }

    public boolean isCanPay() {
        return canPay;
    }

    public String getClient() {
        return client;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        // message and rawCheque are left out of this text.
        return "OpResult{" + "errorcode=" + errorcode + ", pan=" + pan + ", panhash=" + panhash + ", expdate=" + expdate + ", authcode=" + authcode + ", resultcode=" + resultcode + ", opdate=" + opdate + ", terminal=" + terminalId + ", cardtype=" + cardtype + ", oplink=" + oplink + ", client="+ client + ", merchant=" + merchant+ ", appId=" + appId +  '}';
    }
}
