package ru.torteza.module.input;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Запись в журнал платежа ("pay") стека экранов формы и введённых данных. Значения полей
 * пишутся так, как их показывает InputElement.toString (секретные - звёздочками).
 */
public final class InputLogger {

    private static final Logger log = Logger.getLogger("pay");

    private InputLogger() {
    }

    /**
     * One line per level, the innermost last.
     */
    public static void logStack(List<? extends List<?>> stack) {
        log.info("Screen stack, levels: " + stack.size());
        for (int i = 0; i < stack.size(); i++) {
            log.info("  " + i + ": " + stack.get(i));
        }
    }

    public static void logData(Map<String, Object> data) {
        log.info("Input data: " + data);
    }
}
