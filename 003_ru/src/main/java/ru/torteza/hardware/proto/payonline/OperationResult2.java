package ru.torteza.hardware.proto.payonline;

/**
 * Объект результата выполнения операции: код ошибки и, при наличии,
 * данные результата.
 */
public final class OperationResult2<T> {
    /**
     * 0x50 and 0x58 are the same codes on which PayOnlineProtocol.sendCommand repeats the command
     * instead of returning.
     */
    private static int SUCCESS =0; //нет ошибки
    private static int RESULT_CODE_22 =22; //Ожидание команды продолжения печати (для продолжения нажать кнопку)
    private static int RESULT_CODE_55 =55; //Исчерпан лимит операций в смене (для завершения смены нажать кнопку)
    private static int RESULT_CODE_75 =75; //Переполнение диапазона скидок
    private static int RESULT_CODE_78 =78; //Обрыв чековой ленты
    private static int RESULT_CODE_1 =1; //Неизвестная ошибка.
    private static int RESULT_CODE_2 =2; //Не корректный формат или параметр команды.
    private static int RESULT_CODE_3 =3; //Некорректное состояние ФР.
    private static int RESULT_CODE_4 =4; //Не отвечает, ждет команд!.
    private static int RESULT_CODE_5 =5; //Авария ФР.
    private static int RESULT_CODE_6 =6; //Аппаратная ошибка ФР.
    private static int RESULT_CODE_7 =7; //Прошло 24 часа после последнего гашения.
    private static int RESULT_CODE_8 =8; //Исчерпан лимит операций в смене.
    private static int RESULT_CODE_9 =9; //Переполнение диапазона скидок.
    private static int RESULT_CODE_16 =16; //Сумма чека по секции меньше кода возврата.
    private static int RESULT_CODE_17 =17; //Нет данных в ФП.
    private static int RESULT_CODE_18 =18; //Неправильный сетевой адрес ККТ (значение в команде или пароль не совпадает со значениями в ККТ)
    private static int RESULT_CODE_20 =20; //Не введена дата/время при активации.
    private static int RESULT_CODE_21 =21; //Таблица не определена.
    private static int RESULT_CODE_22_ALT =22; //Некорректное значение параметра команды..
    private static int RESULT_CODE_23 =23; //Нет устройства(2-й блок) или устройство не отвечает.
    private static int RESULT_CODE_32 =32; //Требуется ввод текущей даты/времени.
    private static int PREVIOUS_COMMAND_RUNNING =0x50; //Выполняется предыдущая команда
    private static int CONTINUE_PRINT =0x58; //Ожидается команда продолжения печати
        
    /**
     * There are no setters, so error and data stay as constructed. The one-argument constructor
     * leaves data null.
     */
    private int error;
    private T data;

    public OperationResult2(int error) {
        this.error = error;
    }

    public OperationResult2(int error, T data) {
        this.error = error;
        this.data = data;
    }

    /**
     * Only error 0 counts as success. Any other value, including a negative one, does not.
     */
    public final boolean isSuccess() {
        if (error == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getError() {
        return error;
    }

    /**
     * Возвращает значение результата операции.
     */
    public final T getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
}
