/*
 * Listens to bill validator statuses and, on a change into JammInHead or JammInStack, sends a Jamm
 * event to the server. The event text is the service name and the form's "id1" value, taken from
 * the session's current pack or last payment. The captured service and form are held in the
 * pending fields until the event is queued, then cleared, so each jam captures fresh data.
 */
package ru.torteza.application;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Отправляет на сервер события о замятиях в купюроприемнике с указанием
 * услуги и поля "id1" текущего или последнего платежа.
 */
public final class ValidatorJamReporter implements ValidatorStatusListener {

    private QueuedServerConnector client;

    private Service pendingService;

    private Map<String, String> pendingForm;

    private ValidatorStatus lastStatus;

    public ValidatorJamReporter(QueuedServerConnector server) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }

        this.client = server;
    }

    private void clearPending() {
        pendingService = null;
        pendingForm = null;
    }

    private void setPending(Service service, Map<String, String> form) {
        pendingService = service;
        pendingForm = form;
    }

    @Override
    public final void update(ValidatorStatus status) {
        if (lastStatus != null) {
            // A status is compared by identity with the previous one, so repeated reports of the
            // same status are dropped and a jam is reported once per change into it.
            if (status == lastStatus) {
                return;
            }
        }
        lastStatus = status;

        if (status == ValidatorStatus.JammInHead || status == ValidatorStatus.JammInStack) {
            // The pending data is captured only when it is incomplete.
            if (pendingService == null || pendingForm == null) {
                capturePending();
            }

            // If capture left the form null, for example because the operation's form was null, no
            // event is sent and the next jam captures again.
            if (pendingService != null && pendingForm != null) {
                // A service equal to a fresh Service() is written as "-", as is a missing "id1",
                // giving text such as "-: 12345" or "Name: -".
                client.enqueueEvent(new Event(EventType.Jamm, (pendingService.equals(new Service())
                        ? "-" : pendingService.getName()) + ": " + (!pendingForm.containsKey("id1")
                        ? "-" : pendingForm.get("id1"))));
                clearPending();
            }
        }
    }

    private void capturePending() {
        // The corrected pack is preferred, then the current pack. The form comes from the first
        // payment's data after StoreHelper.clear, otherwise from the last payment's form. The
        // service comes from the pack, then the operation, and otherwise is an empty Service.
        Pack pack = Session.getInstance().getCorrectPack();
        Operation operation = Session.getInstance().getLastPayment();
        if (pack == null) {
            pack = Session.getInstance().getPack();
        }

        List<Payment> payments = pack == null ? null : pack.getPayments();
        Map<String, String> form = new LinkedHashMap<>();

        if (payments != null && !payments.isEmpty()) {
            for (InputElement input : StoreHelper.clear(payments.get(0).getData()).values()) {
                form.put(input.getKey(), input.getValue());
            }
        } else if (operation != null) {
            // The collected map is replaced with the operation's own form, which may be null.
            form = operation.getForm();
        }

        Service service;
        if (pack != null && pack.getService() != null) {
            service = pack.getService();
        } else if (operation != null && operation.getService() != null) {
            service = operation.getService();
        } else {
            service = new Service();
        }
        setPending(service, form);
    }
}
