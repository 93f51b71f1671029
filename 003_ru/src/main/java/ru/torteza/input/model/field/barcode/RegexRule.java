/*
 * One extraction rule for RegexParser. It holds a key and title for the produced element, the
 * pattern to search for, flags passed on to the element, an optional pair of radixes for number
 * conversion, and a bind switch that makes a missing match an error. RegexParser never reads
 * titleId or modificator.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.VoidModificator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegexRule implements Serializable {
    static final long serialVersionUID = 0L;
    private String key;
    private String title;
    private String titleId;
    private String regex;
    private int flags;
    private Modificator modificator;
    /**
     * When true, RegexParser throws if the pattern finds nothing; when false, the rule is simply
     * skipped.
     */
    private boolean bind;

    /**
     * Source and target radix; the conversion runs only when both are set.
     */
    private Integer convertFrom;
    private Integer convertTo;

    /**
     * Sets a VoidModificator and leaves bind false and both radixes null, so no conversion
     * happens.
     */
    public RegexRule(String key, String title, String titleId, String regex, int flags) {
        this.key = key;
        this.title = title;
        this.titleId = titleId;
        this.regex = regex;
        this.flags = flags;
        this.modificator = new VoidModificator();
    }

    /**
     * Leaves every field at its default, so modificator stays null, unlike in the other
     * constructor.
     */
    public RegexRule() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRegex() {
        return this.regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getTitle() {
        return this.title;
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

    public int getFlags() {
        return flags;

    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Modificator getModificator() {
        return this.modificator;
    }

    public void setModificator(Modificator modificator) {
        this.modificator = modificator;
    }

    public boolean isBind() {
        return this.bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public Integer getConvertFrom() {
        return convertFrom;
    }

    public void setConvertFrom(Integer convertFrom) {
        this.convertFrom = convertFrom;
    }

    public Integer getConvertTo() {
        return convertTo;
    }

    public void setConvertTo(Integer convertTo) {
        this.convertTo = convertTo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RegexRule{");
        sb.append("key=").append(this.key);
        sb.append(", title=").append(this.title);
        sb.append(", regex=").append(this.regex);
        sb.append(", flags=").append(this.flags);
        sb.append(", modificator=").append(this.modificator);
        sb.append(", bind=").append(this.bind);
        sb.append('}');
        return sb.toString();
    }
}
