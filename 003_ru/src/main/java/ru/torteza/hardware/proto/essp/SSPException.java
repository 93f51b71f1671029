package ru.torteza.hardware.proto.essp;

/**
 * Ошибка, которую вернул валидатор в ответ на команду (код ответа не OK)
 */
public class SSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSPException(int error) {
        super(ResultMessages.getErrorMessage(error));
    }
}
