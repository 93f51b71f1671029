/*
 * Generates date selector items, each with a title and a key formatted from the same moment by two
 * SimpleDateFormat patterns. Starting from the current time shifted by offset units of the type's
 * calendar field, getItems steps one unit per item, forward for a positive count and backward for
 * a negative one, and caches the list. init only drops the cache, so the next getItems recomputes
 * from the clock at that moment.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torteza.input.model.ExchangeData;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DateStore implements ItemsStore {

    static final long serialVersionUID = 0L;

    @SuppressWarnings("UnusedDeclaration")
    private DateStoreType type;

    @SuppressWarnings("UnusedDeclaration")
    private String keyFormat;

    @SuppressWarnings("UnusedDeclaration")
    private String titleFormat;

    @SuppressWarnings("UnusedDeclaration")
    private int offset;

    @SuppressWarnings("UnusedDeclaration")
    private int count;

    @SuppressWarnings("UnusedDeclaration")
    private List<SelectorItem> result;

    @JsonCreator
    public DateStore(
        @JsonProperty("type") DateStoreType type,
        @JsonProperty("keyFormat") String keyFormat,
        @JsonProperty("titleFormat") String titleFormat,
        @JsonProperty("offset") int offset,
        @JsonProperty("count") int count
    ) {
        this.type = type;
        this.keyFormat = keyFormat;
        this.titleFormat = titleFormat;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public List<SelectorItem> getItems() {
        if (result == null) {
            List<SelectorItem> result = new ArrayList<SelectorItem>();
            // A new GregorianCalendar starts at the current date and time in the default time zone
            // and locale.
            Calendar calendar = new GregorianCalendar();
            SimpleDateFormat keyDateFormat = new SimpleDateFormat(keyFormat);
            SimpleDateFormat titleDateFormat = new SimpleDateFormat(titleFormat);
            // Example: type Month, offset -1 and count 3 in March give items for February, March
            // and April; count -3 gives February, January and December.
            calendar.add(type.getPeriod(), offset);
            int sign = 1;
            int realCount = count;
            // A negative count becomes its absolute value and reverses the step direction; a zero
            // count yields an empty list.
            if (realCount < 0) {
                sign = -1;
                realCount = -realCount;
            }
            for (int i = 0; i < realCount; ++i) {
                result.add(new SelectorItem(
                    titleDateFormat.format(calendar.getTime()),
                    keyDateFormat.format(calendar.getTime())
                ));
                // The step is added after the item is recorded, so the first item is the offset
                // date itself.
                calendar.add(type.getPeriod(), sign);
            }
            // The local list shadows the field, so it has to be stored explicitly for the cache to
            // take effect.
            this.result = result;
        }
        return result;
    }

    @Override
    public void init(ExchangeData environment) {
        result = null;
    }

    public void setType(DateStoreType type) {
        this.type = type;
    }

    public void setKeyFormat(String keyFormat) {
        this.keyFormat = keyFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setResult(List<SelectorItem> result) {
        this.result = result;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public DateStoreType getType() {
        return type;
    }

    public String getKeyFormat() {
        return keyFormat;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public List<SelectorItem> getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "DateStore{" +
            "type=" + type +
            ", keyFormat='" + keyFormat + '\'' +
            ", titleFormat='" + titleFormat + '\'' +
            ", offset=" + offset +
            ", count=" + count +
            ", result=" + result +
            '}';
    }
}
