/*
 * Reports software faults to the server as SoftwareFault events and, for exceptions, to the user
 * through an error dialog. onError holds back the server event until the dialog is closed and then
 * returns to the main menu. onProblem reports on every call, while onProblemOnce remembers each
 * reported message so that it goes out only once per instance. onRequestRestart reports through
 * onProblemOnce before asking SafeReboot to restart.
 */
package ru.torteza.app.diagnostic;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * Информирует пользователя о сообщении.
 *
 */
public class SimpleProblemNotifier extends ProblemNotifier {

    private final ApplicationContext context;

    private final Logger log;

    private final Set<Integer> problems;

    public SimpleProblemNotifier(ApplicationContext context) {
        this.context = context;

        this.problems = new HashSet<>();
        this.log = Logger.getLogger("start");
    }

    @Override
    public void onError(final Exception ex) {
        this.log.error("Error was detected, " + ex.getClass().getSimpleName(), ex);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                ex.getMessage(), 10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase sc) {
                // This runs only after the user closes the dialog, so the event is sent and then
                // the main menu is reopened, not at the moment the error occurs.
                context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
                        ex.getClass().getSimpleName() + ": " + ex.getMessage()));
                context.toMainMenu();
            }

        });

        this.context.showDialog(dialog);
    }

    @Override
    public void onProblem(String message) {
        this.log.info("Problem detected: " + message);
        this.context.getServerConnector().sendEvent(
                new Event(EventType.SoftwareFault, message));
    }

    @Override
    public void onProblemOnce(String message) {
        if (message == null) {
            return;
        }
        // Messages are keyed by hashCode, so two different texts with equal hash codes count as
        // one and the second is never sent. The set is never cleared.
        if (!this.problems.contains(message.hashCode())) {
            this.log.info("Problem detected: " + message);
            this.context.getServerConnector().sendEvent(
                    new Event(EventType.SoftwareFault, message));
            this.problems.add(message.hashCode());
        }
    }

    @Override
    public void onRequestRestart(String cause) {
        this.log.error("Software fault, needs restart. Cause: " + cause);
        // Repeated requests with the same cause are reported once, but restart is still called
        // each time.
        this.onProblemOnce("Reboot requested: " + cause);
        SafeReboot.getInstance().restart("_flag_sffault");
    }

}
