/*
 * Base description of a screen to display: id and title texts, style, the fields to fill, buttons,
 * navigation, an extra keyboard button, a barcode scanner and event rules, all held as mutable
 * bean properties. Jackson reads and writes the concrete class polymorphically. The "@cls"
 * property carries a short name such as "sd-sum", which the JsonSubTypes list maps to a subclass;
 * "sd-base" maps back to this class. Null properties are omitted on output. Icon, buttons and
 * sound are ignored by Jackson in both directions, so they are set only through setters and
 * carried only by Java serialization.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

/**
 * Описание экрана для отображения
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
@JsonSubTypes({
        // Each name is the value written to and read from "@cls"; renaming an entry means JSON
        // that carries the old name no longer maps to that class.
        @JsonSubTypes.Type(value = CommunalCounterScreenDescription.class, name = "sd-communal-counter"),
        @JsonSubTypes.Type(value = CommunalScreenDescription.class, name = "sd-communal"),
        @JsonSubTypes.Type(value = ConfirmScreenDescription.class, name = "sd-confirm"),
        @JsonSubTypes.Type(value = InfoScreenDescription.class, name = "sd-info"),
        @JsonSubTypes.Type(value = PriceScreenDescription.class, name = "sd-price"),
        @JsonSubTypes.Type(value = SumScreenDescription.class, name = "sd-sum"),
        @JsonSubTypes.Type(value = UniScreenDescription.class, name = "sd-uni"),
        @JsonSubTypes.Type(value = ScreenDescription.class, name = "sd-base")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc(value = "Описание экрана")
public class ScreenDescription implements Serializable {

    public static final long serialVersionUID = 0L;

    @FieldDoc(value = "Уникальный идентификатор")
    private String id;

    @FieldDoc(value = "Тип экрана")
    private String type;

    @FieldDoc(value = "Вариант отображения")
    private String decor;

    @FieldDoc(value = "Заголовок")
    private String title;

    @FieldDoc(value = "id заголовка")
    private String titleId;

    @FieldDoc(value = "Подзаголовок")
    private String subtitle;

    @FieldDoc(value = "Атрибут заголовка")
    private String titleAttr;

    // Ignored by Jackson: it is never written to JSON and is not read from it, so only setIcon
    // sets it.
    @FieldDoc(value = "Иконка")
    @JsonIgnore
    private String icon;

    @FieldDoc(value = "Стиль")
    private String styleClass;

    @FieldDoc(value = "Набор полей для заполнения", required = "id")
    private FieldSequence sequence;

    // Ignored by Jackson, unlike navigations below, which holds the same ButtonInit map type and
    // does reach the JSON.
    @FieldDoc(value = "Набор кнопок действия (переходы)", required = "id")
    @JsonIgnore
    private Map<String, ButtonInit> buttons;

    @FieldDoc(value = "Навигация (переходы)", required = "id")
    private Map<String, ButtonInit> navigations;

    @FieldDoc(value = "Дополнительная кнопка для клавиатуры")
    private ExtraButton extraButton;

    // Ignored by Jackson like icon and buttons; it is set only through setSound.
    @JsonIgnore
    @FieldDoc(value = "звук, который будет воспроизводиться при показе экрана")
    private String sound;

    @FieldDoc(value = "Сканер штрих-кодов")
    private BarcodeScanner barcodeScanner;

    @FieldDoc(value = "События")
    private List<EventRule> eventRules;

    // No-argument constructor that Jackson uses before applying setters; type stays null unless
    // the JSON or a setter supplies it.
    public ScreenDescription() {
    }

    // Lets subclasses preset the screen type; UniScreenDescription passes "letter" here.
    public ScreenDescription(String type) {
        this.type = type;
    }

    public String getDecor() {
        return decor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDecor(String decor) {
        this.decor = decor;
    }

    public FieldSequence getSequence() {
        return sequence;
    }

    public void setSequence(FieldSequence sequence) {
        this.sequence = sequence;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleAttr() {
        return titleAttr;
    }

    public void setTitleAttr(String titleAttr) {
        this.titleAttr = titleAttr;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Returns the stored map itself, so a caller that modifies it changes this description.
    public Map<String, ButtonInit> getButtons() {
        return buttons;
    }

    public void setButtons(Map<String, ButtonInit> buttons) {
        this.buttons = buttons;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ExtraButton getExtraButton() {
        return extraButton;
    }

    public void setExtraButton(ExtraButton extraButton) {
        this.extraButton = extraButton;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public BarcodeScanner getBarcodeScanner() {
        return barcodeScanner;
    }

    public void setBarcodeScanner(BarcodeScanner barcodeScanner) {
        this.barcodeScanner = barcodeScanner;
    }

    public Map<String, ButtonInit> getNavigations() {
        return navigations;
    }

    public void setNavigations(Map<String, ButtonInit> navigations) {
        this.navigations = navigations;
    }

    public List<EventRule> getEventRules() {
        return eventRules;
    }

    public void setEventRules(List<EventRule> eventRules) {
        this.eventRules = eventRules;
    }

    @Override
    public String toString() {
        // Prints most properties, including icon, buttons and sound, which Jackson ignores;
        // titleAttr and eventRules are not included.
        return "ScreenDescription{" + "id=" + id + ", type=" + type + ", decor=" + decor + ", title=" + title
                + ", titleId=" + titleId + ", subtitle=" + subtitle + ", icon=" + icon + ", styleClass=" + styleClass
                + ", sequence=" + sequence + ", buttons=" + buttons + ", navigations=" + navigations + ", extraButton="
                + extraButton + ", sound=" + sound + ", barcodeScanner=" + barcodeScanner + '}';
    }

}
