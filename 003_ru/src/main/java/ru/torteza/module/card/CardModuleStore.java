/*
 * Process-wide singleton holding the card module manager, the single open session, and the
 * listeners and relays that card flows share. Sessions are opened through the manager with the
 * store's own UserInterfaceEventRelay, so the UI listener can be swapped later without reopening
 * the session. Terminal address and id are pushed to the manager from a Point. One-shot cash and
 * out-cancel listeners are notified once and then dropped.
 */
package ru.torteza.module.card;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.module.conf.AdditionParams;
import ru.torteza.cards.v2.module.conf.Configureable;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.cards.v2.processor.PanFilterSimple;
import ru.torteza.module.relay.CardModuleResultRelay;
import ru.torteza.module.relay.DepositResultRelay;
import ru.torteza.module.relay.UserInterfaceEventRelay;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Point;
import ru.torteza.system.util.Transliterator;

public final class CardModuleStore {

    private final static CardModuleStore instance = new CardModuleStore();

    //Менеджер модулей
    private CardModuleManager cardModuleManager;
    //Открытая сессия
    private CardModule session;
    //Флаг: true если используется только кардридер
    private boolean cardReaderOnly;
    
    /**
     * Fixed for the store's lifetime and passed to every session the manager opens.
     */
    private final UserInterfaceEventRelay userInterfaceRelay = new UserInterfaceEventRelay();
    //Реле ресультатов выполнения задач модулем
    private CardModuleResultRelay cardModuleResultRelay = new CardModuleResultRelay();
    private DepositResultRelay depositResultRelay = new DepositResultRelay();
    //Слушатель запроса кэша ...
    private CashRequireListener  cashRequireListener;
    private CashRequireListener bankCashRequireListener;
    //Слушатель события завершения выдачи банком
    private OutCancelListener outCancelListener;
    //Идентификатор точки
    private String terminalId;
    //Признак переоткрытого сеанса
    private boolean reopened;

    private static final Logger log = Logger.getLogger("pay");

    public static CardModuleStore getInstance(){
        return instance;
    }

    public final boolean isCardReaderOnly() {
        return cardReaderOnly;
    }

    public final void setCardReaderOnly(boolean cardReaderOnly) {
        this.cardReaderOnly = cardReaderOnly;
    }

    public final UserInterfaceEventRelay getUserInterfaceRelay() {
        return userInterfaceRelay;
    }

    public final CardModuleResultRelay getCardModuleResultRelay(){
        return cardModuleResultRelay;
    }

    public final DepositResultRelay getDepositResultRelay(){
        return depositResultRelay;
    }

    public final void setCardModuleManager(CardModuleManager cardModuleManager) {
        this.cardModuleManager = cardModuleManager;
    }

    public final boolean hasManager(){
        return cardModuleManager != null ? true : false;
    }

    /**
     * Returns null and leaves the current session untouched when no manager is set. Otherwise it
     * rebinds the relay, replaces any stored session with the new one and clears the reopened
     * flag.
     */
    public final CardModule openSession(UserInterfaceEventListener listener){
        if (cardModuleManager == null)
            return  null;
        userInterfaceRelay.setListener(listener);
        session = cardModuleManager.openSession(userInterfaceRelay);
        reopened = false;
        return session;
    }

    //Открыть сессию и пометить, что она переоткрыта
    public final CardModule openReopenedSession(UserInterfaceEventListener listener){
        // Opens through openSession, which resets reopened, then sets the flag only if a session
        // was actually opened.
        CardModule session = openSession(listener);
        if (session != null)
            reopened = true;
        return session;
    }

    public final boolean isReopened(){
        return this.reopened;
    }

    /**
     * Ready and NeedReverse are separate manager states; both checks are false when there is no
     * manager.
     */
    public final boolean isManagerReady(){
        return cardModuleManager != null && cardModuleManager.getCardModuleManagerState()== CardModuleManager.CardModuleManagerState.Ready;
    }

    public final boolean isNeedReverse(){
        return cardModuleManager != null && cardModuleManager.getCardModuleManagerState() == CardModuleManager.CardModuleManagerState.NeedReverse;
    }

    /**
     * Rebuilds the PAN filter from the BIN list's valid, invalid, capture and IIN data and
     * replaces the manager's filter with it.
     */
    public final void updatePanFilter(BINList binList) {
        log.info("Update PAN-filter: " + binList);
        PanFilter panFilter = new PanFilterSimple(binList.getValid(), binList.getInvalid(), binList.getCapture(), binList.getIin());
        cardModuleManager.setPanFilter(panFilter);
    }

    /**
     * Returns the manager's result, or true when no manager is set, so RevertWaiter, which retries
     * every 20 seconds until it gets true, stops at once in that case.
     */
    public final boolean revertLast(){
        if (cardModuleManager != null){
            log.debug("Run revert last");
            return cardModuleManager.reverseLast();
        }else{
            log.debug("Need revert last, but manager is null");
            return true;
        }
    }

    public final CardModule getSession(){
        return session;
    }

    /**
     * session is cleared only after closeSession returns; if that call throws, including the
     * NullPointerException when no session is open, the field keeps its value.
     */
    public final void closeSession(boolean cardPresent){
        session.closeSession(cardPresent);
        session = null;
    }

    /**
     * Logs any exception from closeSession at debug level and discards it, so this can be called
     * even when no session exists.
     */
    public final void closeSessionQuietly(boolean cardPresent){
        try{
            closeSession(cardPresent);
        }catch(Exception ignored){
            log.debug(ignored, ignored);
        }
    }

    /**
     * Does nothing unless both a point and a manager exist. A missing name, area, city or address
     * becomes an empty string; all four are transliterated, and all except the address are
     * upper-cased. The terminal id is sent only when the point's card-module-point attribute is
     * present and differs from the last one sent.
     */
    public final void updateTerminalAddress(Point point) {
        if (point != null && cardModuleManager != null) {
            String address = point.getAddress() == null ? "": Transliterator.transliterate(point.getAddress());
            String institution = point.getName() == null ? "": Transliterator.transliterate(point.getName()).toUpperCase();
            String region = point.getArea() == null ? "": Transliterator.transliterate(point.getArea()).toUpperCase();
            String city = point.getCity() == null ? "": Transliterator.transliterate(point.getCity()).toUpperCase();
            
            cardModuleManager.setTerminalAddressInfo(
                new TerminalAddressInfo(
                    point.getIndex(),
                    region,
                    city, address,
                    institution)
                );
            
            //Обновляем идентификатор точки, если он изменился
            String cardModulePoint = point.getAttributes().get("card-module-point");
            if (cardModulePoint != null && !cardModulePoint.equals(terminalId)) {
                terminalId = cardModulePoint;
                cardModuleManager.setTerminalId(terminalId);
            }
        }
    }

    /**
     * Returns null when there is no manager, the manager is not Configureable, it has no parameter
     * map, or the map has no entry for mode.
     */
    public final AdditionParams getAdditionParams(String mode) {
        if (cardModuleManager != null && cardModuleManager instanceof Configureable) {
            Map<String, AdditionParams> map = ((Configureable)cardModuleManager).getAdditionParams();
            if (map != null)
                return map.get(mode);
        }
        return null;
    }

    public final CashRequireListener getCashRequireListener() {
        return cashRequireListener;
    }

    public final void setCashRequireListener(CashRequireListener cashRequireListener) {
        this.cashRequireListener = cashRequireListener;
    }

    public final CashRequireListener getBankCashRequireListener() {
        return bankCashRequireListener;
    }

    public final void setBankCashRequireListener(CashRequireListener bankCashRequireListener) {
        this.bankCashRequireListener = bankCashRequireListener;
    }

    public final void setUserInterfaceListener(UserInterfaceEventListener listener){
        this.userInterfaceRelay.setListener(listener);
    }

    public final void setOutCancelListener(OutCancelListener outCancelListener) {
        this.outCancelListener = outCancelListener;
    }

    /**
     * One-shot: notifies the listener if one is set, then clears it, so a second call does
     * nothing.
     */
    public final void cancelCashRequire(){
        if (cashRequireListener != null)
            this.cashRequireListener.onCancel();
        this.cashRequireListener = null;
    }

    public final void cancelBankCashRequire(){
        if (bankCashRequireListener != null)
            this.bankCashRequireListener.onCancel();
        this.bankCashRequireListener = null;
    }

    /**
     * Follows the same one-shot rule: the out-cancel listener receives the intent at most once.
     */
    public final void fireOutCancel(Action2 intent){
        if (this.outCancelListener != null)
            this.outCancelListener.onOutCancel(intent);
        this.outCancelListener = null;
    }
}
