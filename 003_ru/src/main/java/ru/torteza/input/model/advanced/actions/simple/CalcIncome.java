/*
 * Computes a commission on an amount read from the context and stores it, formatted with two
 * decimals, as a new input element under the configured key. When the environment has no
 * commission calculator nothing is stored, and the action chain continues either way.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.CommissionCalculator;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Действие калькуляции и записи комиссии
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalcIncome implements ActionElement {

    public static final long serialVersionUID = 0l;

    private String from;

    private String key;

    private String title;

    private Rounding rounding;

    public CalcIncome() {

    }

    public CalcIncome(String from, String key, String title, Rounding rounding) {
        this.from = from;
        this.key = key;
        this.title = title;
        this.rounding = rounding;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Rounding getRounding() {
        return rounding;
    }

    public void setRounding(Rounding rounding) {
        this.rounding = rounding;
    }

    @Override
    public String toString() {
        return "CalcIncome{" + "from=" + from + ", key=" + key + ", title=" + title + ", rounding=" + rounding + '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        CommissionCalculator calculator;
        if ((calculator = context.getEnvironment().getCommissionCalculator()) != null) {

            float ffloat;
            // The amount is first rounded to whole hundredths: 123.456 becomes 12346, and 123.46
            // is passed to the calculator, so finer fractions never reach it.
            int sum = java.lang.Math.round((ffloat = ActionParams.getFloatParam(from, context)) * 100.0F);

            Double calcSumm = calculator.calculate(sum / 100.0, rounding);

            // The element title falls back to the key when no title is configured.
            String ieTitle = (title != null) ? title : key;
            // String.format uses the default locale, so 5.0 may become "5.00" or "5,00" depending
            // on it.
            String ieValue = String.format("%.2f", calcSumm);

            InputElement inputElement = new InputElement(key, ieTitle, ieValue);

            context.put(key, ActionParams.applyVariableFlag(inputElement, from, context));

        }

        // Runs on both paths, so a missing calculator never stops the chain.
        context.execute();

    }

}
