/*
 * Extracts named fields from a scan with regular expressions. The whole input is first checked
 * against the optional validation pattern. Then each RegexRule's pattern is searched in the input,
 * and its first hit becomes an input element, optionally converted between number bases. A rule
 * marked bind must match; any other rule that finds nothing is skipped.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.InputElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegexParser implements BarcodeParser {
    public static final long serialVersionUID = 0L;

    private RegexInit init;

    @JsonCreator
    public RegexParser(@JsonProperty("init") RegexInit init) {
        if (init == null) {
            throw new IllegalArgumentException();
        } else {
            this.init = init;
        }
    }

    public BarcodeData2 parse(String data) throws BarcodeException {
        List<InputElement> result = new ArrayList<InputElement>();
        if (init.getRules() != null && data != null) {
            // String.matches needs the whole string to match, not just a part of it. Validation
            // runs only when rules exist, so a null rule array also skips it.
            if (init.getValidateRule() != null && !data.matches(init.getValidateRule())) {
                throw new BarcodeException("Validation failed");
            }

            final RegexRule[] rules;
            final int length = (rules = init.getRules()).length;
            for (int i = 0; i < length; ++i) {
                final RegexRule rr;
                if ((rr = rules[i]).getKey() == null || rr.getRegex() == null) {
                    throw new BarcodeException("Key or regex are empty");
                }

                try {
                    final Pattern p;
                    final Matcher m;
                    // find takes the first match anywhere in the data. Each rule's pattern is
                    // compiled again on every call to parse.
                    if ((m = (p = Pattern.compile(rr.getRegex())).matcher(data)).find()) {
                        // With a capture group the first group is used, otherwise the whole match.
                        // For example, the pattern "ID(\\d+)" on "xID42y" gives "42". If group 1
                        // took no part in the match, the value is null.
                        String value = m.groupCount() > 0 ? m.group(1) : m.group(0);
                        if (rr.getConvertFrom() != null && rr.getConvertTo() != null) {
                            final Integer radixFrom = rr.getConvertFrom();
                            final Integer radixTo = rr.getConvertTo();
                            // Example: converting from radix 16 to radix 10 turns "ff" into "255".
                            // Text that is not a number in the source radix, a null value, or a
                            // source radix outside 2..36 throws NumberFormatException, which is
                            // wrapped below.
                            value = Long.toString(Long.parseLong(value, radixFrom), radixTo);
                        }

                        final InputElement ie;
                        (ie = new InputElement(rr.getKey(), rr.getTitle(), value, value, rr.getFlags())).setOriginalValue(value);
                        result.add(ie);
                    } else if (rr.isBind()) {
                        throw new BarcodeException("Rule parsing error");
                    }
                } catch (NumberFormatException ex) {
                    // Only number-format failures are wrapped here. A malformed pattern throws
                    // PatternSyntaxException, which passes through unwrapped.
                    throw new BarcodeException(ex);
                }
            }
        }

        final BarcodeData2 bd2;
        (bd2 = new BarcodeData2()).setElements(result);
        return bd2;
    }

    public RegexInit getInit() {
        return init;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RegexParser{");
        sb.append("init=").append(init);
        sb.append('}');
        return sb.toString();
    }
}
