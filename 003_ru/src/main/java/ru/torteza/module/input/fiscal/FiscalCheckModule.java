/*
 * Before the normal payment processing runs, puts a fiscal check number into the first payment's
 * data when the session pack's payment type is 0. The number is the "fiscalkz-operation-id"
 * sequence value plus one, stored as an InputElement under "fiscalkz-check". Any failure is logged
 * and reported through ProblemNotifier, and processing then continues in the parent class.
 */
package ru.torteza.module.input.fiscal;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.sequence.SequenceManager;

public final class FiscalCheckModule extends PaymentProcessingModule {
    
    public FiscalCheckModule(final AppContext context) {
        super(context);
    }

    @Override
    protected final void runProcessing(final Environment env) {

        try {
            Session ss = Session.getInstance();
            if (ss.getPack().getPaymentType() == 0) {
                Payment p = ss.getPack().getPayments().get(0);
                SequenceManager sm = SequenceManager.getInstance();
                // The check number is the sequence value plus one, so a value of 41 gives check
                // number "42".
                int fiscalOperationId = 
                        sm.getSequence("fiscalkz-operation-id").getValue() + 1;
                InputElement e = new InputElement("fiscalkz-check", 
                        "Номер фискального чека", "" + fiscalOperationId);
                p.getData().put("fiscalkz-check", e);
            }
        } catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem(
                    "Error in FiscalProcessingModule: " + e.getMessage());
        }
        // Runs whether or not the check number was added.
        super.runProcessing(env);
    }
}
