/*
 * Parses a small scenario through ScenarioParserW3C and checks what the resulting model holds. The
 * checks cover the begin screen, action sequences with pack, set and clear-all steps, a goto
 * action, and a text field whose validator applies the regex. They also cover placeholders,
 * keyboard specs, navigation actions, XInclude of a screen file, and the home path rewrite in
 * ElementParser.processPaths. Most tests vary SCENARIO with String.replace, so each relies on the
 * replaced text appearing in it exactly as written. An unknown action element makes the whole
 * parse throw ParseException.
 */
package ru.torteza.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.simple.ClearAll;
import ru.torteza.input.model.advanced.actions.simple.Goto;
import ru.torteza.input.model.advanced.actions.simple.Pack;
import ru.torteza.input.model.advanced.actions.simple.Set;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.field.text.AutoFormatter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;

/**
 * Each test builds its own parser; adv.formatter.default is the only system property changed, and
 * it is put back afterwards.
 */
class ScenarioParserTest {

    /**
     * One screen, s1, with a three-step Next action, an exit goto to s2, and one text field, acc,
     * of up to 10 digits validated by \d{4}.
     */
    private static final String SCENARIO = "<scenario begin='s1'>"
            + "<screen id='s1' type='default' title='Payer'>"
            + "<actions><action type='Next'><pack key='p' elements='a,b'/><set key='x' value='1'/><clear-all/></action>"
            + "<goto-action type='exit' target='s2'/></actions>"
            + "<fields><text-field id='acc' title='Account' max-len='10' keyboard='digital'>"
            + "<validator><rules><rule regex='\\d{4}'/></rules></validator></text-field></fields>"
            + "</screen></scenario>";

    @Test
    void parsesScreenActionsThroughTheRegisteredParsers() throws ParseException {
        Scenario scenario = new ScenarioParserW3C().parse(SCENARIO);

        assertEquals("s1", scenario.getBegin());
        AdvancedScreenDescription screen = scenario.getScreens().get("s1");
        assertEquals("Payer", screen.getDescription().getTitle());
        // The type is looked up as "next", although the XML writes Next.
        Action next = screen.getActionMap().getActionByType("next");
        Pack pack = (Pack) next.getSequence().get(0);
        assertEquals("p", pack.getKey());
        assertEquals("a,b", pack.getElements());
        assertEquals("1", ((Set) next.getSequence().get(1)).getElement().getValue());
        assertTrue(next.getSequence().get(2) instanceof ClearAll);
        assertTrue(screen.getActionMap().getActionByType("exit").getSequence().get(0) instanceof Goto);
        TextField acc = (TextField) screen.getDescription().getSequence().getFields().get(0);
        assertEquals("Account", acc.getTitle());
        // Four digits satisfy \d{4}; two do not.
        assertTrue(acc.getValidator().validate("1234"));
        assertFalse(acc.getValidator().validate("12"));
    }

    @Test
    void placeholderKeepsItsId() throws ParseException {
        // The placeholder is added after the text field, so it is field index 1.
        Scenario scenario = new ScenarioParserW3C().parse(SCENARIO.replace("</fields>", "<placeholder id='gap' width='2'/></fields>"));

        assertEquals("gap", scenario.getScreens().get("s1").getDescription().getSequence().getFields().get(1).getId());
    }

    @Test
    void fieldWithoutDataFormatterGetsTheDefaultOfTheKioskLine() throws ParseException {
        // setProperty returns the previous value, so finally can restore it or clear the property
        // when there was none.
        String old = System.setProperty("adv.formatter.default", "auto");
        try {
            TextField acc = (TextField) new ScenarioParserW3C().parse(SCENARIO).getScreens().get("s1")
                    .getDescription().getSequence().getFields().get(0);
            // The field sets no formatter, so its formatter follows the property, which is set to
            // auto.
            assertTrue(acc.getDataFormatter() instanceof AutoFormatter);
        } finally {
            if (old == null) {
                System.clearProperty("adv.formatter.default");
            } else {
                System.setProperty("adv.formatter.default", old);
            }
        }
    }

    @Test
    void includedScreenIsReadBesideTheScenarioFile(@TempDir Path dir) throws Exception {
        // The screen element is cut out of SCENARIO, from <screen up to just before </scenario>,
        // and written as s1.xml.
        Files.writeString(dir.resolve("s1.xml"), SCENARIO.substring(SCENARIO.indexOf("<screen"), SCENARIO.indexOf("</scenario>")));
        // href is relative, and parsing the File lets it resolve beside scenario.xml.
        Path file = Files.writeString(dir.resolve("scenario.xml"),
                "<scenario begin='s1' xmlns:xi='http://www.w3.org/2001/XInclude'><xi:include href='s1.xml'/></scenario>");

        Scenario scenario = new ScenarioParserW3C().parse(file.toFile());

        assertEquals("Payer", scenario.getScreens().get("s1").getDescription().getTitle());
    }

    @Test
    void eachQuotedHomePathOfALineBecomesItsOwnFileUri() {
        // The expected value is built from the same home path, so the test holds wherever home is.
        String home = AppConfiguration.getInstance().getHomePath();
        String text = ElementParser.processPaths("<img src=\"$terminal_home/img/a.png\"> <img src=\"$terminal_home/img/b.png\">");

        // Each $terminal_home prefix is replaced by the home path, and each quoted path becomes
        // its own file URI.
        assertEquals("<img src=\"" + new File(home + "/img/a.png").toURI() + "\"> <img src=\""
                + new File(home + "/img/b.png").toURI() + "\">", text);
    }

    @Test
    void fourPartKeyboardWithoutBracketsHasItsOneLayout() throws ParseException {
        // The spec letter:ru:upper:false has four colon parts and no brackets, and it yields the
        // layout list [ru] and the case Upper.
        String scenario = SCENARIO.replace("keyboard='digital'", "keyboard='letter:ru:upper:false'");
        Keyboard keyboard = ((TextField) new ScenarioParserW3C().parse(scenario).getScreens().get("s1")
                .getDescription().getSequence().getFields().get(0)).getKeyboard();

        assertEquals(List.of("ru"), keyboard.getLayoutNames());
        assertEquals(KeyboardCase.Upper, keyboard.getDefaultCase());
    }

    @Test
    void navigationActionWithOnlyATitleIdIsRead() throws ParseException {
        // A navigation block whose action has only a type and a title-id is inserted before the
        // fields.
        String scenario = SCENARIO.replace("<fields>", "<navigation><action type='Next' title-id='t.next'/></navigation><fields>");
        Action next = new ScenarioParserW3C().parse(scenario).getScreens().get("s1").getNavigationMap().getActionByType("next");

        assertEquals("t.next", next.getTitleId());
    }

    @Test
    void unknownActionElementFailsTheScenario() {
        String bad = SCENARIO.replace("<pack key='p' elements='a,b'/>", "<no-such-action/>");
        // The pack step is replaced, so the Next action holds an element that no registered parser
        // reads.
        assertThrows(ParseException.class, () -> new ScenarioParserW3C().parse(bad));
    }
}
