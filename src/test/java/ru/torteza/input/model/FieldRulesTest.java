package ru.torteza.input.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.input.model.field.barcode.mur.ERCParser;
import ru.torteza.input.model.field.table.TableColumn;
import ru.torteza.input.model.field.text.JsValidator;
import ru.torteza.input.model.field.text.Mod11Validator;

class FieldRulesTest {

    private static TableColumn column(double width) {
        TableColumn c = new TableColumn();
        c.setWidth(width);
        return c;
    }

    @Test
    void columnWidthsBecomePercentsOfTheirTotal() {
        List<TableColumn> cols = Arrays.asList(column(1), column(1), column(2));
        TableColumn.calculateWidths(cols);
        assertEquals(25.0, cols.get(0).getWidth(), 1e-9);
        assertEquals(50.0, cols.get(2).getWidth(), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> TableColumn.calculateWidths(Arrays.asList(column(0))));
    }

    @Test
    void checkDigitValidatorsTakeDigitsOnly() {
        Mod11Validator v = new Mod11Validator();
        assertTrue(v.validate("1236"));
        assertFalse(v.validate("1237"));
        assertFalse(v.validate("12a6"));
        assertFalse(v.validate(null));
    }

    @Test
    void scriptValidatorHandsItsScriptAndTheValueToTheEngine() {
        // the engine is the test stand-in ru.torteza.validators.js.StdJsValidator
        assertTrue(new JsValidator("\\d{3}").validate("123"));
        assertFalse(new JsValidator("\\d{3}").validate("12a"));
        assertFalse(new JsValidator("[a-z]+").validate("123"));
    }

    @Test
    void rBarcodeGivesTheInsuranceSum() throws Exception {
        // "012" in base 43 is 45; "7P" is the checksum of "R012"
        InputElement insurance = new ERCParser().parse("R0127P").getElements().get(0);
        assertEquals("insurance", insurance.getKey());
        assertEquals("45", insurance.getValue());
    }

    @Test
    void helpTextKeepsADollarSignOfAValue() {
        assertEquals("Сумма: 100$", StoreHelper.processHelpTemplate("Сумма: ${sum}",
                Collections.<String, Object>singletonMap("sum", "100$")).get(SoftwareType.Any));
    }
}
