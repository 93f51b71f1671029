/*
 * Totals one numeric field across a list of nested data records held in the context and stores the
 * total as text under resultKey. execute checks its three keys and fetches the list under
 * inputData. For each record it converts the elements to a map, lets isFilterCorrect decide
 * whether the record counts, and adds the field's value. The total is written with an empty key
 * title before the context continues.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Действие "сумма". Суммирует поле внутри nested({@link ru.torteza.input.model.Data#Data(java.util.List)}) данных.
 * field1=value1;field2!=value2 фильтр.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sum implements ActionElement {

    public static final long serialVersionUID = 0L;

    private String key;
    private String resultKey;
    private String inputData;
    private String filter;

    public String getFilter() {
        return filter;
    }

    public String getInputData() {
        return inputData;
    }

    public String getKey() {
        return key;
    }

    public String getResultKey() {
        return resultKey;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        if (key == null) throw new ExecuteException("Key not set");
        if (resultKey == null) throw new ExecuteException("Result key not set");
        if (inputData == null) throw new ExecuteException("InputData not set");

        // Anything other than a List, null included, throws; the list's entries are cast to Data
        // without a check.
        Object object = context.getData().get(inputData);
        if (object instanceof List) {
            float sum = 0;
            List<Data> elements = (List<Data>) object;
            for (Data data : elements) {
                Map<String, InputElement> map = StoreHelper.convert(data.getElements());
                if (data.getElements() != null) {
                    if (isFilterCorrect(map)) {
                        InputElement el = map.get(key);
                        if (el != null) {
                            try {
                                String string = el.getValue();
                                if (string != null && !string.trim().isEmpty()) {
                                    // A decimal comma is accepted: "2,5" parses as 2.5, so the
                                    // values "10" and "2,5" give "12.5". Blank values and records
                                    // without the field are skipped.
                                    string = string.replace(',', '.');
                                    // Each value is parsed as a double, but the running total is
                                    // kept as a float, so the result has float precision.
                                    sum = (float) (sum + Double.parseDouble(string));
                                }
                            } catch (NumberFormatException e) {
                                throw new ExecuteException("Invalid value of the sum", e);
                            }
                        }
                    }
                }
            }
            context.put(resultKey, new InputElement(resultKey, "", Float.toString(sum)));
            context.execute();
        } else {
            throw new ExecuteException(object + " is not NestedData");
        }
    }

    /**
     * Clauses are separated by ';' and all must hold; a clause whose field is missing from the
     * record fails the whole filter.
     */
    private boolean isFilterCorrect(Map<String, InputElement> map) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        for (String f : filter.split("\\;")) {
            // The regex splits at "=" or "!=", e.g. "status!=closed" gives ["status", "closed"].
            // Trailing empty parts are dropped, so "status=" gives one part.
            String[] dt = f.split("=|(!=)");
            InputElement e = map.get(dt[0]);
            if (e == null) return false;
            String value = e.getValue();

            // With one part, "f!=" requires a non-blank value, while "f=" or a bare "f" requires a
            // non-null blank value.
            if (dt.length == 1) {
                if (f.contains("!=")) {
                    if (value == null || value.trim().isEmpty()) return false;
                } else {
                    if (value == null || !value.trim().isEmpty()) return false;
                }
            } else if (dt.length == 2) {

                // Values are compared exactly, without trimming; a clause that splits into more
                // than two parts only checks that the field exists.
                if (f.contains("!=")) {
                    if (dt[1].equals(value)) return false;
                } else {
                    if (!dt[1].equals(value)) return false;
                }
            }
        }
        return true;
    }
}
