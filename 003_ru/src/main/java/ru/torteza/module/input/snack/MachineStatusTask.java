/*
 * Runs a snack-machine status query as a background task: execute asks the default machine
 * instance for its status and returns either that object or the exception thrown. onComplete then
 * sorts the result into listener.onSuccess or listener.onResult. isSuccess checks the type of the
 * result, not the task, so a subclass that returns answer arrays can reuse onComplete unchanged.
 */
package ru.torteza.module.input.snack;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task2;
import snack.machine.api.SnackMachine;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.StatusSM;

/**
 * Запрос состояния снек-автомата. Успех: автомат в режиме продажи (2) без ошибки, а для выдачи
 * (подкласс) все ответы с результатом 0; иначе результат (состояние, ответы или исключение)
 * передаётся слушателю как ошибка.
 */
class MachineStatusTask implements Task2 {

    private final ResultListener listener;
    private final String message;
    protected final Locale locale;
    protected final Logger log = Logger.getLogger("pay");

    public MachineStatusTask(ResultListener listener, String message, Locale locale) {
        this.listener = listener;
        this.message = message;
        this.locale = locale;
    }

    @Override
    public String getTitle() {
        return message;
    }

    @Override
    public Object execute() {
        try {
            return SnackMachine.getDefaultInstance().getStatus();
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    @Override
    public void onComplete(Object object) {
        log.info("Recived answer: " + object);
        if (isSuccess(object)) {
            listener.onSuccess();
        } else {
            listener.onResult(object);
        }
    }

    /**
     * An empty answer array counts as failure; for example, results {0, 0} succeed and {0, 3} fail
     * at the second entry. Any other type, including an exception or null, fails.
     */
    private static boolean isSuccess(Object object) {
        if (object instanceof StatusSM) {
            final StatusSM status = (StatusSM) object;
            return status.getMode() == 2 && status.getStatusError() == 0;
        }
        if (object instanceof ResNumCntAnswer[]) {
            final ResNumCntAnswer[] answers = (ResNumCntAnswer[]) object;
            for (ResNumCntAnswer answer : answers) {
                if (answer.getResult() != 0) {
                    return false;
                }
            }
            return answers.length > 0;
        }
        return false;
    }
}
