/*
 * Turns reported problems into SoftwareFault events queued on the client interface, and logs each
 * one to the start logger. onError also shows an error dialog, sends its event only when the user
 * closes the dialog, and then returns to the main menu. onProblemOnce filters out repeats, and
 * onRequestRestart reports once and then asks for a reboot.
 */
package ru.torteza.app.problem;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public final class ProblemHandler
        extends ProblemNotifier {
    private final Logger log;
    private final Set<Integer> reportedProblems;
    private final AppContext context;

    public ProblemHandler(AppContext context) {
        this.context = context;
        this.reportedProblems = new HashSet<Integer>();
        this.log = Logger.getLogger("start");
    }

    @Override
    public final void onError(final Exception ex) {
        log.error("Error was detected, " + ex.getClass().getSimpleName(), ex);

        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, ex.getMessage(), 10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new DialogListener() {
            @Override
            public final void dialogClosed(UserCase userCase) {
                // Runs in the close callback, so the event with the exception's class and message
                // is queued only after the dialog is dismissed.
                context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, ex.getClass().getSimpleName() + ": " + ex.getMessage()));
                context.returnToMainMenu();
            }
        });
        context.showDialog(dialog);
    }

    @Override
    public final void onProblem(String problem) {
        log.info("Problem detected: " + problem);
        context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, problem));
    }

    @Override
    public final void onProblemOnce(String problem) {
        // Repeats are recognised by hashCode in a per-instance set that is never cleared, so two
        // texts with equal hash codes count as one problem; null is ignored.
        if (problem != null && !this.reportedProblems.contains(problem.hashCode())) {
            log.info("Problem detected: " + problem);
            context.getClientInterface().enqueueEvent(new Event(EventType.SoftwareFault, problem));
            this.reportedProblems.add(problem.hashCode());
        }
    }

    @Override
    public final void onRequestRestart(String cause) {
        log.error("Software fault, needs restart. Cause: " + cause);
        // Goes through onProblemOnce, so the same cause is reported only once even if restarts are
        // requested repeatedly.
        onProblemOnce("Reboot requested: " + cause);
        SafeReboot.getInstance().restart("_flag_sffault");
    }
}
