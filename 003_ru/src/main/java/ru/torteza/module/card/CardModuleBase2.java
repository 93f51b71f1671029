/*
 * Base for card-payment input modules: starting the module records the environment and locale,
 * copies the init data into parameters and submits runCardModule to the cheque context, so the
 * card work runs as a separate task. Subclasses implement runCardModule and use the shared helpers
 * to open a card session, build error dialogs and store the PAN hash. cancel acts on whatever
 * session CardModuleStore currently holds.
 */
package ru.torteza.module.card;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.Restorable;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.utils.ModuleActionListener;

public abstract class CardModuleBase2 extends AbstractInputModule {
    /**
     * Holds the module's input values; it is cleared and refilled from the environment's init data
     * on every start, and putPanHash adds to it.
     */
    protected final HashMap<String, Object> parameters = new HashMap<String, Object>();    
    protected Environment environment;
    protected CardModule cardModule;    
    /**
     * Volatile because cancel may run on a different thread from the card task; it decides whether
     * cancel closes the session or cancels a running operation.
     */
    protected volatile boolean operationStarted;

    protected Locale locale;    

    public CardModuleBase2(AppContext context) {
        super(context);
    }

    @Override
    protected void _start(final Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.locale = environment.getLocale();
        parameters.clear();
        parameters.putAll(environment.getInitData());

        // Запускаем работу с кард-модулем в отдельной задаче
        context.getChequeContext().submit(new Callable() {
            @Override
            public Object call() throws Exception {
                try {
                    runCardModule(environment, (AppContext) context);
                } catch(Throwable thr) {
                    log.error("",thr);
                }

                return null;
            }
        }
        );

    }

    protected abstract void runCardModule(final Environment environment, final AppContext context) throws DescriptionException, ModuleInitException;

    /**
     * Returns the card module to use, or null when the store's manager is not ready or opening
     * throws. An existing store session is reused with only its UI listener switched to
     * guiListener; otherwise a new session is opened. The wait screen is hidden before each
     * return, and its text needs this.environment already set by _start.
     */
    protected final CardModule openCardSession(Environment environment, CardEventHandler guiListener) {
        ServiceContext serviceContext = this.context;
        WaitScreen ws = createWaitScreen();
        serviceContext.showWait(ws);
        try {
            final CardModuleStore store = CardModuleStore.getInstance();
            if (!store.isManagerReady()) {
                context.showWait(null);
                return null;
            }
            store.updateTerminalAddress(environment.getPoint());
            CardModule sess = store.getSession();
            if (sess != null) {
                this.cardModule = sess;
                store.setUserInterfaceListener(guiListener);                
            } else {
                this.cardModule = store.openSession(guiListener);
            }
        } catch (Throwable t) {
            log.error(t, t);
            cardModule = null;
        }
        context.showWait(null);
        return cardModule;
    }

    private WaitScreen createWaitScreen() {
        WaitScreen ws = ComponentFactory.getInstance().createWaitScreen(LocalizedMessages.get("Dialog.wait", this.environment.getLocale()));
        ws.setText(LocalizedMessages.get("Dialog.wait"));
        return ws;
    }

    /**
     * Builds the error dialog but does not show it; the attached ModuleActionListener is given
     * this module.
     */
    protected final DialogScreen showNoCardModuleError(){
        log.info("Card module is not present, show error");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                                                          LocalizedMessages.get("Provider.card.nocm", locale),
                                                                          10,
                                                                          DC.cases(8, locale), UserCase.Ok);
        dialog.addListener(new ModuleActionListener(this));
        return dialog;
    }

    /**
     * Same as showNoCardModuleError, but the message is passed in as a localization key.
     */
    private DialogScreen createErrorDialog(String message){
        DialogScreen er = ComponentFactory.getInstance().createDialog(DialogType.Error,
                LocalizedMessages.get(message, locale),
                10,
                DC.cases(8, locale), UserCase.Ok);
        er.addListener(new ModuleActionListener(this));
        return er;
    }

    /**
     * Calls the base cancel directly, bypassing the session handling in the override below.
     */
    public final void onIntentCancel(Action2 intent){
        super.cancel(null);
    }

    @Override
    public synchronized void cancel(Action2 cause) {
        try{
            CardModuleStore store = CardModuleStore.getInstance();
            CardModule currentSession = store.getSession();
            if (currentSession != null){
                try{
                    if (!operationStarted){
                        store.closeSessionQuietly(true);
                    }else{
                        cardModule.cancelOperation();
                    }
                }catch(IllegalStateException ise){
                    store.closeSessionQuietly(true);
                }
            }else{
                super.cancel(null);
            }
        }catch(Exception ex){
            PaymentHelper.runIfPresent(cancelListener);
        }
    }

    @Override
    protected void continuePayment(Runnable callback) {
        try {
            start(environment, this);
        } catch (DescriptionException e) {
            log.error(e);
        } catch (ModuleInitException e) {
            log.error(e);
        }
    }

    /**
     * Stores the hash as hex text under hash-pan and replaces any earlier value; for example, the
     * two bytes 0x0A and 0xFF give a four-character string.
     */
    protected final void putPanHash(byte[] hash) {
        InputElement ieHash = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale, "hash-pan"), ByteUtils.bytesToHex(hash));
        parameters.put("hash-pan", ieHash);
    }    
}
