package pro.obvarel.daemon.web.app;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.obvarel.daemon.web.app.session.SessionLocks;

/**
 * One client session: its id, the values the handlers keep in it, its leases, and the hooks run
 * when it ends.
 */
public class SessionContext {

    public interface Hook {
        void execute();
    }

    private final UUID id = UUID.randomUUID();
    private final SessionType type;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final List<Hook> hooks = new CopyOnWriteArrayList<>();
    private final SessionLocks locks = new SessionLocks();

    public SessionContext(SessionType type) {
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public SessionType getType() {
        return type;
    }

    /**
     * @return the value under the key, or null when there is none or it is of another class
     */
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Keeps the value under the key; null removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public SessionLocks getLocks() {
        return locks;
    }

    public void addHook(Hook hook) {
        hooks.add(hook);
    }

    /**
     * Runs the hooks once, in the order they were added.
     */
    void executeHooks() {
        for (Hook hook : hooks) hook.execute();
        hooks.clear();
    }

    @Override
    public String toString() {
        return "SessionContext{id=" + id + ", type=" + type + '}';
    }
}
