/*
 * Checks that RotatingNumbersScreen.init completes when the description lists a NumericField
 * followed by a CheckBoxField. There is no assertion, so any exception thrown by init fails the
 * test. The setup installs HeadlessSkin on a temp terminal folder and puts a StubKeyboardDevice in
 * as the KeyboardDevice instance. The service limits and the commission-free menu item reach the
 * screen through the Environment.
 */
package ru.torteza.skin.smoke.content.universal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;

import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.EmptyValidator;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;

class RotatingNumbersScreenTest {

    @Test
    void numericFieldBeforeACheckBoxInits(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        try {
            NumericField number = new NumericField();
            number.setId("acc");
            number.setUnitCount(5);
            number.setKeyboard(new Keyboard());
            // The numeric field gets a Keyboard, an EmptyValidator and a VoidFilter, so none of
            // these is null when init builds the screen.
            number.setValidator(new EmptyValidator());
            number.setFilter(new VoidFilter());
            CheckBoxField agree = new CheckBoxField();
            agree.setId("agree");
            List<IdentityField> fields = new ArrayList<>();
            fields.add(number);
            fields.add(agree);
            // The description is named "NumbersScreen" and holds the two fields in this order:
            // number first, then the check box.
            ScreenDescription desc = new ScreenDescription("NumbersScreen");
            desc.setSequence(new FieldSequence(fields));
            Service service = new Service(1001);
            service.setMinSum(new Sum(100));
            service.setMaxSum(new Sum(1500000));
            Environment env = new Environment();
            // Here the service reaches the screen init only through the menu item. Unlike the
            // four-argument call in BaseScreenTest, createScreenInit gets just the environment and
            // an empty map.
            env.setMenuItem(HeadlessSkin.freeItem(service));
            new RotatingNumbersScreen().init(desc, InputScreenHelper.createScreenInit(env, new HashMap<>()));
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
    }
}
