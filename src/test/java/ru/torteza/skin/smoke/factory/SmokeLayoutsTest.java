package ru.torteza.skin.smoke.factory;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.BaseDialog;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.content.menu.LayerFactory;
import ru.torteza.skin.smoke.popup.panel.BsLockScreen;
import ru.torteza.skin.smoke.popup.panel.MessageDialogPanel;

/**
 * The kiosk's first screens, built by the skin's factory from the layouts that ship in the jar:
 * each finds the widgets its code looks up. loadPreferences also loads fonts sized to the screen,
 * so only its layout settings are made here.
 */
class SmokeLayoutsTest {

    @BeforeAll
    static void skinLayouts() throws Exception {
        // The banner places' sizes are scaled to the screen, which HeadlessSkin sets.
        HeadlessSkin.install();
    }

    @AfterAll
    static void removeSkin() throws Exception {
        HeadlessSkin.remove();
    }

    @Test
    void dialogLockAndSumScreensBuild() throws Exception {
        SmokeComponentFactory factory = new SmokeComponentFactory();
        // The error dialog puts its buttons on itself, two of them side by side.
        BaseDialog dialog = (BaseDialog) factory.createDialog(DialogType.Error, "x", 5, null, null);
        assertNotNull(dialog);
        MessageDialogPanel panel = (MessageDialogPanel) dialog.getDialogPanel();
        ClickButton ok = panel.createButton("OK");
        ClickButton cancel = panel.createButton("Cancel");
        assertNotSame(ok, cancel);
        assertTrue(SwingUtilities.isDescendingFrom(ok, panel.getPanel()));
        assertTrue(SwingUtilities.isDescendingFrom(cancel, panel.getPanel()));

        assertNotNull(new BsLockScreen().getPanel());
        assertNotNull(factory.create("sum", null));
        assertNotNull(factory.create("sum", "cashless"));
    }

    @Test
    void menuLayersBuild() {
        // The menu's buttons are sized to the screen.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the menu needs a display");
        assertNotNull(LayerFactory.createLayer("main", true));
        assertNotNull(LayerFactory.createLayer("rubric", true));
    }
}
