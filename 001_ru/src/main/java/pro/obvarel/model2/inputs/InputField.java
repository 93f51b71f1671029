/*
 * Describes one form input field: a key, a title, optional help text, a keyboard config and a
 * maximum length, each stored under the JSON name given by its SerializedName. The constructor
 * runs every Preconditions check before any field is assigned. After that, the object exposes only
 * getters, so an instance keeps the values it was built with.
 */
package pro.obvarel.model2.inputs;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Поле ввода")
@Keep
public class InputField {

    @Schema(description = "Ключ поля ввода", example = "id1", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("key")
    private final String key;

    @Schema(description = "Заголовок поля ввода", example = "Номер телефона", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("title")
    private String title;

    @Schema(description = "Строка помощи", example = "Введите номер телефона без пробелов и разделителей начиная с +7")
    @SerializedName("help")
    private String help;

    @Schema(description = "Клавиатура, используемая на данном поле ввода", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("keyboard")
    private Keyboard keyboard;

    @Schema(description = "Минимальная длина сообщения, введённого пользователем", example = "10", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("maxLength")
    private int maxLength;

    /**
     * help is the only argument that is not passed to a check, so a null help is stored as it is.
     * key, title, keyboard and maxLength are each checked before any assignment, so if a check
     * fails, no half-filled object is left behind.
     */
    public InputField(String key, String title, String help, Keyboard keyboard, int maxLength) {
        Preconditions.requireNonNull(key, "key");
        Preconditions.requireNonNull(title, "title");
        Preconditions.requireNonNull(keyboard, "keyboard");
        Preconditions.requirePositive(maxLength, "maxLength");

        this.key = key;
        this.title = title;
        this.help = help;
        this.keyboard = keyboard;
        this.maxLength = maxLength;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getHelp() {
        return help;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public String toString() {
        // The keyboard part of the text comes from Keyboard.toString, so it shows the keyboard
        // type and its layouts rather than an object identity.
        return "InputField(key=" + this.getKey() + ", title=" + this.getTitle() + ", help=" + this.getHelp() + ", keyboard=" + this.getKeyboard() + ", maxLength=" + this.getMaxLength() + ")";
    }
}
