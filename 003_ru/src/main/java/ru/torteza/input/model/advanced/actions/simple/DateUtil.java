/*
 * Reads a date string from an InputElement in the action context and parses it with one pattern.
 * It then shifts the date by a Calendar field and amount, and stores the result, formatted with a
 * second pattern, as a new InputElement under targetKey before letting the context continue. All
 * settings are fixed at construction through the Jackson creator, so nothing changes between runs.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Выполняет различные операции с датой. Задаются входной и выходной форматы даты.
 *
 * Пример конфигурационного файла:
 *
 * <action type= "dateUtil">
 *     <srcKey>key le1 element</srcKey>
 *     <targetKey>date after 100 days</targetKey>
 *     <inputForm>yyyy</inputForm>
 *     <outputForm>yyyy</outputForm>
 *     <field>DATE</field>
 *     <amount>100</amount>
 * </action>
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DateUtil implements ActionElement {

    public static final long serialVersionUID = 0;

    private final String srcKey;
    private final String targetKey;
    private final String inputFormat;
    private final String outputFormat;
    /**
     * Passed straight to Calendar.add, so it must be one of the Calendar field constants such as
     * DATE or MONTH.
     */
    private final int field;
    /**
     * May be negative to move the date backwards; zero leaves the date as it is and only reformats
     * it.
     */
    private final int amount;

    @JsonCreator
    public DateUtil(@JsonProperty("srcKey") String srcKey,
                    @JsonProperty("targetKey") String targetKey,
                    @JsonProperty("inputForm") String inputFormat,
                    @JsonProperty("outputForm") String outputFormat,
                    @JsonProperty("field") int field,
                    @JsonProperty("amount") int amount) {
        this.srcKey = srcKey;
        this.targetKey = targetKey;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.field = field;
        this.amount = amount;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // A missing key gives null, which fails the instanceof check and is reported the same way
        // as a value of the wrong type.
        Object obj = context.get(srcKey);
        if(!(obj instanceof InputElement)) {
            throw new ExecuteException("Can not convert " + srcKey + " to InputElement");
        }
        InputElement ie = (InputElement) obj;
        if(ie.getValue() == null) {
            throw new ExecuteException("Value not set");
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
            Calendar c1 = new GregorianCalendar();
            c1.setTime(sdf.parse(ie.getValue()));
            // Calendar.add carries overflow into larger fields: day 30 of a 31-day month plus 2
            // days gives day 1 of the next month.
            c1.add(field, amount);

            sdf = new SimpleDateFormat(outputFormat);
            InputElement val = new InputElement();
            val.setKey(targetKey);
            // Only the key title comes from the source; the value and the value title both get the
            // newly formatted string.
            val.setKeyTitle(ie.getKeyTitle());
            val.setValue(sdf.format(c1.getTime()));
            val.setValueTitle(sdf.format(c1.getTime()));
            context.put(val.getKey(), val);
            // Any failure in this block, including one thrown by context.execute, is wrapped into
            // an ExecuteException with the date parse message.
            context.execute();
        } catch (Exception ex) {
            throw new ExecuteException("DateUtil. Date parse error: " , ex);
        }
    }

    public String getSrcKey() {
        return srcKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public int getField() {
        return field;
    }

    public int getAmount() {
        return amount;
    }
}
