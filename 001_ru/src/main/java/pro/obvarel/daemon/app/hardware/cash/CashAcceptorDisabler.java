/*
 * For every newly created session, registers a hook that disables all cash-in devices through
 * CashInRegistry when the session context executes it.
 */
package pro.obvarel.daemon.app.hardware.cash;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.app.AppRegistry;
import pro.obvarel.daemon.web.app.SessionContext;

import ru.torteza.hdw.dev.cpd.CashInRegistry;

public class CashAcceptorDisabler implements AppRegistry.SessionListener {
    private final Logger log = LoggerFactory.getLogger("pro.obvarel.daemon.app.hardware.cash.CashAcceptorDisabler");

    @Override
    public void onSessionCreated(SessionContext context) {
        log.info("Add cash-in disabler");
        // Each session gets its own hook instance, and SessionContext decides when it runs.
        context.addHook(new CashInDisableTask());
    }

    class CashInDisableTask implements SessionContext.Hook {
        @Override
        public void execute() {
            log.info("Disable cash-in");
            CashInRegistry.disableAll(false);
            log.info("Done!");
        }
    }
}
