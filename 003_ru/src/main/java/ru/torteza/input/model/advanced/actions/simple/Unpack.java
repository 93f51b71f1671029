/*
 * Spreads data held under one context entry into separate entries so later actions can read each
 * piece by its own key. execute looks the source up under key and dispatches on type: "nested"
 * expects a list of Data and spreads every row, while "data" expects a single Data and spreads
 * either all of it or only the names listed in elements. Elements go in under their own keys and
 * nested data under its id. context.execute() runs only after unpacking succeeds, and an unknown
 * or null type throws before anything is put.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * This action prepare data to put in context
 * Data types are: List<NestedData>
 * Example:
 *
 * <code>
 * <unpack type="nested" key="repeatingDataElementId"/>
 * </code>
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Unpack implements ActionElement {

    public static final String TYPE_NESTED = "nested";
    public static final String TYPE_DATA = "data";

    public static final long serialVersionUID = 0L;

    /**
     * Type of data to unpack
     */
    private String type;
    /**
     * Key of data source
     */
    private String key = "";

    /**
     * Keys of elements to unpack;
     * They must be presented through "," ;
     * For example: "key1,key2,key3"
     * If this empty or null then all elements of packed data are puting in context.
     * Supported only for packed data
     */
    private String elements;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    /**
     * Null is stored as "", so execute never looks the source up with a null key.
     */
    public void setKey(String key) {
        if (key == null)
            key = "";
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

    @Override
    public String toString() {
        return "Unpack{" +
                "type=" + type +
                ", key=" + key +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws
            ExecuteException {
        Object dataObject = context.getData().get(key);
        // Type matching is case-sensitive: "Nested" is rejected as unknown.
        if (TYPE_NESTED.equals(type)) {
            unpackNested(context, dataObject);
        } else if(TYPE_DATA.equals(type)){
            unpackData(context, dataObject);
        }
        else {
            throw new ExecuteException("Unknown unpack type");
        }

        context.execute();
    }

    /**
     * Rows are put in list order, so when two rows share an element key the later row's put is the
     * last one made for that key.
     */
    private void unpackNested(ActionContext context, Object dataObject) throws ExecuteException {
        if (!(dataObject instanceof List))
            throw  new ExecuteException(dataObject + " is not NestedData");

        List<Data> data = (List<Data>) dataObject;
        for(Data dataEntry : data){
            putDataInContext(context, dataEntry);
        }
    }

    private void unpackData(ActionContext context, Object dataObject) throws ExecuteException {
        if (!(dataObject instanceof Data))
            throw  new ExecuteException(dataObject + " is not Data");

        Data dt = (Data) dataObject;
        if(elements!=null && !elements.trim().isEmpty()){//packing just required pieces
            // Names are split on "," without trimming, so "a, b" looks for " b"; a name matching
            // neither an element nor the nested id is skipped.
            String[] keys = elements.split(",");
            if(dt.getElements()!=null){
                Map<String, InputElement> dataMap = StoreHelper.convert(dt.getElements());
                for(String s : keys){
                    if(dataMap.get(s)!=null){
                        context.put(s, dataMap.get(s));
                    }
                }
            }
            if(dt.getNestedData()!=null){
                for(String s : keys){
                    // Nested data is put only when its id is among the requested names, e.g.
                    // elements "x,child" with nested id "child" puts it under "child".
                    if(s.equals(dt.getNestedData().getId())){
                        context.put(s, dt.getNestedData().getData());
                    }
                }
            }
        }
        else{//packing all data
            putDataInContext(context, dt);
        }
    }

    /**
     * Used by both unpack types; a null element list or null nested data is skipped rather than
     * failing.
     */
    private void putDataInContext(ActionContext context, Data data) {
        List<InputElement> elementList;
        if ((elementList = data.getElements()) != null) {
            for (InputElement ie : elementList) {
                context.put(ie.getKey(), ie);
            }
        }
        NestedData nestedData;
        if ((nestedData = data.getNestedData()) != null) {
            context.put(nestedData.getId(), nestedData.getData());
        }
    }
}
