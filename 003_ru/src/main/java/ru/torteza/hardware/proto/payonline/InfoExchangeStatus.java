package ru.torteza.hardware.proto.payonline;

import java.util.Date;

/**
 * Состояние обмена с ОФД.
 */
public final class InfoExchangeStatus {
    /**
     * All getters are private and all setters public. From outside this class the object can only
     * be filled in, and its contents are visible only through toString. No setter checks its
     * argument.
     */
    private int messageQuantity;
    /**
     * The documented values are 0x00, 0x01 and 0x02. Any other value is stored as given.
     */
    private int readingMessageStatus;
    private int firstMessageNumber;
    /**
     * The Date is stored as passed, without a copy, so later changes to that Date object show up
     * here and in toString.
     */
    private Date firstMessageDate;
    private boolean transportConnectionExist;
    private boolean ofdMessageExist;
    private boolean waitingAnswer;
    private boolean ofdCommandExist;
    /**
     * The field name is used as it stands. toString prints this name as the label, so renaming the
     * field changes the output.
     */
    private boolean connactionChanged;
    private boolean waitingCommandAnswer;
    
    /**
     * Получить ненулевое значение, если в Фискальном Накопителе присутствуют
     * данные, которые не были отправлены в ОФД. В противном случае значение 
     * равно нулю.
     * @return количество сообщений в ФН
     */
    private int getMessageQuantity() {
        return messageQuantity;
    }

    /**
     * Установить количество сообщений в ФН, не отправленных в ОФД.
     * @param messageQuantity - количество сообщений в ФН
     */
    public final void setMessageQuantity(int messageQuantity) {
        this.messageQuantity = messageQuantity;
    }

    @Override
    public final String toString() {
        // Prints all ten fields. A firstMessageDate that was never set prints as null.
        return "InfoExchangeStatus{"+
                         "messageQuantity="+messageQuantity+
                         ", readingMessageStatus="+readingMessageStatus+
                         ", firstMessageNumber="+firstMessageNumber+
                         ", firstMessageDate="+firstMessageDate+
                         ", transportConnectionExist="+transportConnectionExist+
                         ", ofdMessageExist="+ofdMessageExist+
                         ", waitingAnswer="+waitingAnswer+
                         ", ofdCommandExist="+ofdCommandExist+
                         ", connactionChanged="+connactionChanged+
                         ", waitingCommandAnswer="+waitingCommandAnswer+
                         '}';
    }

    /**
     * 
     * @return false - связь с ОФД отсутствует. Следует проверить исправность линии передачи данных
     */
    private boolean isTransportConnectionExist() {
        return transportConnectionExist;
    }

    /**
     * 
     * @param transportConnectionExist - false - связь с ОФД отсутствует. 
     * Следует проверить исправность линии передачи данных
     */
    public final void setTransportConnectionExist(final boolean transportConnectionExist) {
        this.transportConnectionExist = transportConnectionExist;
    }

    /**
     * 
     * @return true - в Фискальном Накопителе есть данные, которые должны быть переданы в ОФД
     */
    private boolean isOfdMessageExist() {
        return ofdMessageExist;
    }

    /**
     * 
     * @param ofdMessageExist - true - в Фискальном Накопителе есть данные, которые должны быть переданы в ОФД
     */
    public final void setOfdMessageExist(final boolean ofdMessageExist) {
        this.ofdMessageExist = ofdMessageExist;
    }

    /**
     * 
     * @return признак ожидания ответного сообщения
     */
    private boolean isWaitingAnswer() {
        return waitingAnswer;
    }

    /**
     * 
     * @param waitingAnswer - признак ожидания ответного сообщения
     */
    public final void setWaitingAnswer(final boolean waitingAnswer) {
        this.waitingAnswer = waitingAnswer;
    }

    /**
     * 
     * @return признак наличия команды от ОФД
     */
    private boolean isOfdCommandExist() {
        return ofdCommandExist;
    }

    /**
     * 
     * @param ofdCommandExist - признак наличия команды от ОФД
     */
    public final void setOfdCommandExist(final boolean ofdCommandExist) {
        this.ofdCommandExist = ofdCommandExist;
    }

    /**
     * 
     * @return признак изменения параметров соединения с ОФД
     */
    private boolean isConnactionChanged() {
        return connactionChanged;
    }

    /**
     * 
     * @param connactionChanged - признак изменения параметров соединения с ОФД
     */
    public final void setConnactionChanged(final boolean connactionChanged) {
        this.connactionChanged = connactionChanged;
    }

    /**
     * 
     * @return признак ожидания ответа на команду от ОФД
     */
    private boolean isWaitingCommandAnswer() {
        return waitingCommandAnswer;
    }

    /**
     * 
     * @param waitingCommandAnswer - признак ожидания ответа на команду от ОФД
     */
    public final void setWaitingCommandAnswer(final boolean waitingCommandAnswer) {
        this.waitingCommandAnswer = waitingCommandAnswer;
    }

    /**
     * 
     * @return - 0х00 нет сообщения для чтения, 
     * 0х01 есть сообщение для чтения, 
     * 0х02 ошибка чтения сообщения 
     */
    private int getReadingMessageStatus() {
        return readingMessageStatus;
    }

    /**
     * 
     * @param readingMessageStatus - 0х00 нет сообщения для чтения, 
     * 0х01 есть сообщение для чтения, 
     * 0х02 ошибка чтения сообщения 
     */
    public final void setReadingMessageStatus(final int readingMessageStatus) {
        this.readingMessageStatus = readingMessageStatus;
    }

    /**
     * 
     * @return 0x00000000, если нет данных, непереданных в ОФД.                        
     * иначе - значение присвоенное Фискальному Документу, переданное самым первым        
     */
    private int getFirstMessageNumber() {
        return firstMessageNumber;
    }

    /**
     * 
     * @param firstMessageNumber - 0x00000000, если нет данных, непереданных в ОФД.                       
     * иначе - значение присвоенное Фискальному Документу, переданное самым первым   
     */
    public final void setFirstMessageNumber(final int firstMessageNumber) {
        this.firstMessageNumber = firstMessageNumber;
    }

    /**
     * 
     * @return дата и время формирования документа, который был сформирован самым первым 
     * и еще не подтвержден от ОФД, или текущая дата и время, 
     * если все Фискальные Документы получены ОФД.
     */
    private Date getFirstMessageDate() {
        return firstMessageDate;
    }

    /**
     * 
     * @param firstMessageDate - дата и время формирования документа, который был сформирован самым первым                      
     * и еще не подтвержден от ОФД, или текущая дата и время, 
     * если все Фискальные Документы получены ОФД.
     */
    public final void setFirstMessageDate(final Date firstMessageDate) {
        this.firstMessageDate = firstMessageDate;
    }
}
