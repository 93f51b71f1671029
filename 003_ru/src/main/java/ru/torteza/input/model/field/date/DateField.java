/*
 * A date input field. It holds a display format and a title format, each with a SimpleDateFormat
 * built from it, plus the allowed window from/to, the current date and the chosen value. init
 * resolves a Range from the configured DateRange, or from a default of today to 90 days ahead with
 * today as current. It then parses the incoming exchange value with the display formatter, or
 * falls back to the current date. isValid checks against the window that init stored, so bounds
 * apply only after init has run.
 */
package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DateField extends IdentityField {

    public static final long serialVersionUID = 0L;

    /**
     * формат даты для JSON
     */
    public static final String JSON_FORMAT = "yyyy-MM-dd";

    //Формат представления даты
    @JsonProperty("format")
    private String format;

    //Формат заголовка даты
    @JsonProperty("formatTitle")
    private String formatTitle;

    // Самая ранняя исходящая дата
    @JsonFormat(pattern = JSON_FORMAT)
    @JsonProperty("from")
    private Date from;

    // Самая поздняя исходящая дата
    @JsonFormat(pattern = JSON_FORMAT)
    @JsonProperty("to")
    private Date to;

    // Текущая дата
    @JsonFormat(pattern = JSON_FORMAT)
    @JsonProperty("curr")
    private Date curr;

    // Проинициализированая дата
    @JsonFormat(pattern = JSON_FORMAT)
    @JsonProperty("value")
    private Date value;

    /**
     * Rebuilt by setFormat; init uses it to parse incoming values.
     */
    private SimpleDateFormat formater;

    /**
     * Rebuilt by setFormatTitle.
     */
    private SimpleDateFormat formaterTitle;

    @JsonProperty("dateRange")
    private DateRange dateRange;

    /**
     * Shared default window: offsets 0 to 90 days with current at 0. It is relative, so each init
     * recomputes it from the present day.
     */
    private static final DateRange defaultDateRange = new RelativeDateRange(0, 90, 0);

    public DateField() {
        setType(FieldType.Date);
    }

    /**
     * задать описание допустимого диапазона дат
     *
     * @param dateRange описание диапазона
     */
    public void setDateRange(DateRange dateRange) {
        // Null is rejected here. A field that never received a range keeps null, and init then
        // uses the default window.
        if (dateRange == null) {
            throw new NullPointerException("DateRange is null");
        }
        this.dateRange = dateRange;
    }

    public void setFormat(String format) {
        this.format = format;
        // The formatter is recreated so that parsing always follows the latest pattern.
        formater = new SimpleDateFormat(format);
    }

    public void setFormatTitle(String format) {
        if (format == null) {
            // A null title format copies whatever display format is set at this moment.
            formatTitle = this.format;
        } else {
            formatTitle = format;
        }
        formaterTitle = new SimpleDateFormat(formatTitle);
    }

    @JsonIgnore
    public SimpleDateFormat getFormater() {
        return formater;
    }

    @JsonIgnore
    public SimpleDateFormat getFormaterTitle() {
        return formaterTitle;
    }

    public String getFormat() {
        return format;
    }

    public String getFormatTitle() {
        return formatTitle;
    }

    /**
     * Both bounds are inclusive, and a null bound is open. Example: with from 1 Mar and to 31 Mar,
     * 31 Mar is valid and 1 Apr is not.
     */
    public boolean isValid(Date d) {
        if (from != null && d.compareTo(from) < 0) {
            return false;
        }
        if (to != null) {
            if (d.compareTo(to) <= 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public void init(ExchangeData environment) throws InitException {
        // The range is evaluated now, so a relative range is anchored to the day init runs.
        Range r = dateRange != null ? dateRange.getRange() : defaultDateRange.getRange();
        from = r.getFrom();
        to = r.getTo();
        curr = r.getCurrent();

        Object obj = environment.getData().get(getId());
        try {
            // instanceof is false for null, so a missing entry also falls back to the current
            // date.
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) environment.getData().get(getId());
                // Parses the raw value with the display formatter. A ParseException is wrapped in
                // InitException together with the offending object.
                value = formater.parse(ie.getValue());
                return;
            } else {
                value = curr;
            }
        } catch (ParseException ex) {
            throw new InitException("Error on parsing " + obj, ex);
        }
    }

    @Override
    public String toString() {
        return "DateField{" +
                "format='" + format + '\'' +
                ", formatTitle='" + formatTitle + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", curr=" + curr +
                ", value=" + value +
                ", formater=" + formater +
                ", formaterTitle=" + formaterTitle +
                ", dateRange=" + dateRange +
                '}';
    }
}
