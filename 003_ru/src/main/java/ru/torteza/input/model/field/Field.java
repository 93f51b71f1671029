package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.InputElementConsts;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.dependent.DependentSelectorField;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Поле ввода
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@cls"
)
@JsonSubTypes({
        // The "@cls" property selects the subclass when reading JSON; these names must match the
        // values in the JSON being read.
        @JsonSubTypes.Type(value = TextField.class, name = "f-text"),
        @JsonSubTypes.Type(value = NumericField.class, name = "f-numeric"),
        @JsonSubTypes.Type(value = SelectorField.class, name = "f-selector"),
        @JsonSubTypes.Type(value = DateField.class, name = "f-date"),
        @JsonSubTypes.Type(value = CheckBoxField.class, name = "f-checkbox"),
        @JsonSubTypes.Type(value = DependentSelectorField.class, name = "f-dependent-selector"),
        @JsonSubTypes.Type(value = AutoCompleteField.class, name = "f-autocomplete"),
        @JsonSubTypes.Type(value = TableField.class, name = "f-tablefield"),
        @JsonSubTypes.Type(value = Placeholder.class, name = "f-placeholder")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class Field extends InputElementConsts implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * Идентификатор поля
     */
    protected String id;
    /**
     * Комбинация флагов поля ввода
     */
    @FieldDoc("Флаги поля ввода")
    protected int flags;
    /**
     * Тип поля ввода
     */
    private FieldType type;
    /**
     * Флаг заполненности поля
     */
    private boolean exist;
    /**
     * Флаг обязательности заполнения поля
     */
    @FieldDoc("Флаг обязательности заполнения поля")
    protected boolean required = true;
    /**
     * Строка в которой расположено поле ввода
     */
    @FieldDoc("Идентификатор строки в которой будет расположено поле")
    protected String rowId;
    /**
     * Ширина поля ввода при размещении в одной строке
     */
    @FieldDoc("Ширина поля ввода при размещении в одной строке")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    protected int width;
    /**
     * Название иконки у поля ввода
     */
    @FieldDoc("Название иконки у поля ввода")
    private String icon;

    /**
     * Получение идентификатора поля ввода
     *
     * @return Вовзращает идентификатор поля ввода
     */
    public String getId() {
        return id;
    }

    /**
     * Установка идентификатора поля ввода
     *
     * @param id идентификатор поля ввода
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Получение типа поля ввода
     *
     * @return Возвращает тип поля ввода
     */
    public FieldType getType() {
        return type;
    }

    /**
     * Установка типа поля ввода
     *
     * @param type тип поля ввода
     */
    protected final void setType(FieldType type) {
        // Only subclasses set the type. Every is* check below calls type.equals and needs the type
        // set first.
        this.type = type;
    }

    /**
     * Получение флага заполненности
     *
     * @return Возвращает флаг заполненности
     */
    public boolean isExist() {
        return exist;
    }

    /**
     * Задание флага ввода
     *
     * @param exist флаг заполнения поля
     */
    public void setExist(boolean exist) {
        this.exist = exist;
    }

    /**
     * Проверяет, ввбод букв или чисел или нет
     *
     * @return Возвращает true в случае ввода букв/цифр
     */
    @JsonIgnore
    public boolean isInput() {
        // Both letter and numeric fields count as text input.
        if (type.equals(FieldType.Letter) || type.equals(FieldType.Numeric)) {
            return true;
        }
        return false;
    }

    /**
     * Проверка, числовой или нет
     *
     * @return Возвращает true в случае числового
     */
    @JsonIgnore
    public boolean isNumeric() {
        return type.equals(FieldType.Numeric);
    }

    /**
     * Проверка, селектор или нет
     *
     * @return Возвращает true в случае выборки
     */
    @JsonIgnore
    public boolean isSelector() {
        return type.equals(FieldType.Selector);
    }

    /**
     * Проерка, дата или нет
     *
     * @return возвращает true в случае даты
     */
    @JsonIgnore
    public boolean isDate() {
        return type.equals(FieldType.Date);
    }

    /**
     * Проверка, сет или нет
     *
     * @return Возвращает true в случае сета
     */
    @JsonIgnore
    public boolean isSet() {
        return type.equals(FieldType.Set);
    }

    /**
     * Проверка, информаци или нет
     *
     * @return Возвращает true в случае информационного
     */
    @JsonIgnore
    public boolean isInfo() {
        return type.equals(FieldType.Info);
    }

    /**
     * Проверка, чекбокс или нет
     *
     * @return Возвращает true в случае чекбокса
     */
    @JsonIgnore
    public boolean isCheckBox() {
        return type.equals(FieldType.CheckBox);
    }

    /**
     * Проверка, заполнитель или нет
     *
     * @return Возвращает true в случае заполнителя
     */
    @JsonIgnore
    public boolean isPlaceholder() {
        return type.equals(FieldType.Placeholder);
    }

    /**
     * Получение комбинации флагов
     *
     * @return комбинация флагов
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Задание комбинации флагов
     *
     * @param flags комбинация флагов
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Проверка, установлетн ли указанный флаг
     *
     * @param flag флаг
     * @return Возвращает true в случае его установки
     */
    public boolean hasFlag(int flag) {
        // This is true when any bit of flag is set, not only when all of them are. With flags=5
        // (binary 101), hasFlag(4) and hasFlag(6) are true and hasFlag(2) is false.
        if ((flags & flag) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Признак обязательности ввода значения в поле
     *
     * @return Возвращает true если поле обязательное
     */
    public boolean isRequired() {
        // Defaults to true. There is no setter here, so only code with access to the protected
        // field can change it.
        return required;
    }

    /**
     * Получение идентификатора строки, в которой расположено полец
     *
     * @return Возвращает идентификатор строки, в которой расположено полец
     */
    public String getRowId() {
        // FieldSequence.getFieldsByRows puts adjacent fields with equal row ids into one row; a
        // null row id gives the field a row of its own.
        return rowId;
    }

    /**
     * Задание идентификатора строки, в которой расположено полец
     *
     * @param rowId идентификатор строки, в которой расположено полец
     */
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    /**
     * Получение ширины поля
     *
     * @return Вовзращает ширину поля
     */
    public int getWidth() {
        // Zero is the default and NON_DEFAULT leaves it out of JSON, so an absent width reads back
        // as 0.
        return width;
    }

    /**
     * Задание ширины поля
     *
     * @param width ширина поля
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Получение иконки поля
     *
     * @return Возвращает иконку поля
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Задание иконки поля
     *
     * @param icon иконка поля
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Инциализация значений
     *
     * @param environment окружение обмена
     */
    public abstract void init(ExchangeData environment)
            throws InitException;

    // Переопределённые методы
    @Override
    public String toString() {
        return "Field [id='" + id + '\''
                + ", type=" + type
                + ", exist=" + exist
                + ']';
    }
}
