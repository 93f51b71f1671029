package pro.obvarel.daemon.web.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.webserver.handler.HandlerException;

/**
 * Keeps the point's one client session. A request of an app of another session type ends the
 * current session (running its hooks) and opens a new one, unless the current session is busy.
 */
public class AppRegistry {

    public interface SessionListener {
        void onSessionCreated(SessionContext context);
    }

    private static final Logger LOG = LoggerFactory.getLogger(AppRegistry.class);

    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private SessionContext current;

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public synchronized SessionContext getSession(SessionType type) throws HandlerException {
        if (current != null && current.getType() == type) return current;
        if (current != null) {
            if (current.getLocks().isLocked()) throw new HandlerException("Session is busy: " + current);
            LOG.info("End session {}", current);
            current.executeHooks();
        }
        current = new SessionContext(type);
        LOG.info("New session {}", current);
        for (SessionListener listener : listeners) listener.onSessionCreated(current);
        return current;
    }
}
