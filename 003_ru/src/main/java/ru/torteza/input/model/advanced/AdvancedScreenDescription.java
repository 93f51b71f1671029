/*
 * Immutable, serializable holder that pairs one screen description with two action maps, built by
 * Jackson through the annotated constructor, with null fields left out of JSON output. Scenario
 * keys its screen table by the description's id, so an instance needs a non-null description
 * before it can be added there.
 */
package ru.torteza.input.model.advanced;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc("Дополнительное описание экранов")
public class AdvancedScreenDescription implements Serializable {
    public static final long serialVersionUID = 0L;

    @FieldDoc("Описание экрана")
    private final ScreenDescription description;

    @FieldDoc("Последовательность действий")
    private final ActionMap actionMap;
    /**
     * Filled from the navigationMap JSON property; like the other two fields it may be null, since
     * the constructor checks nothing.
     */
    private final ActionMap navigationMap;

    @JsonCreator
    public AdvancedScreenDescription(@JsonProperty("description") ScreenDescription description,
        @JsonProperty("actionMap") ActionMap actionMap, @JsonProperty("navigationMap") ActionMap navigationMap) {
        this.description = description;
        this.actionMap = actionMap;
        this.navigationMap = navigationMap;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public ScreenDescription getDescription() {
        return description;
    }

    public ActionMap getNavigationMap() {
        return navigationMap;
    }

    @Override
    public String toString() {
        // Prints only the description; neither action map appears in the text.
        return "AdvancedScreenDescription{"
            + "description=" + description
            + '}';
    }
}
