package ru.torteza.input.model.field.autocomplete;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;

/**
 * Хранилище данных для поля Автодополнение. Предоставляет список вариантов для заполнения по частичному значению
 * и зависимым полям.
 *
 */
public interface DataStore extends Serializable {

    /**
     * AutoCompleteField.init calls init and then elementsIsChange. A true result discards the
     * value already chosen for that field, so it should mean the offered elements really differ.
     */
    long serialVersionUID = 0;

    /**
     * Предоставляет список вариантов для заполнения по частичному значению
     * и зависимым полям.
     *
     * @param phrase фраза, по которой ищем
     * @param maxItems максимальное количество элементов
     * @return список вариантов для заполнения
     */
    List<InputElement> getElements(String phrase, int maxItems);

    /**
     * Вернуть значение по умолчанию
     *
     * @return значение по умолчанию
     */
    InputElement getDefaultElement();

    /**
     * Инициализация хранилища
     *
     * @param environment области обмена данными
     */
    void init(ExchangeData environment) throws InitException;

    /**
     * true - список элементов изменился при последней инициализации,
     * false - ничего не изменилось
     */
    boolean elementsIsChange();

}
