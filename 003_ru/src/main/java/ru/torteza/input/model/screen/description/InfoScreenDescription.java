/*
 * Screen description of type info by default, or any type through the second constructor, carrying
 * key, image and info strings; each stays null until set and is then left out of JSON output.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InfoScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String key;
    private String image;
    private String info;

    public InfoScreenDescription() {
        super("info");
    }

    public InfoScreenDescription(String type) {
        super(type);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Lists the three own fields, then the base description's text after a space.
        return "InfoScreenDescription{" + "key=" + key + ", image=" + image + ", info=" + info + "} " + super.toString();
    }
}
