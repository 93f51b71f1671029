/*
 * Holds a money amount as an integer count of minimal units plus a fraction-digit count, two by
 * default, so 1250 with 2 digits means 12.50; Jackson builds it from the "sum" property.
 */
package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransactionSum implements Serializable {

    /**
     * ID для сериализации
     */
    static final long serialVersionUID = -1L;

    public static final int defaultFractionDigits = 2;


    /**
     * Сумма в минимальных единицах
     */
    private int sum;


    /**
     * Число знаков дробной части
     */
    private int fractionDigits;

    /**
     * Конструктор
     */
    @JsonCreator
    public TransactionSum(@JsonProperty("sum")int sum) {
        this.sum = sum;
        this.fractionDigits = defaultFractionDigits;
    }

    public TransactionSum(float floatSum) {
        // Scales by 10^defaultFractionDigits and rounds to the nearest unit, e.g. 12.5f gives
        // 1250; the rounded value is cast to int, and the digit count is fixed at the default.
        this.sum = (int)Math.round(floatSum*Math.pow(10,this.defaultFractionDigits));
        this.fractionDigits = defaultFractionDigits;
    }

    /**
     * Возвращает значение суммы
     *
     * @return значение суммы
     */
    public int getSum() {
        return sum;
    }

    /**
     * Устанавливает значение суммы
     *
     * @param sum значение суммы
     */
    public void setSum(int sum) {
        this.sum = sum;
    }

    public int getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Changes only the digit count and does not rescale sum, so 1250 with 3 digits reads as 1.250.
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    @Override
    public String toString() {
        return "TransactionSum{" +
                "sum=" + sum +
                ", fractionDigits=" + fractionDigits +
                '}';
    }
}
