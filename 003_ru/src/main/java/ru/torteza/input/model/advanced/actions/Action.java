/*
 * Mutable bean for a screen button. Jackson fills it through the no-argument constructor and
 * setters, and code can use the two- or three-argument constructors. NON_NULL leaves null fields
 * out of the JSON, but curent is a primitive and is always written.
 */
package ru.torteza.input.model.advanced.actions;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

/**
 * A button of a screen (next, prev, exit, ok ...): its type, title and the action elements run
 * when it is pressed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Action implements Serializable {

    public static final long serialVersionUID = 0L;

    private String type;
    private String title;
    private String titleId;
    private boolean curent;
    /**
     * Null until setSequence is called, because no constructor fills it; readers must allow for a
     * missing list.
     */
    private List<ActionElement> sequence;

    /**
     * Needed by Jackson; every field starts as null or false.
     */
    public Action() {
    }

    /**
     * Delegates with a null titleId, so only the literal title is set.
     */
    public Action(String type, String title) {
        this(type, title, null);
    }

    public Action(String type, String title, String titleId) {
        this.type = type;
        this.title = title;
        this.titleId = titleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public boolean isCurent() {
        return curent;
    }

    public void setCurent(boolean curent) {
        this.curent = curent;
    }

    public List<ActionElement> getSequence() {
        return sequence;
    }

    public void setSequence(List<ActionElement> sequence) {
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", title=" + title + ", titleId=" + titleId + ", curent=" + curent
                + ", sequence=" + sequence + '}';
    }
}
