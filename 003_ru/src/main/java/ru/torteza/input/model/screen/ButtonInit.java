/*
 * Describes one button: its name, an optional title id, whether it is the current button, and an
 * enabled flag that can change. Every constructor chains into the three-argument one, which starts
 * the button enabled. For example, new ButtonInit("next") gives titleId null, current false and
 * enable true.
 */
package ru.torteza.input.model.screen;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Класс содержащий описание кнопки.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ButtonInit implements Serializable {

    public static final long serialVersionUID = 0L;

    private final String name;
    private final String titleId;
    private final boolean current;
    private boolean enable;

    public ButtonInit(String name) {
        this(name, false);
    }

    public ButtonInit(String name, boolean current) {
        this(name, null, current);
    }

    public ButtonInit(String name, String titleId) {
        this(name, titleId, false);
    }

    public ButtonInit(String name, String titleId, boolean current) {
        this.name = name;
        this.titleId = titleId;
        this.current = current;
        // Every button starts enabled; only setEnable can turn it off.
        this.enable = true;
    }

    public String getName() {
        return name;
    }

    public String getTitleId() {
        return titleId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "ButtonInit{" +
                "name=" + name +
                ", titleId=" + titleId +
                ", current=" + current +
                ", enable=" + enable +
                '}';
    }

}
