/*
 * Immutable description of an on-screen keyboard: its type, layout names, starting letter case,
 * whether the case may be toggled, and one optional extra character. The shorter constructors fill
 * in lower case, case change allowed and no layouts. The no-arg constructor also chooses the
 * Digital type and no extra character.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Keyboard implements Serializable {

    public static final long serialVersionUID = 0L;
    private final KeyboardType type;
    /**
     * Null unless the full constructor is used. The caller's list is stored directly, so later
     * changes the caller makes to it show through this object.
     */
    private final List<String> layoutNames;
    private final KeyboardCase defaultCase;
    private final boolean allowChangeCase;
    /**
     * Character rather than char, so that null can mean there is no extra key.
     */
    private final Character extraCharacter;

    public Keyboard() {
        this(KeyboardType.Digital, null, KeyboardCase.Lower, true, null);
    }

    public Keyboard(KeyboardType type, Character extraCharacter) {
        this(type, null, KeyboardCase.Lower, true, extraCharacter);
    }

    public Keyboard(KeyboardType type) {
        this(type, null, KeyboardCase.Lower, true, null);
    }

    public Keyboard(KeyboardType type, List<String> layoutNames, KeyboardCase defaultCase, boolean allowChangeCase, Character extraCharacter) {
        this.type = type;
        this.layoutNames = layoutNames;
        this.defaultCase = defaultCase;
        this.allowChangeCase = allowChangeCase;
        this.extraCharacter = extraCharacter;
    }

    public KeyboardType getType() {
        return type;
    }

    public boolean isAllowChangeCase() {
        return allowChangeCase;
    }

    public Character getExtraCharacter() {
        return extraCharacter;
    }

    public KeyboardCase getDefaultCase() {
        return defaultCase;
    }

    public List<String> getLayoutNames() {
        return layoutNames;
    }

    @Override
    public String toString() {
        // The layout names print under the label "sets".
        return "Keyboard{" +
                "type=" + type +
                ", sets=" + layoutNames +
                ", defaultCase=" + defaultCase +
                ", allowChangeCase=" + allowChangeCase +
                ", extraCharacter=" + extraCharacter +
                '}';
    }
}
