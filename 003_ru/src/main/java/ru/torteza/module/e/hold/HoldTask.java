/*
 * Sends the hold request through the application's client interface as a task, retrying after a
 * ConnectorException up to five attempts with a one-second pause between them. execute returns
 * either the HoldResponse with its session id attached or, after the last failed attempt, the
 * exception itself. onComplete passes a success result to onHoldResponse, an unsuccessful result
 * from a response to onHoldResult, and anything else to onHoldResult with null. A fresh
 * SessionIdGenerator is created on each execute, so retries within its time to live reuse the same
 * session id.
 */
package ru.torteza.module.e.hold;

import i18n.LocalizedMessages;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.hold.HoldResult;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.system.util.ThreadUtil;

/**
 * Hold transaction task.
 */
public final class HoldTask implements Task2 {
    private static final int MAX_ATTEMPTS = 5;

    private final Logger log;

    private final PaymentSource paymentSource;
    private final Sum sum;
    private final short serviceId;
    private final String pma;
    private final String token;
    private final Map<String, InputElement> attributes;
    private final AppContext context;
    private final Locale locale;
    private final HoldListener listener;

    public HoldTask(PaymentSource paymentSource,
                    Sum sum,
                    short serviceId,
                    String pma,
                    String token,
                    Map<String, InputElement> attributes,
                    Locale locale,
                    AppContext context,
                    HoldListener listener) {
        this.paymentSource = paymentSource;
        this.sum = sum;
        this.serviceId = serviceId;
        this.pma = pma;
        this.token = token;
        this.attributes = attributes;
        this.locale = locale;
        this.context = context;
        this.listener = listener;
        this.log = Logger.getLogger("pay");
    }

    @Override
    public final String getTitle() {
        return LocalizedMessages.get("Request.hold.wait", locale);
    }

    @Override
    public final Object execute() {
        // One generator per execution, so every retry inside the generator's time to live sends
        // the same session id.
        SessionIdGenerator generator = new SessionIdGenerator();

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                log.info("Process hold request. Attempt " + (i + 1));
                String sessionId = generator.nextSessionId();
                HoldResponse response = context.getClientInterface().hold(sessionId, paymentSource, sum, serviceId, pma, token, attributes);
                // The session id is attached to the response so HoldPaymentModule can record it in
                // the pack's hold session.
                response.setSession(sessionId);
                log.info("Request succeeded");
                return response;
            } catch (ConnectorException e) {
                // This exception thrown by server if error occurred
                if (i == MAX_ATTEMPTS - 1) {
                    // The last exception is returned instead of thrown, so onComplete treats it as
                    // a failed request and reports null.
                    return e;
                }
                ThreadUtil.sleep(1000L);
            }
        }

        return null;
    }

    @Override
    public final void onComplete(Object result) {
        log.info("Result: " + result);

        if (result instanceof HoldResponse) {
            HoldResponse response = (HoldResponse)result;
            // A response that arrives but carries an unsuccessful result is passed on with that
            // result, letting the module pick its error message.
            if (isSuccessResult(response.getResult())) {
                // The result is success
                listener.onHoldResponse(response);
            } else {
                // The result is an error
                listener.onHoldResult(response.getResult());
            }
        } else {
            // The request failed
            listener.onHoldResult((HoldResult)null);
        }
    }

    /**
     * Results from an earlier authorization or capture count as success along with fresh ones.
     */
    private static boolean isSuccessResult(HoldResult result) {
        return result == HoldResult.AUTH_SUCCESS ||
               result == HoldResult.AUTH_BEFORE  ||
               result == HoldResult.CAPTURE_SUCCESS ||
               result == HoldResult.CAPTURED_BEFORE;
    }
}
