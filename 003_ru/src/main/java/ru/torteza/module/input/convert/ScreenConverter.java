/*
 * Converts a dynamic-input Screen into a one-entry list of ScreenStatus that wraps a
 * UniScreenDescription, turning text, numeric and selector fields into their input-model
 * counterparts. convertScreen first scans the fields for any non-blank error message; if one
 * exists, only fields carrying an error are converted. The three field converters share one
 * pattern: strip colons from the title, give the shared description that title if it still has
 * none, then copy properties, filling defaults for missing values. collectSumPurchaseCodes is
 * separate and gathers the codes of numeric fields flagged as sum-purchase.
 */
package ru.torteza.module.input.convert;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldType;
import ru.torteza.dynamic.input.model.field.impl.NumericField;
import ru.torteza.dynamic.input.model.field.impl.SelectorElement;
import ru.torteza.dynamic.input.model.field.impl.SelectorField;
import ru.torteza.dynamic.input.model.field.impl.TextField;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;

public final class ScreenConverter {
    
    private static Logger LOG = Logger.getLogger("pay");

    /**
     * The screen must be non-null. The result is empty when there is no field bar or field list;
     * otherwise it holds exactly one status. The fields are walked twice: once to decide the
     * filter mode, then again to convert them.
     */
    public static List<ScreenStatus> convertScreen(Screen screen) {
        LOG.info("Convert screen: " + screen);
        List<ScreenStatus> ret = new LinkedList<ScreenStatus>();
        if (screen.getFieldBar() == null || screen.getFieldBar().getFields() == null) {
            return ret;
        }
        // A message of only whitespace does not count as an error, so a field whose message is "
        // " does not switch the screen into error-only mode.
        boolean hasError = false;
        for (Field f : screen.getFieldBar().getFields()) {
            if (f instanceof CommonField) {
                CommonField cf = (CommonField) f;
                if (cf.getErrorMessage() != null && !cf.getErrorMessage().trim().isEmpty()) {
                    hasError = true;
                    break;
                }
            }
        }
        // Buttons are added only when an action bar exists. In that case Exit is always present
        // and Next and Prev follow hasNext and hasPrev. Without an action bar the map stays empty.
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        if (screen.getActionBar() != null) {
            if (screen.getActionBar().hasNext()) {
                buttons.put("Next", new ButtonInit(null));
            }
            if (screen.getActionBar().hasPrev()) {
                buttons.put("Prev", new ButtonInit(null));
            }
            buttons.put("Exit", new ButtonInit(null));
        }
        UniScreenDescription usd = new UniScreenDescription();
        usd.setButtons(buttons);
        usd.setTitle(screen.getTitle());
        usd.setSubtitle(screen.getSubtitle());
        List<IdentityField> fs = new LinkedList<IdentityField>();
        // The status starts with a null message; the second loop fills it in.
        ScreenStatus status = new ScreenStatus(usd, null);
        for (Field f : screen.getFieldBar().getFields()) {
            if (f instanceof CommonField) {
                CommonField cf = (CommonField) f;
                // when some field reports an error, only the fields with errors are shown
                if (!hasError || (hasError && cf.getErrorMessage() != null && !cf.getErrorMessage().trim().isEmpty())) {
                    // Each cast assumes the subclass matches the reported FieldType. Other types
                    // are logged and produce no field.
                    if (f.getType() == FieldType.TEXT) {
                        fs.add(convertTextField((TextField) f, usd));
                    } else if (f.getType() == FieldType.NUMERIC) {
                        fs.add(convertNumericField((NumericField) f, usd));
                    } else if (f.getType() == FieldType.SELECTOR) {
                        fs.add(convertSelectorField((SelectorField) f, usd));
                    } else {
                        LOG.debug("FieldType unknown");
                    }
                }
                // The message comes from the first CommonField whose error message is non-null,
                // whether or not that field was shown. Once set, it is never replaced.
                if (status.getMessage() == null) {
                    status.setMessage(cf.getErrorMessage());
                }
            }
        }
        // The fields keep the order of the field bar, minus any that were filtered out or skipped.
        usd.setSequence(new FieldSequence(fs));
        ret.add(status);
        return ret;
    }

    /**
     * getInfo() and getState() must be non-null. For example, title "Account:" becomes "Account",
     * and it also becomes the screen title if the screen has none yet. The max length defaults to
     * 40. Help falls back to the hint when help is null or empty.
     */
    private static IdentityField convertTextField(TextField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.text.TextField tf = new ru.torteza.input.model.field.text.TextField();
        tf.setId(val.getCode());
        tf.setTitle(title);
        tf.setPrefix(val.getPrefix());
        tf.setPostfix(val.getPostfix());
        tf.setErrorMessage(val.getErrorMessage());
        tf.setMaxLength((val.getMaxLength() == null) ? 40 : val.getMaxLength());
        tf.setExampleValue(val.getInfo().getExample());
        tf.setHelp((val.getInfo().getHelp() == null || val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHint() : val.getInfo().getHelp());
        tf.setReadOnly(val.getState().isReadonly());
        // A null or blank regex is replaced by "^.*$", which accepts any input.
        tf.setValidator(new RegexValidator(Collections.singletonList((val.getRegex() == null || val.getRegex().trim().isEmpty())?"^.*$":val.getRegex()), null));
        // Any-type keyboard with the ru, en and symb layouts, starting in upper case.
        tf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList("ru", "en", "symb"), KeyboardCase.Upper, true, null));
        tf.setDefaultValue((String)val.getValue());
        tf.setFilter(new VoidFilter());
        tf.setDataFormatter(new VoidFormatter());
        tf.setModificator(new VoidModificator());
        return tf;
    }

    /**
     * getInfo() must be non-null and the value must be a String or null. The unit count of 5 and
     * decimal count of 2 are fixed for every numeric field, whatever the source says.
     */
    private static IdentityField convertNumericField(NumericField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.numeric.NumericField nf = new ru.torteza.input.model.field.numeric.NumericField();
        nf.setId(val.getCode());
        nf.setTitle(title);
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setDefaultValue((String) val.getValue());
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, null));
        nf.setModificator(new VoidModificator());
        nf.setHelp((val.getInfo().getHelp() == null || val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHint() : val.getInfo().getHelp());
        List<Range> rs = new LinkedList<Range>();
        // Missing bounds default independently. For example, min null and max 500 give a single
        // range from 0 to 500; both null give 0 to 15000.
        rs.add(new Range((val.getMin() == null)?0.0f:val.getMin(), (val.getMax() == null)?15000.0f:val.getMax()));
        nf.setValidator(new NumericRangeValidator(rs));
        nf.setFilter(new VoidFilter());
        nf.setDataFormatter(new VoidFormatter());
        return nf;
    }

    /**
     * getElements() and getInfo() must be non-null. Selector items keep the order of the source
     * elements.
     */
    private static IdentityField convertSelectorField(SelectorField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.selector.SelectorField sf = new ru.torteza.input.model.field.selector.SelectorField();
        sf.setId(val.getCode());
        sf.setTitle(title);
        List<SelectorItem> items = new LinkedList<SelectorItem>();
        for (SelectorElement el : val.getElements()) {
            SelectorItem si = new SelectorItem(el.getTitle(), el.getValue());
            items.add(si);
        }
        StaticStore store = new StaticStore(items);
        sf.setStore(store);
        sf.setHelp((val.getInfo().getHelp() == null || val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHint() : val.getInfo().getHelp());
        return sf;
    }
    
    /**
     * A null screen yields null rather than an empty set; a screen without fields yields an empty
     * set. Codes shared by several flagged fields appear once.
     */
    public static Set<String> collectSumPurchaseCodes(Screen screen){
        if(screen == null) return null;
        Set<String> s = new HashSet<String>();
        if (screen.getFieldBar() == null || screen.getFieldBar().getFields() == null) {
            return s;
        }
        for(Field f : screen.getFieldBar().getFields())
        {
            if(f instanceof NumericField)
            {
                NumericField nf = (NumericField)f;
                if(nf.isSumPurchase()) s.add(nf.getCode());
            }
        }
        return s;
    }
}
