package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 *
 * Actions:
 * 1) data. Собирает несколько элементов в Data объект. Пример: {"action": "pack", "params": {"type": "data",
 * "key": "[somekey]", "elements": "[somekey1],[somekey2]"}}
 * 2) nested. Собирает несколько  элементов в Nested Data объект. Пример: {"action": "pack", "params": {"additive": "true",
 * "type": "nested", "key": "[somekey]", "elements": "[somekey1],[somekey2]"}}
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pack implements ActionElement {

    public static final long serialVersionUID = 0L;

    // Тип объекта который собираем. Возможные значения: nested, data.
    private String type;

    /*
     Ключ объекта который собираем, для data - результирующий data, для nested
     список nested data объектов (при additive == true - существующий список в контексте).
    */
    private String key = "";

    // Ключи элементов для сбора
    private String elements;

    /*
     Для nested: при additive == true новые nested данные добавляются
     в существующий список, взятый из контекста по ключу key.
    */
    private boolean additive;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public void setKey(String key) {
        // A null key becomes the empty string, so execute never uses null as the target key.
        if (key == null) key = "";
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getElements() {
        return elements;
    }

    public void setElements(String elements) {
        this.elements = elements;
    }

    public boolean isAdditive() {
        return additive;
    }

    public void setAdditive(boolean additive) {
        this.additive = additive;
    }

    @Override
    public String toString() {
        return "Pack{" +
                "type=" + type +
                ", key=" + key +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {


        // Keys in elements are separated by commas and used exactly as written, with no trimming.
        // Elements must be set for both types.
        if ("nested".equals(type)) {
            List<Data> datas = new LinkedList<>();
            for (String key : elements.split(",")) {
                Object object = context.getData().get(key);
                // Missing keys and values that are not Data are skipped, so the packed list may be
                // empty.
                if (object instanceof Data) {
                    datas.add((Data) object);
                }
            }

            if (additive) {
                Object o = context.get(this.key);
                // Additive mode needs a list already stored under key. That list is extended in
                // place, and nothing new is put into the context.
                if (!(o instanceof List)) {
                    throw new ExecuteException("Nested data does not contain a key " + this.key);
                }
                List<Data> nested = (List<Data>) o;
                nested.addAll(datas);
            } else {
                context.put(this.key, datas);
            }

        } else if ("data".equals(type)) {

            Object o = context.getData().get(this.key);


            // With nothing stored under key, packing starts from an empty Data.
            if (o == null) o = new Data(new LinkedList());

            if (!(o instanceof Data)) {
                throw new ExecuteException(o + " is not Data");
            }

            Data data = (Data) o;

            Map<String, InputElement> map = StoreHelper.convert(data.getElements());


            for (String key : elements.split(",")) {
                Object el = context.getData().get(key);
                if (el instanceof InputElement) {
                    InputElement e = (InputElement) el;
                    // Entries are keyed by the context key they were read from. A key already
                    // present in the Data is overwritten.
                    map.put(key, e);
                }
            }
            data.setElements(StoreHelper.convertNoClear(map));
            context.put(this.key, data);
        } else {
            throw new ExecuteException("Unknown pack type");
        }

        // The script continues only when packing succeeded, because every error above is thrown
        // before this point.
        context.execute();
    }

}
