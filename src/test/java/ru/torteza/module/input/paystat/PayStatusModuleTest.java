/*
 * Checks the payment status module's date check against a fixed NOW, and the dialog text shown
 * when the server does not find a payment. The date tests call the static checkDate directly. The
 * message test swaps the static component factory for a proxy that records each dialog's text, and
 * sets it back to null in finally.
 */
package ru.torteza.module.input.paystat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.point.Dealer;
import ru.torteza.srv.api.oth.FindOperationResult;

class PayStatusModuleTest {

    /**
     * A fixed moment keeps the date arithmetic independent of the clock.
     */
    private static final Date NOW = new GregorianCalendar(2024, Calendar.MARCH, 10, 14, 0).getTime();

    @Test
    void acceptsDaysBackAndDatesWithinThreeDays() throws Exception {
        // A bare number is read as days back from NOW, keeping the time of day: 2 gives NOW minus
        // two days at the same hour. A dd.MM.yyyy date two days back is also accepted.
        Date twoDaysBack = PayStatusModule.checkDate("2", NOW);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 8, 14, 0).getTime(), twoDaysBack);
        assertNotNull(PayStatusModule.checkDate("08.03.2024", NOW));
    }

    @Test
    void rejectsFutureAndTooOldDates() throws Exception {
        // The day after NOW, a date three days back and a count of 4 all give null. Text in
        // neither form throws ParseException.
        assertNull(PayStatusModule.checkDate("11.03.2024", NOW));
        assertNull(PayStatusModule.checkDate("07.03.2024", NOW));
        assertNull(PayStatusModule.checkDate("4", NOW));
        assertThrows(java.text.ParseException.class, () -> PayStatusModule.checkDate("yesterday", NOW));
    }

    @Test
    void paymentNotFoundShowsItsTextWithTheDealersSupport() throws Exception {
        List<Object> texts = new ArrayList<>();
        ClassLoader loader = getClass().getClassLoader();
        Object dialog = Proxy.newProxyInstance(loader, new Class<?>[] {DialogScreen.class}, (p, m, a) -> null);
        Field factory = ComponentFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        // The proxy factory records its second argument on every call, which is the dialog text,
        // and returns a dialog proxy whose methods do nothing.
        factory.set(null, Proxy.newProxyInstance(loader, new Class<?>[] {AbstractComponentFactory.class}, (p, m, a) -> {
            texts.add(a[1]);
            return dialog;
        }));
        PayStatusModule module = new PayStatusModule((AppContext) Proxy.newProxyInstance(loader, new Class<?>[] {AppContext.class}, (p, m, a) -> null));
        Environment env = new Environment();
        Dealer dealer = new Dealer();
        dealer.setSupport("phone:100");
        env.setDealer(dealer);
        Field environment = PayStatusModule.class.getDeclaredField("environment");
        environment.setAccessible(true);
        environment.set(module, env);
        FindOperationResult notFound = new FindOperationResult();
        notFound.setState(-1); // as the server answers a payment it does not find
        try {
            // PayStatusRequest is an inner class created on the module; onComplete is fed the
            // not-found result directly.
            module.new PayStatusRequest("9001234567", 10000, "15.12.2026", "99").onComplete(notFound);
        } finally {
            // The factory field is static, so it is reset here to keep the proxy from reaching
            // other tests.
            factory.set(null, null);
        }

        // Exactly one dialog text is expected: the not-found message followed by the dealer's
        // support string from the environment.
        assertEquals(List.of("Платёж не найден. Справки: phone:100"), texts);
    }
}
