package ru.torteza.module.input.snack;

/**
 * Итог запроса к снек-автомату: успех или результат, который показывается как ошибка.
 */
interface ResultListener {

    void onSuccess();

    void onResult(Object object);
}
