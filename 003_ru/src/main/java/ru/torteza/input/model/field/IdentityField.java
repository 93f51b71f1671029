/*
 * Holds the display texts shared by input fields (title, message, help and error text, each as
 * literal text plus a localization id), along with a group id, a popup editing setting and
 * free-form attributes. Help is kept in two linked places: the plain help string and a map of help
 * per SoftwareType. setHelp and setHelpSoftwareTypeMap each write both places, and
 * getHelpBySoftwareType picks one text for a software type, with fallbacks. Call order matters,
 * because setHelp replaces the whole map.
 */
package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Класс описывающий общие свойства всех полей применения.
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class IdentityField extends Field {

    /**
     * Each HELP_ constant is a distinct power of two, so several can be combined into one int with
     * bitwise OR and tested with AND.
     */
    public static final int HELP_TERMINAL = 1;
    public static final int HELP_RMA = 2;
    public static final int HELP_KEEPER = 4;
    public static final int HELP_KEEPER_ANDROID = 8;
    public static final int HELP_KEEPER_IOS = 16;
    public static final int HELP_KEEPER_WEB = 32;
    public static final int HELP_MOBILE_ANDROID = 64;
    public static final int HELP_MOBILE_IOS = 128;

    /**
     * Each text below comes as a pair of literal text and localization resource id; this class
     * stores both and never derives one from the other.
     */
    @FieldDoc("Название вводимого параметра")
    protected String title;

    @FieldDoc("id ресурса локализации титла")
    protected String titleId;

    @FieldDoc("Сообщение. Что то среднее между title и help")
    protected String message;

    @FieldDoc("Id ресурса локализации сообщения")
    protected String messageId;

    @FieldDoc("Подсказка")
    protected String help;

    @FieldDoc("id Подсказки")
    protected String helpId;

    @FieldDoc("Текстовка, показываемая в случае неверного ввода")
    protected String errorMessage;

    @FieldDoc("Идентификатор, текста ошибки в случае неверного ввода")
    protected String errorMessageId;

    @FieldDoc("Разрешить редактирование данного атрибута во всплывающем окне указанного типа")
    protected String onTop;

    /**
     * Plain int, so an unset group id reads as 0.
     */
    @FieldDoc("Идентификатор группы")
    protected int groupId;

    /**
     * After either help setter is called with a non-null argument, the SoftwareType.Any entry
     * equals the help field.
     */
    @FieldDoc("Список подсказок для различных типов точек")
    protected Map<SoftwareType, String> helpBySoftwareType;

    @FieldDoc(
            key = "Название дополнительного атрибута",
            value = "Значение дополнительного атрибута"
    )
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    protected Map<String, String> attrs;

    protected IdentityField() {
    }

    /**
     * Builds a fresh map with only the Any entry instead of updating the current one, so any
     * per-type help set earlier is discarded.
     */
    public void setHelp(String help) {
        this.help = help;
        Map<SoftwareType, String> helpMap = new HashMap<SoftwareType, String>();
        helpMap.put(SoftwareType.Any, help);
        this.helpBySoftwareType = helpMap;
    }

    public String getHelp() {
        return help;
    }

    /**
     * Looks up the exact type first, then falls back to Keeper for Keeper_Android, Keeper_Ios and
     * Keeper_Web, then to Any; for example, with {Keeper: "k", Any: "a"}, Keeper_Web gives "k",
     * and with only {Any: "a"}, Keeper_Ios gives "a". A key mapped to null counts as missing, and
     * the local variable shadows the message field without changing it.
     */
    public String getHelpBySoftwareType(SoftwareType softwareType) {
        if (helpBySoftwareType == null) {
            return null;
        }
        String message = helpBySoftwareType.get(softwareType);
        if (message == null && (softwareType == SoftwareType.Keeper_Android || softwareType == SoftwareType.Keeper_Ios || softwareType == SoftwareType.Keeper_Web)) {
            message = helpBySoftwareType.get(SoftwareType.Keeper);
        }
        if (message != null) {
            return message;
        }
        return helpBySoftwareType.get(SoftwareType.Any);
    }

    public Map<SoftwareType, String> getHelpBySoftwareType() {
        return helpBySoftwareType;
    }

    /**
     * Sets help to the map's Any entry, or to null when that entry is absent; a null map leaves
     * help unchanged but clears the map.
     */
    public void setHelpSoftwareTypeMap(Map<SoftwareType, String> helpBySoftwareType) {
        if (helpBySoftwareType != null) {
            this.help = helpBySoftwareType.get(SoftwareType.Any);
        }
        this.helpBySoftwareType = helpBySoftwareType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getHelpId() {
        return helpId;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public String getErrorMessageId() {
        return errorMessageId;
    }

    public void setErrorMessageId(String errorMessageId) {
        this.errorMessageId = errorMessageId;
    }

    public String getOnTop() {
        return onTop;
    }

    public void setOnTop(String onTop) {
        this.onTop = onTop;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    /**
     * Includes flags from the superclass but leaves out helpBySoftwareType.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IdentityField{");
        sb.append("title='").append(title).append('\'');
        sb.append(", titleId='").append(titleId).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", messageId='").append(messageId).append('\'');
        sb.append(", help='").append(help).append('\'');
        sb.append(", helpId='").append(helpId).append('\'');
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append(", errorMessageId='").append(errorMessageId).append('\'');
        sb.append(", flags=").append(flags);
        sb.append(", onTop='").append(onTop).append('\'');
        sb.append(", groupId=").append(groupId);
        sb.append(", attrs=").append(attrs);
        sb.append('}');
        return sb.toString();
    }
}
