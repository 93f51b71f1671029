package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

/**
 * Последовательность полей ввода
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc("Последовательность полей ввода")
public class FieldSequence implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * Поля ввода
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<IdentityField> fields;

    /**
     * Конструктор по умолчанию
     */
    public FieldSequence() {
    }

    /**
     * Конструктор с параметрами
     *
     * @param fields коллекция полей ввода
     */
    public FieldSequence(List<IdentityField> fields) {
        this.fields = fields;
    }

    /**
     * Получение полей ввода
     *
     * @return Возвращает поля ввода
     */
    public List<IdentityField> getFields() {
        return fields;
    }

    /**
     * Получение последовательности полей ввода по размещению по строках
     *
     * @return Возвращает последовательности полей ввода по строкам
     */
    @JsonIgnore
    public List<FieldSequence> getFieldsByRows() {
        // Groups adjacent fields by row id. For fields a..e with rows [r1, r1, null, r2, r1] the
        // result is [[a,b],[c],[d],[e]]: a null row id always stands alone, and the same id split
        // by another row starts a new group.
        ArrayList<FieldSequence> result = new ArrayList<>();
        String prevRowId = null;
        FieldSequence currFields = null;
        // fields must be non-null here, unlike in getRowId and initFields.
        for (int j = 0; j < fields.size(); j++) {
            IdentityField field;
            if ((field = fields.get(j)) == null) {
                // Null entries are skipped without resetting prevRowId, so they do not split a
                // row.
                continue;
            }
            if (field.getRowId() == null) {
                if (prevRowId != null) {
                    result.add(currFields);
                }
                currFields = new FieldSequence();
                currFields.addField(field);
                result.add(currFields);
            } else {
                // A group with a row id is added only when a different row starts or the loop
                // ends.
                if (prevRowId == null) {
                    currFields = new FieldSequence();
                    currFields.addField(field);
                } else {
                    if (prevRowId.equals(field.getRowId())) {
                        currFields.addField(field);
                    } else {
                        result.add(currFields);
                        currFields = new FieldSequence();
                        currFields.addField(field);
                    }
                }
            }
            prevRowId = field.getRowId();
        }
        // последняя строка с идентификатором ещё не добавлена
        if (prevRowId != null) {
            result.add(currFields);
        }

        return result;
    }

    /**
     * Получение идентификаторы строки
     *
     * @return Возвращает идентификатор строки
     */
    @JsonIgnore
    public String getRowId() {
        // A single-field group reports no row id even if its field has one, so here it looks the
        // same as a field without a row.
        if (fields == null || fields.isEmpty() || fields.size() == 1) {
            return null;
        }
        IdentityField firstField;
        if ((firstField = fields.get(0)) == null) {
            return null;
        }
        return firstField.getRowId();
    }

    /**
     * Инициализация полей ввода
     *
     * @param environment окружение обмена
     * @return Возвращает коллекцию проинцилизированных полей ввода
     * @throws InitException в случае ошибки
     */
    public List<IdentityField> initFields(ExchangeData environment)
            throws InitException {
        if (fields != null) {
            for (var field : fields) {
                Field f;
                if ((f = field) != null) {
                    f.init(environment);
                }
            }
        }
        // The same list is returned, null entries included; it is null when no fields are set.
        return fields;
    }

    /**
     * Задание полей ввода
     *
     * @param fields коллекция полей ввода
     */
    public void setFields(List<IdentityField> fields) {
        this.fields = fields;
    }

    /**
     * Добавление поля ввода
     *
     * @param field поле ввода
     */
    private void addField(IdentityField field) {
        if (this.fields == null) {
            this.fields = new ArrayList<>();
        }
        this.fields.add(field);
    }

    //Переопределённые методы
    @Override
    public String toString() {
        return "FieldSequence[" +
                "fields=" + fields +
                ']';
    }
}
