/*
 * Holds a non-null list of actions and finds one of them by its type string.
 */
package ru.torteza.input.model.advanced.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc("Список действий")
public class ActionMap implements Serializable {
    public static final long serialVersionUID = 0L;

    @FieldDoc("Список действий")
    private List<Action> actions;

    @JsonCreator
    public ActionMap(@JsonProperty("actions") List<Action> actions) {
        if (actions == null) {
            throw new NullPointerException();
        }
        this.actions = actions;
    }

    public ActionMap(Action action) {
        if (action == null) {
            throw new NullPointerException();
        }
        // Wraps a single action in a new mutable list.
        actions = new LinkedList<Action>();
        actions.add(action);
    }

    /**
     * Scans the list in order and returns the first action whose type equals the argument, or null
     * when none matches. With duplicate types, the later entries are never returned.
     */
    public Action getActionByType(String type) {
        for (Action act : actions) {
             if (act.getType().equals(type)) {
                 return act;
             }
        }
        return null;
    }

    public List<Action> getActions() {
        return actions;
    }

    @Override
    public String toString() {
        return "ActionMap{" +
                "actions=" + actions +
                '}';
    }
}
