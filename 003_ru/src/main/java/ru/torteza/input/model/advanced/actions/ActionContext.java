/*
 * Runs a list of actions inside a chain of nested contexts, each with its own variable map. The
 * root holds the environment, cancel listener and service id, and child contexts reach these by
 * walking up the parent chain. Lookups and removals try the local map before the parents, while
 * getData flattens the chain so that inner values win. Each execute call runs one action. When a
 * child's list is used up, its data is copied into the parent unless the child is transparent, and
 * the parent resumes with its next action.
 */
package ru.torteza.input.model.advanced.actions;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.advanced.Environment;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionContext implements Serializable {
    public static final long serialVersionUID = 0L;

    /**
     * Reserved variable keys. The leading '#' makes ActionParams treat them as variable names
     * rather than literals.
     */
    public static final String SUM = "#sum";
    public static final String SUM_MIN = "#sum-min";
    public static final String SUM_MAX = "#sum-max";
    public static final String SUM_DEPOSIT_MAX = "#sum-deposit-max";
    public static final String SUM_MIN_WITH_NOTE_LIMIT = "#sum-min-limit";
    public static final String SUM_DONATE = "#sum-donate";
    public static final String FROM = "#from";
    public static final String FEE_SUM = "#fee-sum";
    private Environment environment;
    private ActionContext parent;

    private Map<String, Object> data;
    private List<ActionElement> actions;
    private int index;
    private String name;
    /**
     * When set, a finishing child discards its data instead of copying it into the parent.
     */
    private boolean transparent;
    private boolean alwaysShowScreen;
    /**
     * Transient, so a deserialized root has no listener and cancelScript then does nothing.
     */
    private transient Runnable cancelListener;
    private short idService;

    public ActionContext() {
    }

    public ActionContext(Environment environment, Runnable cancelListener,
        List<ActionElement> actions, Map<String, Object> data,
        short idService,
        boolean alwaysShowScreen) {
        if (environment == null) {
            throw new NullPointerException("Environment not set");
        }
        if (actions == null) {
            throw new NullPointerException("ActionElement list not set");
        }
        if (data == null) {
            throw new NullPointerException("Data not set");
        }
        this.name = "global";
        this.environment = environment;
        this.cancelListener = cancelListener;
        this.actions = actions;
        this.data = data;
        this.idService = idService;
        this.alwaysShowScreen = alwaysShowScreen;
    }

    public ActionContext(Environment environment, Runnable cancelListener,
        List<ActionElement> actions, Map<String, Object> data, short idService) {
        this(environment, cancelListener, actions, data, idService, false);
    }

    public ActionContext(String name, ActionContext parent, List<ActionElement> actions) {
        if (parent == null) {
            throw new NullPointerException("Parent actionContext not set");
        }
        if (actions == null) {
            throw new NullPointerException("ActionElement list not set");
        }
        this.name = name;
        this.parent = parent;
        this.actions = actions;
        // A child starts with an empty map of its own and no environment or service id; those come
        // from the root through the getters.
        this.data = new HashMap<String, Object>();
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public String getName() {
        return name;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public void putAll(Map<String, Object> data) {
        this.data.putAll(data);
    }

    /**
     * The root returns a copy of its map and each child puts its own entries on top. For a key set
     * at two levels the innermost value wins, and the caller gets a fresh map it may modify.
     */
    public Map<String, Object> getData() {
        if (parent != null) {
            Map<String, Object> result = parent.getData();
            result.putAll(data);
            return result;
        } else {
            return new HashMap<String, Object>(data);
        }
    }

    /**
     * A key mapped to null locally counts as absent, so the search falls through to the parent.
     */
    public Object get(String key) {
        Object object = data.get(key);
        if (object != null) {
            return object;
        } else if (parent != null) {
            return parent.get(key);
        } else {
            return null;
        }
    }

    /**
     * Removes the key only from the nearest context that holds a non-null value for it; outer
     * copies of the same key stay.
     */
    public Object remove(String key) {
        Object object = data.remove(key);
        if (object != null) {
            return object;
        } else if (parent != null) {
            return parent.remove(key);
        } else {
            return null;
        }
    }

    public void execute() {
        if (index < actions.size()) {
            try {
                // The index advances before the action runs, so an action that calls execute again
                // reaches the next element rather than repeating itself.
                actions.get(index++).execute(this);
            } catch (ExecuteException ex) {
                // Errors are shown through the root environment, and then the whole script is
                // cancelled, not just this child.
                getEnvironment().showError(ex);
                cancelScript();
            }
        } else if (parent != null) {
            if (!transparent) {
                parent.data.putAll(data);
            }
            data.clear();
            // Control returns to the parent, which continues with its own next action.
            parent.execute();
        } else if (alwaysShowScreen) {
            // A root with no actions left shows a screen with a null name only when
            // alwaysShowScreen is set; otherwise nothing happens.
            environment.showScreen(null, data);
        }
    }

    /**
     * Pushes data up through every ancestor the way a finished child does, without running any
     * further actions.
     */
    public void merge() {
        if (parent != null) {
            if (!transparent) {
                parent.data.putAll(data);
            }
            data.clear();
            parent.merge();
        }
    }

    public Environment getEnvironment() {
        if (parent != null) {
            return parent.getEnvironment();
        }
        return environment;
    }

    public short getIdService() {
        if (parent != null) {
            return parent.getIdService();
        }
        return idService;
    }

    /**
     * Data is merged level by level up to the root, which then shows nextScreen with its
     * accumulated map.
     */
    public void finishScript(String nextScreen) {
        if (parent != null) {
            if (!transparent) {
                parent.data.putAll(data);
            }
            data.clear();
            parent.finishScript(nextScreen);
        } else {
            environment.showScreen(nextScreen, data);
        }
    }

    /**
     * Only the root's listener is called, and child data is not merged on cancel.
     */
    public void cancelScript() {
        if (parent != null) {
            parent.cancelScript();
        } else {
            if (cancelListener != null) {
                cancelListener.run();
            }
        }
    }
}
