/*
 * Script step that holds one sound file name, set once through the Jackson creator, and hands it
 * to the environment before continuing the chain.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Plays a sound file through the environment, then goes on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlaySound implements ActionElement {

    public static final long serialVersionUID = 0L;

    /**
     * Passed to play as given, without any check.
     */
    private final String file;

    @JsonCreator
    public PlaySound(@JsonProperty("file") String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // The next step starts only after play returns; if play throws, the chain ends before
        // context.execute() runs.
        context.getEnvironment().play(file);
        context.execute();
    }

    @Override
    public String toString() {
        return "PlaySound{file=" + file + '}';
    }
}
