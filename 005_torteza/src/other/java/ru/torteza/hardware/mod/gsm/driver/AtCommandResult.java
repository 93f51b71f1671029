package ru.torteza.hardware.mod.gsm.driver;

import java.util.List;

/**
 * Данные разобранного ответа на AT-команду.
 */
public class AtCommandResult {
    /** AT-команда */
    private final String atCommand;
    /** Код результата */
    private final Modem.ResultCode code;
    /** Код ошибки, указанный в результате (если код = CmeError), иначе будет всегда равно {@code null} */
    private final Integer cmeErrorCode;
    /** Данные ответа */
    private final List<String> data;
    /** Данные ответа, полученные между командой и результатом выполнения */
    private final List<String> extraData;

    /**
     * Конструктор AtCommandResult, cmeErrorCode будет равно {@code null}
     *
     * @param atCommand AT-команда
     * @param code      код результата
     * @param data      данные ответа
     * @param extraData данные ответа, полученные между командой и результатом выполнения
     * @see #AtCommandResult(String, Modem.ResultCode, Integer, List, List)
     */
    public AtCommandResult(String atCommand, Modem.ResultCode code, List<String> data, List<String> extraData) {
        // Passes a null error code, so a result built with this constructor has no CME code even
        // when code is CmeError. Connector2 uses the five-argument constructor for that case.
        this(atCommand, code, null, data, extraData);
    }

    /**
     * Конструктор AtCommandResult
     *
     * @param atCommand    AT-команда
     * @param code         код результата
     * @param cmeErrorCode код ошибки, указанный в результате (если код = CmeError), иначе будет всегда равно {@code null}
     * @param data         данные ответа
     * @param extraData    данные ответа, полученные между командой и результатом выполнения
     */
    public AtCommandResult(String atCommand, Modem.ResultCode code, Integer cmeErrorCode, List<String> data, List<String> extraData) {
        // The lists are stored by reference, so this result shares them with the caller.
        // Connector2 removes the result line from data before passing it in.
        this.atCommand = atCommand;
        this.code = code;
        this.cmeErrorCode = cmeErrorCode;
        this.data = data;
        this.extraData = extraData;
    }

    /**
     * Получить AT-команду.
     *
     * @return AT-команда
     */
    public String getAtCommand() {
        return atCommand;
    }

    /**
     * Получить код результата.
     *
     * @return код результата
     */
    public Modem.ResultCode getCode() {
        return code;
    }

    /**
     * Получить код ошибки, указанный в результате. Поле значимо только для кода {@link Modem.ResultCode#CmeError} и
     * будет всегда {@code null} для остальных кодов результата.
     *
     * @return код ошибки, указанный в результате
     */
    public Integer getCmeErrorCode() {
        return cmeErrorCode;
    }

    /**
     * Получить данные ответа.
     *
     * @return данные ответа
     */
    public List<String> getData() {
        // Response lines in the order received, without the final result line such as OK. Lines
        // starting with ^ are in extraData instead.
        return data;
    }

    /**
     * Получить данные ответа, полученные между командой и результатом выполнения.
     *
     * @return данные ответа, полученные между командой и результатом выполнения
     */
    public List<String> getExtraData() {
        return extraData;
    }

    @Override
    public String toString() {
        // Includes both line lists, so logging this prints every response line.
        return "AtCommandResult{" +
                "atCommand=" + atCommand +
                ", code=" + code +
                ", cmeErrorCode=" + cmeErrorCode +
                ", data=" + data +
                ", extraData=" + extraData +
                '}';
    }
}
