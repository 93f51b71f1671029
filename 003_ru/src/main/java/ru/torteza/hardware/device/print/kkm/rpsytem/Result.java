package ru.torteza.hardware.device.print.kkm.rpsytem;

/**
 * Обёртка для ответов от ФР, возвращается методами RpSystemKkmDriver
 * @param <T> тип полезных данных
 */
public final class Result<T> {
    /**
     * CODE_80 and CODE_80_REPEATED hold the same value.
     */
    private static int OK = 0;
    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;
    private static int CODE_6 = 6;
    private static int CODE_7 = 7;
    private static int CODE_8 = 8;
    private static int CODE_9 = 9;
    private static int CODE_16 = 16;
    private static int CODE_17 = 17;
    private static int CODE_18 = 18;
    private static int CODE_20 = 20;
    private static int CODE_21 = 21;
    private static int CODE_22 = 22;
    private static int CODE_23 = 23;
    private static int CODE_32 = 32;
    private static int CODE_40 = 40;
    private static int CODE_41 = 41;
    private static int CODE_51 = 51;
    private static int CODE_52 = 52;
    private static int CODE_55 = 55;
    private static int CODE_57 = 57;
    private static int CODE_60 = 60;
    private static int CODE_61 = 61;
    private static int CODE_74 = 74;
    private static int CODE_80 = 80;
    private static int CODE_75 = 75;
    private static int CODE_80_REPEATED = 80;

    /** Код ошибки */
    private int error;
    /** Полезные данные - ответ на запрос */
    private T data;

    /**
     * data stays null when only the error code is given.
     */
    public Result(int error) {
	this.error = error;
    }

    public Result(int error, T data) {
	this.error = error;
	this.data = data;
    }

    /**
     * Ошибка установлена в ОК?
     * 
     * @return true - успешное завершение операции<br>
     *         false - ошибка при выполнении операции
     */
    public final boolean isSuccess() {
	// Only error code 0 counts as success.
	if (this.error == 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /** Получить код ошибки */
    public final int getError() {
	return this.error;
    }

    /** Получить полезные данные */
    public final T getData() {
	return this.data;
    }

    @Override
    public final String toString() {
	return "Result{error=" + this.error + ", data=" + this.data + '}';
    }
}
