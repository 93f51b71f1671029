/*
 * Wraps the array of fixed-position rules that configures a BlockParser. Jackson builds it through
 * the annotated constructor from a "rules" property. The array is stored as given, so changes made
 * through the returned reference reach the parser.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockInit implements Serializable {
    public static final long serialVersionUID = 0L;

    private BlockRule[] rules;

    @JsonCreator
    public BlockInit(@JsonProperty("rules") BlockRule[] rules) {
        this.rules = rules;
    }

    public BlockRule[] getRules() {
        return rules;
    }

    public void setRules(BlockRule[] rules) {
        this.rules = rules;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BlockInit{");
        // Arrays.toString prints each rule in turn and prints "null" for a null array.
        sb.append("rules=").append(Arrays.toString(rules));
        sb.append('}');
        return sb.toString();
    }
}
