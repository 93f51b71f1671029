/*
 * Starts the empty input module for a service with no fields under a headless skin and catches the
 * sum screen it passes to the payment handler. Checks that no error was reported and that three
 * labels carry the expected texts. Errors go to a recording problem notifier, which is reset in
 * finally together with the skin.
 */
package ru.torteza.module.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.Widget;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.content.universal.BaseScreen;

/**
 * A service without input fields: the empty module hands its payment to the sum screen, which the
 * skin builds from its layout and fills with the skin's texts and the payment's id1.
 */
class EmptyInputModuleTest {

    @Test
    void sumScreenShowsTextsAndId1OfThePayment(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        List<Exception> errors = new ArrayList<>();
        // Errors reported during the start are collected so the test can assert there were none;
        // the other notices are ignored.
        ProblemNotifier.setDefaultNotifier(new ProblemNotifier() {
            @Override protected void onError(Exception ex) { errors.add(ex); }
            @Override public void onProblem(String message) { }
            @Override protected void onProblemOnce(String message) { }
            @Override protected void onRequestRestart(String cause) { }
        });

        // Every call on this context returns null.
        AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> null);
        MenuItem item = HeadlessSkin.freeItem(new Service());
        item.getService().setMaxSum(new Sum(1000000));
        Environment env = new Environment();
        env.setMenuItem(item);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        CommonSumScreen[] shown = new CommonSumScreen[1];
        // The handler proxy keeps the screen given as the second argument of onEnter and answers
        // everything else with null.
        env.setPaymentModule((PaymentScreenHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PaymentScreenHandler.class}, (p, m, a) -> {
                    if ("onEnter".equals(m.getName())) {
                        shown[0] = (CommonSumScreen) a[1];
                    }
                    return null;
                }));
        try {
            // Runs with a null second argument; the screen has been caught through onEnter by the
            // time this returns.
            new EmptyInputModule(ctx)._start(env, null);
        } finally {
            ProblemNotifier.setDefaultNotifier(null);
            HeadlessSkin.remove(terminalDir);
        }

        assertEquals(List.of(), errors);
        assertNotNull(shown[0]);
        // The id1 element comes from the first payment in the session's pack; the label only has
        // to end with its value.
        InputElement id1 = (InputElement) Session.getInstance().getPack().getPayments().get(0).getData().get("id1");
        assertTrue(label(shown[0], "valueID1Label").endsWith(id1.getValue()));
        assertEquals("Комиссия", label(shown[0], "commissionLabel"));
        assertEquals("К зачислению", label(shown[0], "outSumLabel"));
    }

    /**
     * Finds a named component inside the screen's private contentPanel and returns its text; the
     * component must be a JLabel.
     */
    private static String label(CommonSumScreen screen, String name) throws Exception {
        Field content = BaseScreen.class.getDeclaredField("contentPanel");
        content.setAccessible(true);
        return ((JLabel) Widget.findComponentInParent(name, (Widget) content.get(screen))).getText();
    }
}
