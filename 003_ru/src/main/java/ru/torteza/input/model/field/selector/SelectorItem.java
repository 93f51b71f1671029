/*
 * Mutable bean for one selector choice, filled by setters or by Jackson through the no-arg
 * constructor; JSON output leaves out every field that is null, while enable, being primitive, is
 * always written.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.configuration.SoftwareType;

/**
 * One choice of a selector: its title, value and image, the data it brings into the payment, and
 * custom data (a redirect or a screen sequence) keyed by name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SelectorItem implements Serializable {

    public static final long serialVersionUID = 0L;

    private String title;
    private String titleId;
    private String value;
    private String image;
    /**
     * Starts true, so items from the no-arg and two-argument constructors are enabled; only the
     * five-argument constructor or setEnable can turn one off.
     */
    private boolean enable = true;
    private Data data;
    /**
     * Values are kept as Object, so what each key holds is known only to the code that reads it;
     * the map is stored as passed, not copied.
     */
    private Map<String, Object> customData;
    /**
     * Help texts keyed by software type; both this map and helpTplBySoftwateType are stored and
     * returned as the same reference, without a copy.
     */
    private Map<SoftwareType, String> helpBySoftwareType;
    private Map<SoftwareType, String> helpTplBySoftwateType;

    public SelectorItem() {
    }

    public SelectorItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    /**
     * Sets everything but data, customData and the help maps, which stay null until their setters
     * run.
     */
    public SelectorItem(String title, String titleId, String value, String image, boolean enable) {
        this.title = title;
        this.titleId = titleId;
        this.value = value;
        this.image = image;
        this.enable = enable;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<SoftwareType, String> getHelpBySoftwareType() {
        return helpBySoftwareType;
    }

    public void setHelpBySoftwareType(Map<SoftwareType, String> helpBySoftwareType) {
        this.helpBySoftwareType = helpBySoftwareType;
    }

    public Map<SoftwareType, String> getHelpTplBySoftwateType() {
        return helpTplBySoftwateType;
    }

    public void setHelpTplBySoftwateType(Map<SoftwareType, String> helpTplBySoftwateType) {
        this.helpTplBySoftwateType = helpTplBySoftwateType;
    }

    @Override
    public String toString() {
        // Leaves out titleId, data, customData and both help maps, so logs show only the visible
        // choice.
        return "SelectorItem{title=" + title + ", value=" + value + ", image=" + image + ", enable=" + enable + '}';
    }
}
