/*
 * Expands a template of input elements over each record of a nested-data list in the context,
 * writing one new element per template entry and accepted record. Records are filtered first; for
 * each accepted record, the key, key title, value, value title and original value get their
 * counter placeholders and "${name}" references replaced from that record's fields. An element is
 * stored only when its value template resolved at least one reference. Two counters number the
 * records, one counting every record and one only accepted records, both starting at
 * startCounterIndex.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommunalPrepare implements ActionElement {
    public static final long serialVersionUID = 0l;

    /**
     * Regex forms of ${data-count} and ${real-data-count}; the escapes make replaceAll match them
     * literally.
     */
    private static final String DATA_COUNT = "\\$\\{data-count\\}";
    private static final String REAL_DATA_COUNT = "\\$\\{real-data-count\\}";

    /**
     * Name of the context variable that holds the record list.
     */
    private String inputData;

    /**
     * Template elements; their null fields are set to "" in place during execution, so the
     * template itself changes.
     */
    private List<InputElement> elements;

    /**
     * Semicolon-separated conditions checked by isFilterCorrect; null or blank accepts every
     * record.
     */
    private String filter;

    /**
     * Initial value of both counters; with 1 the first record is numbered 1 instead of 0.
     */
    private int startCounterIndex = 0;

    public List<InputElement> getElements() {
        return elements;
    }

    public String getFilter() {
        return filter;
    }

    public String getInputData() {
        return inputData;
    }

    public void setElements(List<InputElement> elements) {
        this.elements = elements;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    public int getStartCounterIndex() {

        return startCounterIndex;
    }

    public void setStartCounterIndex(int startCounterIndex) {
        this.startCounterIndex = startCounterIndex;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        if (elements == null) {
            throw new ExecuteException("Template not set");
        }

        if (inputData == null) {
            throw new ExecuteException("InputData not set");
        }

        Object data;
        // The variable must be a List; its items are then treated as Data records without further
        // checks.
        if (!((data = context.getData().get(inputData)) instanceof List)) {
            throw new ExecuteException(data + " is not NestedData");
        }


        // dataCount advances for every record, realDataCount only for accepted ones. With start 0
        // and records A (rejected), B, C: B gets data-count 1 and real-data-count 0, C gets 2 and
        // 1.
        int dataCount = startCounterIndex;
        int realDataCount = startCounterIndex;

        List<Data> nd;
        for (Data data1 : nd = (List<Data>) data) {
            Data d;

            // Record fields by key, used both for the filter and for every ${name} lookup.
            Map<String, InputElement> map = StoreHelper.convert((d = data1).getElements());

            // обрабатываем только записи, прошедшие фильтр
            if (isFilterCorrect(map) && elements != null) {

                for (InputElement ie : elements) {
                    InputElement nie = new InputElement();

                    String strDataCount = String.valueOf(dataCount);
                    String strRealDataCount = String.valueOf(realDataCount);

                    Set<String> keys;
                    // Замена ключа данных
                    {
                        if (ie.getKey() == null) {
                            ie.setKey("");
                        }

                        // Counters are substituted before named references are parsed, so they are
                        // never looked up as record fields: "sum${data-count}" becomes "sum3".
                        nie.setKey(ie.getKey().replaceAll(DATA_COUNT, strDataCount));
                        nie.setKey(nie.getKey().replaceAll(REAL_DATA_COUNT, strRealDataCount));

                        for (String key : keys = StoreHelper.parceTemplate(nie.getKey())) {

                            InputElement ieByKey;
                            // References with no matching field stay in the text unchanged.
                            if ((ieByKey = map.get(key)) != null) {
                                // getValueFromIe prefers a non-blank value title over the raw
                                // value.
                                String value = getValueFromIe(map, ieByKey);

                                // quoteReplacement keeps "$" and "\" in field values from being
                                // read as group references by replaceAll.
                                nie.setKey(nie.getKey().replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)));
                            }

                        }

                    }

                    // Замена заголовка данных
                    {
                        if (ie.getKeyTitle() == null) {
                            ie.setKeyTitle("");
                        }

                        nie.setKeyTitle(ie.getKeyTitle().replaceAll(DATA_COUNT, strDataCount));
                        nie.setKeyTitle(nie.getKeyTitle().replaceAll(REAL_DATA_COUNT, strRealDataCount));

                        for (String key : keys = StoreHelper.parceTemplate(nie.getKeyTitle())) {
                            InputElement ieByKey;
                            if ((ieByKey = map.get(key)) != null) {

                                String value = getValueFromIe(map, ieByKey);

                                nie.setKeyTitle(nie.getKeyTitle().replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)));
                            }

                        }

                    }

                    boolean isFine;
                    // замена значения данных
                    {
                        if (ie.getValue() == null) {
                            ie.setValue("");
                        }

                        nie.setValue(ie.getValue().replaceAll(DATA_COUNT, strDataCount));
                        nie.setValue(nie.getValue().replaceAll(REAL_DATA_COUNT, strRealDataCount));

                        isFine = false;
                        // isFine becomes true only when some reference in the value matched a
                        // record field; a value with no references, or only unknown ones such as
                        // "${acc}" on a record without acc, is not written.
                        for (String key : keys = StoreHelper.parceTemplate(nie.getValue())) {

                            InputElement ieByKey;
                            if ((ieByKey = map.get(key)) != null) {
                                isFine = true;

                                String value = getValueFromIe(map, ieByKey);

                                nie.setValue(nie.getValue().replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)));
                            }

                        }

                    }

                    // дальше пишем если значение найдено
                    if (isFine) {
                        // заголовок значения
                        {
                            if (ie.getValueTitle() == null) {
                                ie.setValueTitle("");
                            }

                            nie.setValueTitle(ie.getValueTitle().replaceAll(DATA_COUNT, strDataCount));
                            nie.setValueTitle(nie.getValueTitle().replaceAll(REAL_DATA_COUNT, strRealDataCount));

                            for (String key : keys = StoreHelper.parceTemplate(nie.getValueTitle())) {

                                InputElement ieByKey;
                                if ((ieByKey = map.get(key)) != null) {
                                    String value = getValueFromIe(map, ieByKey);

                                    nie.setValueTitle(nie.getValueTitle().replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)));
                                }

                            }

                        }

                        // подставляем значения в оригинальное значение
                        InputElement sie;
                        {
                            if (ie.getOriginalValue() == null) {
                                ie.setOriginalValue("");
                            }

                            nie.setOriginalValue(ie.getOriginalValue().replaceAll(DATA_COUNT, Integer.toString(dataCount)));
                            nie.setOriginalValue(nie.getOriginalValue().replaceAll(REAL_DATA_COUNT, Integer.toString(realDataCount)));

                            for (String key : keys = StoreHelper.parceTemplate(nie.getOriginalValue())) {

                                if (map.get(key) == null) {
                                    continue;
                                }

                                sie = map.get(key);

                                // Unlike the other parts, the original value takes the field's own
                                // original value and falls back to its value only when that is
                                // null or blank; String.valueOf turns a null value into "null".
                                String value = (sie.getOriginalValue() == null || sie.getOriginalValue().trim().isEmpty())
                                        ? String.valueOf(sie.getValue()) : sie.getOriginalValue();

                                nie.setOriginalValue(nie.getOriginalValue().replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)));
                            }

                        }

                        // Stored under the expanded key; when two entries or records expand to the
                        // same key, the later one overwrites the earlier.
                        context.put(nie.getKey(), nie);

                    }

                }

                // Advanced once per accepted record after all template entries, so every element
                // built from one record shares the same numbers.
                realDataCount++;
            }

            dataCount++;

        }

        context.execute();

    }

    /**
     * The map argument is not used; returns the value title when non-blank, else the value, else
     * "", never null.
     */
    private String getValueFromIe(Map<String, InputElement> map, InputElement sie) {
        String valueTitle;
        return (valueTitle = sie.getValueTitle()) != null && !valueTitle.trim().isEmpty() ? valueTitle
                : (sie.getValue() != null ? sie.getValue() : "");
    }

    /**
     * Every condition must hold. "name=value" requires that exact value and "name!=value" forbids
     * it; "name=" requires an empty or blank value and "name!=" a non-blank one. A field missing
     * from the record rejects it outright.
     */
    private boolean isFilterCorrect(Map<String, InputElement> map) {
        String localFilter;
        if ((localFilter = filter) == null || localFilter.trim().isEmpty()) {
            return true;
        }

        String[] ss = localFilter.split("\\;");

        String[] split;
        String s;
        String[] ss1 = split = ss;
        int length = split.length;
        for (int i = 0; i < length; i++) {
            // split drops trailing empty strings, so "c=" yields one part and selects the blank
            // checks below; a condition with no operator at all is treated like "name=".
            String[] split1 = (s = ss1[i]).split("=|(!=)");

            if (map.get(split1[0]) == null) {
                return false;
            }

            if (split1.length == 1) {

                if (s.contains("!=")) {
                    if (map.get(split1[0]).getValue() == null || map.get(split1[0]).getValue().trim().isEmpty()) {
                        return false;
                    }
                } else {
                    // A null value fails both the blank and the non-blank check.
                    if (map.get(split1[0]).getValue() == null || !map.get(split1[0]).getValue().trim().isEmpty()) {
                        return false;
                    }
                }
            } else if (split1.length == 2) {

                if (s.contains("!=")) {
                    if (split1[1].equals(map.get(split1[0]).getValue())) {
                        return false;
                    }
                } else {
                    if (!split1[1].equals(map.get(split1[0]).getValue())) {
                        return false;
                    }
                }

            }

        }

        return true;
    }

}
