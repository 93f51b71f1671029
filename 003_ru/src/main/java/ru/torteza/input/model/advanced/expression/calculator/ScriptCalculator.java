/*
 * Evaluates a JavaScript expression against named values, exposing each InputElement in the map as
 * a script variable. The variable is a double when its text parses as a number and the raw string
 * otherwise. One engine, obtained by the name "js", is shared across calls and locked during use,
 * since each evaluation swaps in a fresh context before eval.
 */
package ru.torteza.input.model.advanced.expression.calculator;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import ru.torteza.input.model.InputElement;

/**
 * Скриптовый калькулятор
 */
public final class ScriptCalculator {
    /**
     * Объект вызова скриптров на стнаданртных языках
     */
    private static volatile ScriptEngine engine;

    /**
     * Закрыта блокировка создания по умолчанию
     */
    private ScriptCalculator() {
    }

    /**
     * Выполнение выражения
     *
     * @param expr     выражение
     * @param elements коллеция элементов (в случае значения переменной)
     * @return Результат выполнения
     * @throws CalculateException ошибка при вычислении
     */
    public static Object evaluate(String expr, Map<String, Object> elements)
            throws CalculateException {
        // Blank expressions and a null map are rejected with IllegalArgumentException rather than
        // CalculateException.
        if (expr == null || expr.trim().isEmpty()) {
            throw new IllegalArgumentException("Need expression");

        }
        if (elements == null) {
            throw new IllegalArgumentException("Need data");
        }
        try {
            ScriptEngine scriptEngine = getEngine();
            SimpleScriptContext context = buildContext(elements);
            // setContext and eval run under one lock so a concurrent call cannot replace the
            // context between them.
            synchronized (scriptEngine) {
                scriptEngine.setContext(context);
                return scriptEngine.eval(expr);
            }
        } catch (ScriptException ex) {
            throw new CalculateException(ex.getMessage(), ex);
        }
    }

    /**
     * Построение контекетс выполнения скрипта
     *
     * @param elements коллекция полей
     * @return Возвращает контекст скрипта
     */
    private static SimpleScriptContext buildContext(Map<String, Object> elements) {
        SimpleScriptContext engineContext = new SimpleScriptContext();
        for (Map.Entry<String, Object> entry : elements.entrySet()) {
            Object value;
            // Only InputElement entries become variables; other entries, and elements whose value
            // is null, are left unset. For example "12.5" is bound as the double 12.5 and "abc" as
            // the string "abc".
            if ((value = entry.getValue()) instanceof InputElement) {
                String value1 = ((InputElement) value).getValue();
                try {
                    double dv;
                    if (value1 != null) {
                        dv = Double.parseDouble(value1);
                        engineContext.setAttribute(entry.getKey(), dv,
                                SimpleScriptContext.ENGINE_SCOPE);
                    }
                } catch (NumberFormatException ignored) {
                    engineContext.setAttribute(entry.getKey(), value1,
                            SimpleScriptContext.ENGINE_SCOPE);
                }

            }
        }
        return engineContext;
    }

    /**
     * Получение исполнителя скриптов
     *
     * @return Возвращает исполнитель скриптов
     */
    private static ScriptEngine getEngine() {
        // getEngineByName returns null when no engine is registered under "js", so null is stored
        // and the lookup repeats on the next call.
        if (engine == null) {
            synchronized (ScriptCalculator.class) {
                ScriptEngineManager manager;
                engine = (manager = new ScriptEngineManager()).getEngineByName("js");
            }
        }
        return engine;
    }
}
