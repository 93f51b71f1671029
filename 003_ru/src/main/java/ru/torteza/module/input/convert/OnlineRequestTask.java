/*
 * Sends one transport message as an online request for the service of the module's current menu
 * item, and passes the outcome to a ResultListener or, if there is none, to an error dialog.
 * execute serializes the message under the "request" key next to a fixed "id1" entry. It returns
 * either the client interface's reply or the exception it caught, and onComplete handles a value
 * of either shape. Exceptions and nonzero error codes run the module's cancel listener before
 * anything else. A zero code deserializes the "response" entry and passes it on with code 0.
 */
package ru.torteza.module.input.convert;

import i18n.LocalizedMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task2;
import ru.torteza.dynamic.input.model.transport.MessageSerializer;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.srv.api.request.RequestResult;

public final class OnlineRequestTask implements Task2 {

    private SessionModule module;
    private TransportMessage request;
    private ResultListener listener;
    /**
     * Writes to the shared "pay" logger category, so request outcomes appear together with other
     * payment logging.
     */
    private Logger logger = Logger.getLogger("pay");

    public OnlineRequestTask(SessionModule module, TransportMessage meassage, ResultListener listener) {
        this.module = module;
        this.request = meassage;
        this.listener = listener;
    }

    @Override
    public final String getTitle() {
        // The title shown while the task runs is the localized waiting text in the module's
        // locale.
        return LocalizedMessages.get("Module.dynamic.request.wait", module.getLocale());
    }

    @Override
    public final Object execute() {
        try {
            // The request map carries a placeholder "id1" entry and the serialized message under
            // "request"; the serialized form is a string value of an InputElement.
            Map<String, InputElement> data = new HashMap<String, InputElement>();
            data.put("id1", new InputElement("id1", "id1", "id1"));
            String v = MessageSerializer.serialize(request);
            data.put("request", new InputElement("request", "request", v));
            return module.getContext().getClientInterface().requestOnline(module.getEnvironment().getMenuItem().getService(), data, true);
        } catch (Exception ex) {
            logger.error(ex, ex);
            // The exception is returned rather than thrown, so onComplete receives it and takes
            // its Exception branch.
            return ex;
        }
    }

    @Override
    public final void onComplete(Object result) {
        logger.info("Online result: " + result);
        if (result instanceof Exception) {
            // A failed request first runs whatever cancel listener the module holds, and then
            // either shows a generic dialog or tells the listener it was cancelled.
            PaymentHelper.runIfPresent(module.getCancelListener());
            if (listener == null) {
                DialogScreen ds = ComponentFactory.getInstance().createDialog(
                        DialogType.Error, LocalizedMessages.get("Module.dynamic.request.error", module.getLocale()),
                        10, DC.cases(8, module.getLocale()),
                        UserCase.Ok);

                module.getContext().showDialog(ds);
            } else {
                listener.onCancel();
            }
        } else {
            // Any result that is not an Exception is cast to RequestResult, so a value of another
            // type fails here with ClassCastException.
            RequestResult rr = (RequestResult) result;
            if (rr.getError() == 0) {
                // With no listener a successful reply is only logged above and goes nowhere else.
                if (listener != null) {
                    TransportMessage tm = null;
                    try {
                        // If deserialization throws IOException, tm stays null and the listener
                        // still receives code 0 with a null message.
                        tm = MessageSerializer.deserialize(rr.getData().get("response"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    listener.onResult(0, tm);
                }
            } else {
                PaymentHelper.runIfPresent(module.getCancelListener());
                if (listener != null) {
                    listener.onResult(rr.getError(), null);
                } else {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, LocalizedMessages.get("Module.dynamic.request.error." + rr.getError(), module.getLocale()),
                            10, DC.cases(8, module.getLocale()),
                            UserCase.Ok);
                    module.getContext().showDialog(ds);
                }
            }
        }
    }
}
