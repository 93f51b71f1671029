/*
 * Converts a one-field server screen description and builds the skin screen of the type the
 * conversion names. It initialises that screen from an environment, types a value and presses
 * Next. What is handed on must be an input element holding the typed text. The skin is removed in
 * finally, before the assertion runs.
 */
package ru.torteza.module.input.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.dynamic.input.model.action.ActionBar;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.impl.TextField;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * A server form's text field, converted as SessionModule shows it, is built on the skin's letter
 * screen (no 'Filter is not specified', no null data formatter), takes a value and hands it on with Next.
 */
class ServerFormScreenTest {

    @Test
    void textFieldTakesAValue(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        FieldBar bar = new FieldBar();
        bar.addField(new TextField("acc", "Лицевой счёт:", null));
        // convertScreen returns a list of statuses; the test takes the first one for its single
        // screen.
        ScreenStatus status = ScreenConverter.convertScreen(
                new Screen("s1", "Оплата", null, new ActionBar(false, false, true), bar, null)).get(0);
        Environment env = new Environment();
        env.setMenuItem(HeadlessSkin.freeItem(new Service(1001)));
        Object sent;
        try {
            // The screen type comes from the converted description, so this lookup only works if
            // the conversion picks a type the headless skin provides.
            CommonScreen screen = CommonScreenStore.getScreen(status.getDescription().getType());
            screen.init(status.getDescription(), InputScreenHelper.createScreenInit(env, new HashMap<>()));
            // Types 42 into the field with id acc and presses Next. The result is checked below as
            // that field's input element.
            sent = HeadlessSkin.typeAndNext(screen, "acc", "42");
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
        assertEquals("42", ((InputElement) sent).getValue());
    }
}
