/*
 * Generic holder for one payload value. Jackson writes and reads it only through
 * CustomDataSerializer and CustomDataDeserializer. The two type checks tell those classes which
 * tagged JSON shape to use.
 */
package ru.torteza.input.model.field.selector.custom;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonSerialize(using = CustomDataSerializer.class)
@JsonDeserialize(using = CustomDataDeserializer.class)
public class CustomData<T> implements Serializable {

    protected T data;

    /**
     * Hidden from Jackson property discovery. These are checks on the runtime subtype, not stored
     * flags.
     */
    @JsonIgnore
    public boolean isRedirect() {
        return this instanceof RedirectCustomData;
    }

    @JsonIgnore
    public boolean isSequence() {
        return this instanceof SequenceCustomData;
    }

    @Override
    public String toString() {
        return "CustomData [data=" + data + ']';
    }

}
