package ru.torteza.hardware.mod.gsm;

import java.util.List;

/**
 * Результат посылки AT комманды
 *
 */
final class AtCommandResult {
    /**
     * Посланный AT-комманда
     */
    private final String atCommand;

    /**
     * Код возврата
     */
    private final Modem.ResultCode code;

    /**
     * Код ошибки
     */
    private final Integer cmeErrorCode;

    /**
     * Данные
     */
    private final List<String> data;

    /**
     * Расширенные данные, могут быть связаны с ошибками на уровне устройства или оператора
     */
    private final List<String> extraData;

    /**
     * Создаёт новый экземпляр AtCommandResult
     *
     * @param atCommand AT-комманда
     * @param code      код выолнения комманды
     * @param data      данные ответа
     * @param extraData расширенная часть ответа
     */
    public AtCommandResult(final String atCommand, final Modem.ResultCode code, final List<String> data, final List<String> extraData) {
        // cmeErrorCode is null here; only a result built from a "+CME ERROR: n" line carries a
        // number.
        this(atCommand, code, null, data, extraData);
    }

    /**
     * Создаёт новый экземпляр AtCommandResult
     *
     * @param atCommand    AT-комманда
     * @param code         код выполнения комманды
     * @param cmeErrorCode код ошибки на уровне аппаратуры
     * @param data         данные ответа
     * @param extraData    расширенные данные ответа
     */
    public AtCommandResult(final String atCommand, final Modem.ResultCode code, final Integer cmeErrorCode, final List<String> data, final List<String> extraData) {
        // The lists are kept by reference, not copied, so later changes by anyone holding them
        // show up in this result.
        this.atCommand = atCommand;
        this.code = code;
        this.cmeErrorCode = cmeErrorCode;
        this.data = data;
        this.extraData = extraData;
    }

    /**
     * Получить посланную команду
     *
     * @return AT-комманда
     */
    public final String getAtCommand() {
        return atCommand;
    }

    /**
     * Код возрата
     *
     * @return Код возрата
     */
    public final Modem.ResultCode getCode() {
        return code;
    }

    /**
     * Код ошибки на уровне аппаратуры
     *
     * @return Код ошибки
     */
    private Integer getCmeErrorCode() {
        return cmeErrorCode;
    }

    /**
     * Данные ответа
     *
     * @return Данные ответа
     */
    public final List<String> getData() {
        // Returns the stored list itself, so a caller that changes it changes this result too.
        return data;
    }

    /**
     * Расширенные данные ответа
     *
     * @return Расширенные данные ответа
     */
    private List<String> getExtraData() {
        return extraData;
    }

    /**
     * Представить в виде строки
     *
     * @return строка
     */
    @Override
    public final String toString() {
        // A null cmeErrorCode prints as "null", and the lists print in their own toString form.
        return "AtCommandResult{"
                + "atCommand='" + atCommand + '\'' + ", code=" + code
                + ", cmeErrorCode=" + cmeErrorCode
                + ", data=" + data + ", extraData=" + extraData + '}';
    }
}
