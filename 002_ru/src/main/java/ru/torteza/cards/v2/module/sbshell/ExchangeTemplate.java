package ru.torteza.cards.v2.module.sbshell;

public class ExchangeTemplate {
    /**
     * The first line is "code,message". The ten card lines after it match as one optional block,
     * so a single malformed line leaves every card group null. For example, "0,OK" alone matches.
     */
    public static final String TEMPLATE = 
            "^(?<resultcode>\\d+)," // код ошибки
            + "(?<resultmess>[^\\r\\n]*)[\\r\\n]+" // сообщение операции
            
            // дополнительные данные об операции, могут отсутствовать
            + "((?<pan>[\\d\\*\\.]{16,18})[\\r\\n]+" // номер карты
            + "(?<expdate>\\d{2}/\\d{2})[\\r\\n]+" // дата окончания действия карты
            + "(?<authcode>[\\d\\w]+)[\\r\\n]+" // auth код от банка эмитента
            + "(?<intcode>\\d+)[\\r\\n]+" // внутренний код
            + "(?<cardtype>[^\\r\\n]*)[\\r\\n]+" // тип карты
            + "(?<sbsign>\\d?)[\\r\\n]+" // признак карты
            + "(?<terminal>\\d+)[\\r\\n]+" // номер терминала
            + "(?<opdate>\\d{14})[\\r\\n]+" // дата операции
            + "(?<oplink>\\d*)[\\r\\n]+" // RRN
            + "(?<panhash>[\\da-fA-F]+)[\\r\\n]+)?";
}
