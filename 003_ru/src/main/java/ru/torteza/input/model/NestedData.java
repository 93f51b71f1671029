package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

/**
 * A named list of records inside a Data (for example the services or meters a server answer
 * holds); unpacked into the context under its id.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NestedData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<Data> data;

    public NestedData() {
    }

    public NestedData(String id, List<Data> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NestedData{id=" + id + ", data=" + data + '}';
    }
}
