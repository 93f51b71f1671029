package ru.torteza.cards.v2.model;

/**
 * Результат операции.
 * @param <T> определяет тип данных, возвращаемый при успешном выполнении операции.
 */
public class CardModuleResult<T> {
    private final CardModuleError error;
    private final T data;

    /**
     * Stored as given, with nothing tying data to error, so callers test getError() against
     * ERROR_OK before they use getData().
     */
    public CardModuleResult(CardModuleError error, T data) {
        this.error = error;
        this.data = data;
    }
    /**
     * Методом осуществляется проверка на результат операции.
     * @return {@link CardModuleError#ERROR_OK}, если операция завершилась корректно;
     *          иначе код ошибки.
     */
    public CardModuleError getError() {
        return error;
    }
    /**
     * Возвращает данные операции.
     * @return данные операции.
     */
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{"
                + "error=" + error + ", data=" + data + '}';
    }
}
