/*
 * Writes form XML into a JUnit temp folder and reads it back in one of two ways: through
 * FormCache, which picks the file for a service id and locale, or directly from a string through
 * FormParser.parseString. Every check walks the parsed Form's screen sequence down to its first
 * field, so the results depend on the order in which screens and fields are written. Each test
 * gets its own folder, which is also passed as the last argument of parseString.
 */
package ru.torteza.parser.uni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * J13: the data-entry form of a service is found in the forms folder (the service's own file in the
 * customer's language first, then the file of its hundred) and becomes its screens and sum screen.
 */
class FormCacheTest {

    /**
     * Builds one form element for the given service with a single ten-digit text field. Only the
     * title changes, so a test can tell which file a form was read from. In Java source '\\d{10}'
     * becomes \d{10} in the XML.
     */
    private static String form(int serviceId, String title) {
        return "<form service-id='" + serviceId + "' max-sum-limit='15000'>"
                + "<text-field id='id1' title='" + title + "' max-len='10' keyboard='digital'>"
                + "<verify><rule regex='\\d{10}'/></verify></text-field></form>";
    }

    @Test
    void serviceFormIsFoundAndParsed(@TempDir Path dir) throws Exception {
        Path forms = Files.createDirectories(dir.resolve("forms"));
        // 12xx.xml holds services 1234 and 1250, while 1234_de.xml holds only a German form of
        // 1234.
        Files.writeString(forms.resolve("12xx.xml"), "<forms>" + form(1234, "Account") + form(1250, "Contract") + "</forms>");
        Files.writeString(forms.resolve("1234_de.xml"), "<forms>" + form(1234, "Konto") + "</forms>");
        FormCache cache = new FormCache(forms.toFile(), Files.createDirectories(dir.resolve("data")).toFile());

        // There is no English file for 1234, so under Locale.ENGLISH the form comes from 12xx.xml
        // and carries the title "Account".
        Form form = cache.getForm((short) 1234, Locale.ENGLISH);
        ScreenDescription screen = form.getScreenSequence().getScreens().get(0);
        TextField account = (TextField) screen.getSequence().getFields().get(0);
        assertEquals("Account", account.getTitle());
        // The rule \d{10} accepts "9001234567" (ten digits) and rejects "900123" (six digits).
        assertTrue(account.getValidator().validate("9001234567"));
        assertFalse(account.getValidator().validate("900123"));
        // The screen's type matches the field's keyboard value 'digital'.
        assertEquals("digital", screen.getType());
        assertEquals("15000", form.getMaxSumLimit());
        // The XML declares no sum screen, yet the form still has a sum description of type "sum".
        assertEquals("sum", form.getSumDescription().getType());

        // Under Locale.GERMAN the service's own file 1234_de.xml wins over 12xx.xml, which gives
        // "Konto".
        assertEquals("Konto", cache.getForm((short) 1234, Locale.GERMAN).getScreenSequence().getScreens().get(0)
                .getSequence().getFields().get(0).getTitle());
        // Service 1250 has no file of its own, so it is found only in 12xx.xml.
        assertEquals("Contract", cache.getForm((short) 1250, Locale.ENGLISH).getScreenSequence().getScreens().get(0)
                .getSequence().getFields().get(0).getTitle());
        // No file holds service 999, and the lookup throws instead of returning null.
        assertThrows(FormNotFoundException.class, () -> cache.getForm((short) 999, Locale.ENGLISH));
    }

    @Test
    void formTextKeepsItsLettersWhateverEncodingTheXmlDeclares(@TempDir Path dir) throws Exception {
        // The declaration names windows-1251, but the text is already a Java string. The title
        // must come back unchanged, so the declared encoding must not be applied to it a second
        // time.
        String xml = "<?xml version='1.0' encoding='windows-1251'?><forms>" + form(1234, "Лицевой счёт") + "</forms>";

        Form form = new ru.torteza.parser.uni.elements.FormParser().parseString(xml, "1234", dir.toFile());

        assertEquals("Лицевой счёт", form.getScreenSequence().getScreens().get(0).getSequence().getFields().get(0).getTitle());
    }

    @Test
    void popupFieldHoldsTheFieldsWrittenInIt(@TempDir Path dir) throws Exception {
        String xml = "<forms><form service-id='1234'><popup-field message='Pick'>"
                + "<text-field id='id1' title='Account' max-len='10' keyboard='digital'><verify><rule regex='\\d{10}'/></verify></text-field>"
                + "<barcode-scanner on-success='next'><barcode-parser type='block'/></barcode-scanner></popup-field></form></forms>";

        // The popup-field is parsed as the form's first screen.
        ScreenDescription popup = new ru.torteza.parser.uni.elements.FormParser().parseString(xml, "1234", dir.toFile())
                .getScreenSequence().getScreens().get(0);

        assertEquals("popup", popup.getType());
        // Only one field is counted, even though a barcode-scanner is also written inside the
        // popup-field, so the scanner is not listed among the screen's fields.
        assertEquals(1, popup.getSequence().getFields().size());
        assertEquals("Account", popup.getSequence().getFields().get(0).getTitle());
    }

    @Test
    void placeholderTakesItsNameAsId(@TempDir Path dir) throws Exception {
        String xml = "<forms><form service-id='1234'><group-field message='m'><placeholder name='gap' width='2'/></group-field></form></forms>";

        // The placeholder has no id attribute, so its name 'gap' is what getId returns.
        assertEquals("gap", new ru.torteza.parser.uni.elements.FormParser().parseString(xml, "1234", dir.toFile())
                .getScreenSequence().getScreens().get(0).getSequence().getFields().get(0).getId());
    }
}
