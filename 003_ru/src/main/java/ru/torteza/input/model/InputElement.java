/*
 * Serializable key and value input element with display titles, an original value kept apart from
 * the current one, a bit set of flags and a list of alternatives. Longer constructors delegate to
 * shorter ones and then overwrite one field, while the short forms copy value into originalValue
 * and valueTitle. Flags are managed with addFlag, hasFlag and removeFlag, and toString masks the
 * value when bit 11 (2048) is set. equals and hashCode cover the same fields.
 */
package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.keeper.annotation.documentation.TypeDoc;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@TypeDoc("Элемент ввода")
public class InputElement extends InputElementConsts implements Serializable {

    /**
     * Single-bit masks for use with addFlag, hasFlag and removeFlag.
     */
    public static final int FLAG_RECEIVED_FROM_SERVER = (1 << 28);

    // 0100 0000  0000 0000 00000000 00000000 - зашифрованный аттрибут
    public static final int FLAG_ATTRIBUTE_ENCRYPTED = (1 << 30);

    private static final long serialVersionUID = 1L;
    private String key;
    private String keyTitle;
    private String keyTitleId;
    private String originalValue;
    private String value;
    private String valueTitle;
    private String valueTitleId;
    private int flags;
    /**
     * Starts as an empty LinkedList, so a new element has null alternatives only if
     * setAlternatives is given null.
     */
    private List<String> alternatives = new LinkedList<String>();

    public InputElement() {
    }

    /**
     * A null source leaves every field at its default, including the empty alternatives list;
     * otherwise the alternatives list is shared with the source, not copied, so adding to one
     * shows in the other.
     */
    public InputElement(InputElement oth) {
        if (oth != null) {
            this.key = oth.key;
            this.keyTitle = oth.keyTitle;
            this.keyTitleId = oth.keyTitleId;
            this.originalValue = oth.originalValue;
            this.value = oth.value;
            this.valueTitle = oth.valueTitle;
            this.valueTitleId = oth.valueTitleId;
            this.flags = oth.flags;
            this.alternatives = oth.alternatives;
        }
    }

    /**
     * Uses the key also as its title.
     */
    public InputElement(String key, String value) {
        this(key, key, value);
    }

    public InputElement(String key, String keyTitle, String value) {
        this(key, keyTitle, value, 0);
    }

    /**
     * The value also seeds originalValue and valueTitle, so a fresh element shows no edit and no
     * separate title.
     */
    public InputElement(String key, String keyTitle, String value, int flags) {
        this.key = key;
        this.keyTitle = keyTitle;
        this.value = value;
        this.originalValue = value;
        this.valueTitle = value;
        this.flags = flags;
    }

    public InputElement(String key, String keyTitle, String value, String valueTitle, int flags) {
        this(key, keyTitle, value, flags);
        this.valueTitle = valueTitle;
    }

    public InputElement(String key, String keyTitle, String keyTitleId, String value, String valueTitle, int flags) {
        this(key, keyTitle, value, valueTitle, flags);
        this.keyTitleId = keyTitleId;
    }

    /**
     * Runs the shorter chain first, which sets originalValue to value, and only then replaces it
     * with the given original.
     */
    public InputElement(String key, String keyTitle, String keyTitleId, String originalValue, String value, String valueTitle, int flags) {
        this(key, keyTitle, keyTitleId, value, valueTitle, flags);
        this.originalValue = originalValue;
    }

    public InputElement(String key, String keyTitle, String keyTitleId, String originalValue, String value, String valueTitle, String titleId, int flags) {
        this(key, keyTitle, keyTitleId, originalValue, value, valueTitle, flags);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public boolean hasFlag(int flag) {
        // True when the AND of both is positive: with flags 0b1010, hasFlag(0b0010) gives 2 and
        // true, hasFlag(0b0101) gives 0 and false; a multi-bit mask below bit 31 passes if any one
        // of its bits is set.
        if ((flags & flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void removeFlag(Integer flag) {
        // Clears the given bits; a null argument throws NullPointerException on unboxing.
        flags &= ~flag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public void setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
    }

    public String getKeyTitleId() {
        return keyTitleId;
    }

    public void setKeyTitleId(String keyTitleId) {
        this.keyTitleId = keyTitleId;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public void setValueTitle(String valueTitle) {
        this.valueTitle = valueTitle;
    }

    public List<String> getAlternatives() {
        return alternatives;
    }

    public void setAlternatives(List<String> alternatives) {
        this.alternatives = alternatives;
    }

    public String getValueTitleId() {
        return valueTitleId;
    }

    public void setValueTitleId(String valueTitleId) {
        this.valueTitleId = valueTitleId;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InputElement other = (InputElement) obj;
        // Two null strings count as equal, while a null on only one side makes the elements
        // differ.
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        if ((this.keyTitle == null) ? (other.keyTitle != null) : !this.keyTitle.equals(other.keyTitle)) {
            return false;
        }
        if ((this.keyTitleId == null) ? (other.keyTitleId != null) : !this.keyTitleId.equals(other.keyTitleId)) {
            return false;
        }
        if ((this.originalValue == null) ? (other.originalValue != null) : !this.originalValue.equals(other.originalValue)) {
            return false;
        }
        if ((this.value == null) ? (other.value != null) : !this.value.equals(other.value)) {
            return false;
        }
        if ((this.valueTitle == null) ? (other.valueTitle != null) : !this.valueTitle.equals(other.valueTitle)) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        // The lists match when they are the same reference or equal by List.equals, which compares
        // the elements in order.
        if (this.alternatives != other.alternatives && (this.alternatives == null || !this.alternatives.equals(other.alternatives))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Mixes the same fields as equals with multiplier 61, nulls contributing 0, so equal
        // elements get equal hashes.
        hash = 61 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 61 * hash + (this.keyTitle != null ? this.keyTitle.hashCode() : 0);
        hash = 61 * hash + (this.keyTitleId != null ? this.keyTitleId.hashCode() : 0);
        hash = 61 * hash + (this.originalValue != null ? this.originalValue.hashCode() : 0);
        hash = 61 * hash + (this.value != null ? this.value.hashCode() : 0);
        hash = 61 * hash + (this.valueTitle != null ? this.valueTitle.hashCode() : 0);
        hash = 61 * hash + this.flags;
        hash = 61 * hash + (this.alternatives != null ? this.alternatives.hashCode() : 0);
        return hash;
    }

    public String getMaskedValue() {
        if (value == null) {
            return null;
        }
        // (?s) lets the dot match line terminators too, so every character becomes one asterisk
        // and a four-character value that includes a newline becomes "****".
        return value.replaceAll("(?s).", "*");
    }

    @Override
    public String toString() {
        // Bit 11 (2048) selects the masked form, which also leaves out the original value and the
        // value title.
        if (hasFlag(2048)) {
            return "InputElement{" + "k=" + key + ", v=" + getMaskedValue() + ", f=" + Integer.toBinaryString(flags) + '}';
        } else {
            String log = ", v=" + value;
            // ov is printed first and only when it differs from value, vt last and only when it
            // differs; for example key a, value 1, original 2, title 1 and flags 0 give
            // InputElement{k=a, ov=2, v=1, f=0}.
            if (originalValue != null) {
                if (!originalValue.equals(value)) {
                    log = ", ov=" + originalValue + log;
                }
            }
            if (valueTitle != null) {
                if (!valueTitle.equals(value)) {
                    log = log + ", vt=" + valueTitle;
                }
            }
            return "InputElement{" + "k=" + key + log + ", f=" + Integer.toBinaryString(flags) + '}';
        }

    }
}
