/*
 * Mutable bean of payment settings, filled by Jackson through the implicit no-argument constructor
 * and the setters. When the object is written as JSON, null strings are omitted but the three
 * booleans are always present. Until they are set, both strings stay null and every flag is false.
 */
package ru.torteza.input.model.advanced;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc("Параметры оплаты")
public class PaymentParams implements Serializable {
    public static final long serialVersionUID = 0L;

    /**
     * Holds one of the three named modes as plain text; nothing here checks the value, so an
     * unknown string or null passes straight through to whatever reads it.
     */
    @FieldDoc("Определяет тип распределения суммы: 'uniform'- равными частями на все платежи,  остаток добавится к первому платежу, " +
            "'default' - сумма распределяется по порядку согласно заданной в корзине, остаток в сдачу пойдет (на карту сдачи), " +
            "'consistent' - сумма распределяется по порядку согласно заданной в корзине, остаток к первому платежу")
    private String distributionType;

    /**
     * Names the nested data entry that supplies the payment list; stays null when not set.
     */
    @FieldDoc("Ключ nested data из которой брать информацию по платежам")
    private String key;

    @FieldDoc("одним чеком или нет. ")
    private boolean singleCheck;

    /**
     * Decides which side wins when context and nested data carry the same parameter; this class
     * only stores the choice.
     */
    @FieldDoc("true - параметры контекста при необходимости будут заменяться параметрами из nested data; false - наоборот параметры из nested data будут заменяться параметрами из контекста")
    private boolean firstParamsContext;

    @FieldDoc("true - разрешить выход с экрана оплаты, когда средства уже внесены")
    private boolean allowReturn;

    public String getDistributionType() {
        return distributionType;
    }

    public String getKey() {
        return key;
    }

    public boolean isSingleCheck() {
        return singleCheck;
    }

    public boolean isFirstParamsContext() {
        return firstParamsContext;
    }


    public void setDistributionType(String distributionType) {
        this.distributionType = distributionType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
    }

    public void setFirstParamsContext(boolean firstParamsContext) {
        this.firstParamsContext = firstParamsContext;
    }

	public boolean isAllowReturn() {
		return allowReturn;
	}

	public void setAllowReturn(boolean allowReturn) {
		this.allowReturn = allowReturn;
	}

	/**
	 * Builds a one-line summary of the distribution mode, the key and two of the flags for
	 * logging.
	 */
	@Override
    public String toString() {
        return "PaymentParams{" +
                "distributionType=" + distributionType +
                ", key=" + key +
                ", singleCheck=" + singleCheck +
                ", firstParamsContext=" + firstParamsContext +
                '}';
    }
}
