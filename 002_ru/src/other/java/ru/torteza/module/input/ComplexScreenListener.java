/*
 * Base input-screen handler that checks a "next" action before passing it to the subclass through
 * _onAction. Other actions go straight through. For "next", a client matched by ProviderHelper
 * against the personal numbers gets an info dialog and the cancel path. Otherwise an input equal
 * to the point's secret phone offers to open the admin provider. After that, data marked
 * "#invalid" triggers a confirmation question. Because these dialogs resolve in listeners, the
 * action can be forwarded later from a dialog callback. setEnvironment must run before onAction,
 * since it supplies the environment and creates the logger.
 */
package ru.torteza.module.input;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * Базовая реализация обработчика ввода
 */
public abstract class ComplexScreenListener extends ScreenAdapter{
    
    /**
     * Used to show every dialog here and to send the number-fault event to the server.
     */
    private final ApplicationContext context;
    /**
     * Set only in setEnvironment.
     */
    private Logger log;
    private Environment environment;
    /**
     * Checked together with the input data and the service ids to detect unwanted clients.
     */
    private PersonalNumber[] personalNumbers;
    
    public ComplexScreenListener(ApplicationContext context){
        this.context=context;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
        this.log = Logger.getLogger("pay");
    }

    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }
    
    
    /**
     * Final, so subclasses cannot skip the checks. They receive actions through _onAction.
     */
    @Override
    public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        log.info("User action: "+action);
        log.info("Data: "+data);
        if (ActionType.isNext(action)) {
            log.info("Check black list"); 
            Service service = environment.getMenuItem().getService();
            // Without a service, the check gets -1 as the service id and null as the service type
            // id.
            int sid=service==null? -1 : service.getId();
            Short stid=service==null? null : service.getServiceTypeId();
            if (ProviderHelper.isUnwantedClient(personalNumbers, data, sid, stid)){
                log.info("It is unwanted client, show error");
                // The value title of the "id1" element fills the localized message, or an empty
                // string when there is no such element.
                InputElement num = (InputElement)data.get("id1");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            MessageFormat.format(LocalizedMessages.get("Provider.mobile.phone.black",environment.getLocale()),num!=null? num.getValueTitle():""),
                            20,
                            DC.cases(8,environment.getLocale()),
                            UserCase.Ok
                );
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        // Whatever the user picks, only the cancel listener runs, and the action
                        // is never forwarded.
                        ModuleHelper.invoke(cancelListener);
                    }
                });
                context.showDialog(dialog);
            } else {
                // The secret phone check runs only when the environment, its point, the point's
                // secret phone and the data all exist. Otherwise the standard path follows.
                if (environment!=null && environment.getPoint()!=null 
                    && environment.getPoint().getSecretPhone()!=null && data!=null){
                    log.info("Check secret phone");
                    String phone = environment.getPoint().getSecretPhone();
                    for(Object obj:data.values()){
                        if (obj instanceof InputElement){
                            InputElement ie = (InputElement)obj;
                            // The match is an exact String.equals against each element's value,
                            // and the first match wins.
                            if (phone.equals(ie.getValue())){
                                log.info("User input secret number, show dialog");
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                            DialogType.Info,
                                            LocalizedMessages.get("ServiceMenu.open.question",environment.getLocale()),
                                            20,
                                            DC.cases(7,environment.getLocale()),
                                            UserCase.Ok
                                );
                                dialog.addListener(new DialogListener() {
                                    @Override
                                    public void dialogClosed(UserCase userCase) {
                                        if (userCase==UserCase.Ok){
                                            log.info("Go to admin module");
                                            // Opening the admin provider ends this action without
                                            // forwarding it.
                                            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                                        } else {
                                            log.info("Skip admin module");
                                            // Any other choice continues with the usual
                                            // invalid-data check.
                                            _checkInvalide(action, data, cancelListener);                                            
                                        }
                                    }
                                });
                                context.showDialog(dialog);
                                // The return stops the loop and the call below, so the action
                                // continues only from the dialog callback.
                                return;
                            }
                        }
                    }
                    _checkInvalide(action, data, cancelListener);
                } else {
                    log.info("Make standart action");            
                    _checkInvalide(action, data, cancelListener);
                }
            }      
        } else {
            _onAction(action, data, cancelListener);
        }
    }

    private void _checkInvalide(final String action, final Map<String, Object> data, final Runnable cancelListener) {
        // The "#invalid" key is a marker in the caller's map, not an input element.
        if (data.containsKey("#invalid")) {
            // The marker is removed before asking, so neither _onAction nor a repeated "next" with
            // the same map sees it again.
            data.remove("#invalid");
            // Задать вопрос, что провайдер не идентифицировал пользователя
            log.info("Invalid input data. Ask about payment");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question,
                LocalizedMessages.get("Provider.universal.number.unknown", environment.getLocale()),
                20,
                DC.cases(6, environment.getLocale()),
                UserCase.Cancel
            );
            dialog.addListener(new DialogListener(){
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok){
                        log.info("User confirm wrong data");
                        Service service = environment.getMenuItem().getService();
                        // The event text is the service name, or an empty string, followed by ": "
                        // and the remaining data values, for example "Name: [values]".
                        context.getServerConnector().sendEvent(new Event(EventType.NumberFault, (service==null? "" : service.getName())+": "+data.values()));
                        _onAction(action, data, cancelListener);
                    } else {
                        log.info("Stayed here");
                        // Declining keeps the user on the screen through the cancel listener.
                        ModuleHelper.invoke(cancelListener);
                    }
                }
            });
            context.showDialog(dialog);
        } else {
            _onAction(action, data, cancelListener);
        }        
    }

    @Override
    public void onLocale(Locale locale) {
        // Later dialogs read their texts through the environment locale, so they follow this
        // change. Before setEnvironment the call does nothing.
        if (environment!=null)
            environment.setLocale(locale);
    }

    @Override
    public void showPopup(ScreenDescription sd, ScreenInit si, final ScreenListener listener) {
        // The screen is chosen by the description's type and decor.
        CommonScreen sc = ComponentFactory.getInstance().create(sd.getType(), sd.getDecor());
        if (sc==null) {
            // Both a missing screen and a failed init report "Exit" with an empty map and no
            // cancel listener, so the caller handles them like a closed popup.
            listener.onAction("Exit", Collections.EMPTY_MAP, null);
            return;
        }
        try {
            sc.init(sd, si);
            context.showDialog(new ScreenPopupDialog(sc, 30, "Exit", true, listener));
        } catch (InitException ex) {
            listener.onAction("Exit", Collections.EMPTY_MAP, null);
        }
    }
    
    
    
    /**
     * Receives actions that passed the checks. For "next" it may run later, from a dialog
     * callback, with the "#invalid" marker already removed.
     */
    public abstract void _onAction(String action, Map<String, Object> data, Runnable cancelListener);
}
