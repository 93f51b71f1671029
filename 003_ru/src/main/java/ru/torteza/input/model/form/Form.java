/*
 * Form description holding the screen sequence, the hint text, the sum screen, the confirmation
 * screen, the sum limits and the payment parameters. It is built through one of two constructors
 * and then completed through setters. Jackson creates it through the seven-argument creator,
 * matching JSON property names to parameters, and then fills prefillItem, changeNumber, rowParams
 * and confirmSound through their setters. Fields set only in a constructor are final, so messages,
 * sum limits and payment parameters are fixed once built, while the screen sequence and the maps
 * can be replaced later. Null fields are left out of the JSON output.
 */
package ru.torteza.input.model.form;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.RowParams;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Класс с описанием формы <br/>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Form implements Serializable {

    /**
     * Kept at zero, so Java serialization accepts earlier serialized forms; changing it makes
     * those streams fail to deserialize.
     */
    public static final long serialVersionUID = 0L;

    /**
     * Набор экранов
     */
    private ScreenSequence screenSequence;

    /**
     * Подсказка
     */
    private final String demandMessage;

    /**
     * Описание экрана для поля суммы
     */
    private final ScreenDescription sumDescription;

    /**
     * Екран для подтверждения
     */
    private final String confirmScreen;

    /**
     * Значения полей для предзаполнения
     */
    private Map<String, PrefillItem> prefillItem;

    /**
     * Минимальная вносимая сумма
     */
    private final String minSumLimit;

    /**
     * Максимальная вносимая сумма
     */
    private final String maxSumLimit;

    /**
     * Neither constructor sets it, so it is null until setChangeNumber is called; Jackson fills it
     * from the changeNumber property through that setter.
     */
    private String changeNumber;

    /**
     * Параметры платежа
     */
    @FieldDoc("Параметры оплаты")
    private final PaymentParams paymentParams;

    /**
     * Параметры строк
     */
    private Map<String, RowParams> rowParams;

    /**
     * Narrows the class-level NON_NULL rule for this field: an empty string is also left out of
     * the JSON, so "" and null serialize the same way.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String confirmSound;

    /**
     * Constructor for code that has no payment parameters: paymentParams ends up null and, being
     * final, cannot be set afterwards.
     */
    public Form(ScreenSequence screenSequence, String demandMessage, ScreenDescription sumDescription,
                String confirmScreen, String minSumLimit, String maxSumLimit) {
        this.screenSequence = screenSequence;
        this.demandMessage = demandMessage;
        this.sumDescription = sumDescription;
        this.confirmScreen = confirmScreen;
        this.minSumLimit = minSumLimit;
        this.maxSumLimit = maxSumLimit;
        // The explicit null is required because a final field must be assigned in every
        // constructor.
        this.paymentParams= null;
    }

    /**
     * Jackson's entry point: a property missing from the JSON arrives here as null, and the
     * non-final fields are filled after construction through their setters.
     */
    @JsonCreator
    public Form(@JsonProperty("screenSequence") ScreenSequence screenSequence,
                @JsonProperty("demandMessage") String demandMessage,
                @JsonProperty("sumDescription") ScreenDescription sumDescription,
                @JsonProperty("confirmScreen") String confirmScreen,
                @JsonProperty("minSumLimit") String minSumLimit,
                @JsonProperty("maxSumLimit") String maxSumLimit,
                @JsonProperty("paymentParams") PaymentParams paymentParams) {
        this.screenSequence = screenSequence;
        this.demandMessage = demandMessage;
        this.sumDescription = sumDescription;
        this.confirmScreen = confirmScreen;
        this.minSumLimit = minSumLimit;
        this.maxSumLimit = maxSumLimit;
        this.paymentParams = paymentParams;
    }

    public ScreenSequence getScreenSequence() {
        return screenSequence;
    }

    public void setScreenSequence(ScreenSequence screenSequence) {
        this.screenSequence = screenSequence;
    }

    public String getDemandMessage() {
        return demandMessage;
    }

    public ScreenDescription getSumDescription() {
        return sumDescription;
    }

    public String getConfirmScreen() {
        return confirmScreen;
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it are visible in this form.
     */
    public Map<String, PrefillItem> getPrefillItem() {
        return prefillItem;
    }

    public void setPrefillItem(Map<String, PrefillItem> prefillItem) {
        this.prefillItem = prefillItem;
    }

    public String getMinSumLimit() {
        return minSumLimit;
    }

    public String getMaxSumLimit() {
        return maxSumLimit;
    }

    public String getChangeNumber() {
        return changeNumber;
    }

    public void setChangeNumber(String changeNumber) {
        this.changeNumber = changeNumber;
    }

    public PaymentParams getPaymentParams() {
        return paymentParams;
    }

    public Map<String, RowParams> getRowParams() {
        return rowParams;
    }

    public void setRowParams(Map<String, RowParams> rowParams) {
        this.rowParams = rowParams;
    }

    public String getConfirmSound() {
        return confirmSound;
    }

    public void setConfirmSound(String confirmSound) {
        this.confirmSound = confirmSound;
    }

    @Override
    public String toString() {
        // Prints screenSequence through maxSumLimit and prefillItem only; changeNumber,
        // paymentParams, rowParams and confirmSound do not appear in the text.
        return "Form{" +
                "screenSequence=" + screenSequence +
                ", demandMessage=" + demandMessage +
                ", sumDescription=" + sumDescription +
                ", confirmScreen=" + confirmScreen +
                ", prefillItem=" + prefillItem +
                ", minSumLimit=" + minSumLimit +
                ", maxSumLimit=" + maxSumLimit +
                '}';
    }
}
