/*
 * Cuts a scanned string into named fields by fixed character positions. Each rule in BlockInit
 * gives a key and a begin/end range, and each range becomes one input element, in rule order. A
 * null init is rejected when the parser is constructed.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.InputElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockParser implements BarcodeParser {
    public static final long serialVersionUID = 0L;

    private BlockInit init;

    @JsonCreator
    public BlockParser(@JsonProperty("init") BlockInit init) {
        if (init == null) {
            throw new NullPointerException();
        }

        this.init = init;
    }

    /**
     * A null data string or a null rule array gives an empty element list rather than an error.
     * Example: a rule with begin 2 and end 5 applied to "ABCDEFG" gives "CDE".
     */
    public BarcodeData2 parse(String data) throws BarcodeException {
        List<InputElement> result = new ArrayList<InputElement>();

        if (init.getRules() != null && data != null) {
            final BlockRule[] rules;
            final int length = (rules = init.getRules()).length;
            for (int i = 0; i < length; ++i) {
                final BlockRule br;
                // Rejects empty or reversed ranges and ranges that run past the end of the data.
                // An end equal to the data length is allowed because substring's end index is
                // exclusive. A negative begin is not checked here and makes substring throw.
                if ((br = rules[i]).getKey() == null || br.getBegin() >= br.getEnd() || br.getEnd() > data.length()) {
                    throw new BarcodeException("Key void or rule invalid");
                }

                final String value = data.substring(br.getBegin(), br.getEnd());
                final InputElement ie;
                (ie = new InputElement(br.getKey(), br.getTitle(), value, value, br.getFlags())).setOriginalValue(value);
                result.add(ie);
            }
        }

        final BarcodeData2 bd2;
        (bd2 = new BarcodeData2()).setElements(result);
        return bd2;
    }

    public BlockInit getInit() {
        return init;
    }
}
