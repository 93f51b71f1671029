/*
 * Produces the next value of a named, file-backed counter that stays within a range set by start
 * and end. It stores that value in the action context as an InputElement under resultKey. It then
 * runs the success action, or the error action when the lookup, the range check or the storage
 * fails. Both bounds are resolved again on every execute through getLongValue. The counter is
 * shared by name through SequenceRegistry.
 */
package ru.torteza.input.model.advanced.actions.validator.sequence;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.actions.validator.sequence.storage.Sequence;
import ru.torteza.input.model.advanced.actions.validator.sequence.storage.SequenceRegistry;

/**
 * Генератор последовательности
 */
public class SimpleSequenceGenerator implements SequenceGenerator {
    public static final long serialVersionUID = 0L;
    /**
     * Наименование
     */
    private String name;
    /**
     * Начало последовательности
     */
    private String start;
    /**
     * Конец последовательности
     */
    private String end;
    /**
     * Цикл
     */
    private boolean loop;
    /**
     * Ключ результирующей переменной
     */
    private String resultKey;
    /**
     * Заголовок результирующей переменной
     */
    private String resultTitle;
    /**
     * Действия в случае успеха и ошибки
     */
    private ActionMap actionMap;
    /**
     * Условие без приращения последовательности
     */
    private boolean noIncrement;

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public boolean isLoop() {
        return loop;
    }


    public String getResultKey() {
        return resultKey;
    }

    public String getResultTitle() {
        return resultTitle;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public boolean isNoIncrement() {
        return noIncrement;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The bound is kept as text and resolved on each execute: a literal number, a $-prefixed point
     * parameter, or the name of a context variable holding an InputElement.
     */
    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    public void setResultTitle(String resultTitle) {
        this.resultTitle = resultTitle;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

    public void setNoIncrement(boolean noIncrement) {
        this.noIncrement = noIncrement;
    }

    /**
     * Получение очередного значения последовательности и выполнение
     * действий успеха или ошибки
     *
     * @param context контекст действий
     * @throws ExecuteException в случае ошибки
     */
    @Override
    public void execute(ActionContext context) throws ExecuteException {
        var params = context.getEnvironment().getPointParams();
        // Bounds are resolved outside the try, so a bad start or end propagates as
        // ExecuteException without running the error action.
        long s = getLongValue(start, params, context);
        long e = getLongValue(end, params, context);

        try {
            long value;
            Sequence seq = SequenceRegistry.getInstance().getSequence(name);
            long current = seq.current();
            // Example with start 1 and end 3: a counter of 0 yields 1 and is set to 1, then next()
            // gives 2 and 3, and at 3 with loop on it returns to 1.
            if (current >= e) {
                // A counter above the end is reset to start even when loop is off.
                if (current != e) {
                    value = s;
                    if (!noIncrement) {
                        seq.set(s);
                    }
                } else {
                    // Reaching the end exactly without loop throws inside the try, so the catch
                    // below reports it and runs the error action.
                    if (!loop) {
                        throw new ExecuteException(String.format(
                                "The sequence ended. Current %s Max %s",
                                current, e
                        ));
                    }
                    value = s;
                    if (!noIncrement) {
                        seq.set(s);
                    }
                }
            } else if (current < s) {
                // A counter below start, such as 0 from a fresh file, jumps straight to start
                // rather than counting up to it.
                value = s;
                if (!noIncrement) {
                    seq.set(s);
                }
            } else {
                // With noIncrement the value is a preview of current + 1 and nothing is written,
                // so repeated calls return the same number; the reset branches likewise skip
                // seq.set.
                if (noIncrement) {
                    value = current + 1L;
                } else {
                    value = seq.next();
                }
            }
            // The result is stored before any action runs, so success actions can read it under
            // resultKey.
            context.put(resultKey, new InputElement(resultKey,
                    resultTitle, Long.toString(value)));
            // An exception thrown by the success actions is also caught below and leads to the
            // error action.
            Action action;
            if ((action = actionMap.getActionByType("success")) != null) {
                var local = new ActionContext(
                        "SimpleSequence:" + value,
                        context,
                        action.getSequence()
                );
                local.execute();
            } else {
                context.execute();
                context.cancelScript();
            }
        } catch (Exception ex) {
            // The error goes to the environment first, then the error action runs in a child
            // context; with none configured, the same fallback as on success applies.
            context.getEnvironment().handleError(ex);
            Action action;
            if ((action = actionMap.getActionByType("error")) != null) {
                var local = new ActionContext(
                        "SimpleSequence",
                        context,
                        action.getSequence()
                );
                local.execute();
            } else {
                context.execute();
                context.cancelScript();
            }
        }
    }

    /**
     * Разбор значения переменной
     *
     * @param value    значение
     * @param params   доступные параметры
     * @param context  контекст действий
     * @return Возвращает числовое значене переменной
     * @throws ExecuteException в случае ошибки
     */
    private long getLongValue(String value, Map<String, String> params,
                              ActionContext context) throws ExecuteException {
        if (value == null || value.isEmpty()) {
            throw new ExecuteException("Value not set");
        }
        // A leading letter, # or $ marks a reference; anything else, such as "10" or "-5", is
        // parsed as a literal long.
        if (value.matches("^[a-zA-Z#$].*$")) {
            if (value.startsWith("$")) {
                try {
                    // For "$count" the point parameter "count" is read; a missing parameter makes
                    // parseLong fail, and that is rethrown as ExecuteException.
                    return Long.parseLong(params.get(value.substring(1)));
                } catch (Exception ex) {
                    throw new ExecuteException("An error occurred while converting the variable" + value, ex);
                }
            } else {
                Object o;
                // Other references, including ones starting with #, are looked up by their full
                // text in the context and must be an InputElement holding a number.
                if ((o = context.get(value)) == null) {
                    throw new ExecuteException("Variable named" + value + "not found");
                } else {
                    if (o instanceof InputElement ie) {
                        try {
                            return Long.parseLong(ie.getValue());
                        } catch (Exception ex) {
                            throw new ExecuteException("An error occurred while converting the variable" + value, ex);
                        }
                    } else {
                        throw new ExecuteException("Variable named" + value + "has wrong type" + o.getClass().getSimpleName());
                    }
                }
            }
        } else {
            try {
                return Long.parseLong(value);
            } catch (Exception ex) {
                throw new ExecuteException("Ошибка при конвертации переменной " + value, ex);
            }
        }
    }
}
