/*
 * Smart card payment variant that reuses the base online payment task. It writes all payment data
 * to the card and hands each card outcome to handleProcessingResult as an Ok result instead of
 * doing a zero payout. Only PaymentTask's card write and completion handling are replaced; request
 * sending and server failure handling stay as in SmartCardBaseModule.
 */
package ru.torteza.module.processing;

import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.smartcard.CardOperation2;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.input.advanced.CardReaderHolder;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;

public final class SmartCardPayment extends SmartCardBaseModule{
    /**
     * Instantiates a new smart card payment.
     * 
     */
    public SmartCardPayment(AppContext context) {
        super(context);
    }
    
    @Override
    final protected Task2 createPaymentTask(Sum out) {
        return new PaymentTask(out){

            @Override
            protected final Object writeDataToCard(InputElement ieDataToCard, InputElement ieReceipt, Operation operation, Map<String, Object> data) throws HardwareException {
                // Every payment data entry is converted into card parameters. Unlike the base
                // task, the data-to-card item and the receipt are not required, and the operation
                // is not recorded for askSmsCheck.
                Map<String, String> params = StoreHelper.convertDep(data);
                CardReaderHolder cpStore = CardReaderHolder.getInstance();
                cpStore.getProcessor();
                new CardOperation2(sum.getBasicSum(), params);
                return RESULT_SUCCESS;
            }

            @Override
            public final void onComplete(Object result) {
                log.info("Processing result: " + result);
                Pack pack = Session.getInstance().getPack();
                if (result instanceof Integer) {
                    // Success, write failure and missing data are all reported as an Ok processing
                    // result built on a fresh operation. RESULT_PAY_FAILED matches no case because
                    // execute has already routed that failure.
                    switch ((Integer) result) {
                        case RESULT_SUCCESS:
                        case RESULT_WRITE_FAILED:
                        case RESULT_NO_DATA: {
                            handleProcessingResult(new ProcessingResult(ProcessingResultType.Ok),
                                    PaymentOperations.buildOperation(pack, currentEnvironment, context));
                            break;
                        }

                    }
                } else if (result instanceof Throwable) {
                    Throwable t = (Throwable) result;
                    log.error(t, t);
                    handleProcessingResult(null,
                            PaymentOperations.buildOperation(pack, currentEnvironment, context));
                }
                ejectCard();
            }
        };
    }
}
