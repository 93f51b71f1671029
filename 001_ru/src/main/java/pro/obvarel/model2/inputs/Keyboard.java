/*
 * Holds a keyboard type together with its layouts array, and the constructor checks that the
 * layouts suit the type before it stores either value.
 */
package pro.obvarel.model2.inputs;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Конфиг клавиатуры для поля ввода")
@Keep
public class Keyboard {

    @Schema(description = "Тип клавиатуры:\nDigital - цифровая;\nLetter - буквенная;\n", example = "id1", requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "Digital,Letter")
    @SerializedName("type")
    private final Type type;

    @Schema(description = "Раскладки на клавиатуре (обязательно для типа - Letter и обязательно отсутствует для типа Digital)", example = "[\"ru\",\"en\"]", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("layouts")
    private final String[] layouts;

    public Keyboard(Type type, String[] layouts) {
        Preconditions.requireNonNull(type, "type");
        // layouts must be absent for Digital and present for Letter
        Preconditions.requireAbsentIf(type == Type.Digital, layouts, "layouts");
        Preconditions.requirePresentIf(type == Type.Letter, layouts, "layouts", true);

        this.type = type;
        // The array reference is stored without a copy, and getLayouts returns that same
        // reference, so changes made through either side show up in this object.
        this.layouts = layouts;
    }

    public Type getType() {
        return type;
    }

    public String[] getLayouts() {
        return layouts;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints the array elements rather than the array identity, and it
        // prints null when layouts is absent, as it is for Digital.
        return "Keyboard(type=" + this.getType() + ", layouts=" + Arrays.deepToString(this.getLayouts()) + ")";
    }

    @Keep
    public enum Type {
        /**
         * The SerializedName values equal the constant names, so the JSON carries exactly Digital
         * or Letter.
         */
        @SerializedName("Digital") Digital,
        @SerializedName("Letter") Letter
    }
}
