/*
 * Before normal payment processing, stores a value into a named sequence in SequenceRegistry,
 * taking the sequence name and the new value from the first payment's data fields. Any failure
 * there is logged and reported through ProblemNotifier, and the parent processing still runs
 * afterwards.
 */
package ru.torteza.module.input.sequence;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.validator.sequence.storage.SequenceRegistry;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.module.input.Environment;

public final class SequenceProcessingModule extends PaymentProcessingModule
{
    /**
     * Data keys of the first payment whose InputElement values give the sequence name and the
     * number to set.
     */
    private static String sequenceNameKey = "#sequence.name";
    private static String sequenceValueKey = "#sequence.value";
    
    public SequenceProcessingModule(
            AppContext context)
    {
        super(context);
    }
    
    @Override
    protected final void runProcessing(
            Environment environment)
    {
        Payment p;
        
        try
        {
            if(Session.getInstance().getPack().isCancel())
            {
                // рабрать только в случае, если отмены нет
            }
            else if(Session.getInstance().getPack().getPaymentType() == 0)
            {
                p = Session.getInstance().getPack().getPayments().get(0);

                String sequenceName = ((InputElement) p.getData().get(sequenceNameKey)).getValue();            
                String sequenceValue = ((InputElement) p.getData().get(sequenceValueKey)).getValue();

                // The value must parse as a long; a missing key or non-numeric text throws and
                // lands in the catch below.
                SequenceRegistry.getInstance().getSequence(sequenceName).set(Long.parseLong(sequenceValue));
            }
        }
        catch(Exception ex)
        {
           log.error(ex, ex);
           ProblemNotifier.notifyProblem("Error in SequenceProcessingModule: " + ex.getMessage());
        } 

        // Runs outside the try, so processing proceeds whether or not the sequence update
        // succeeded.
        super.runProcessing(environment);      
    }
}
