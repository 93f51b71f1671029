/*
 * Each test builds an environment whose redirect proxy only records a run, triggers a redirect to
 * service 5 from one caller, and expects exactly one run.
 */
package ru.torteza.module.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.payment.BasePaymentModule;

/**
 * A redirect asked for while the environment carries a redirect proxy runs that proxy, from the
 * input modules, the payment modules and the print modules' helper alike.
 */
class RedirectProxyTest {

    /**
     * A fresh list per test, since JUnit makes a new test instance for each test method.
     */
    private final List<String> runs = new ArrayList<>();

    private Environment env() {
        Environment env = new Environment();
        env.setRedirectProxy(() -> runs.add("redirect"));
        return env;
    }

    @Test
    void inputModuleRunsTheProxy() {
        AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> null);
        EmptyInputModule module = new EmptyInputModule(ctx);
        module.env = env();
        module._redirect(5);
        assertEquals(List.of("redirect"), runs);
    }

    @Test
    void paymentHelperRunsTheProxy() {
        // The helper returns true here, with the proxy run once.
        assertTrue(PaymentHelper.redirectToService(5, null, env(), null));
        assertEquals(List.of("redirect"), runs);
    }

    @Test
    void paymentModuleRunsTheProxy() {
        // A minimal payment module that allows redirects, does nothing on payment or cancel, and
        // exposes the protected redirectToService call.
        class Payment extends BasePaymentModule {
            Payment() { super(null); }
            @Override public boolean canRedirect() { return true; }
            @Override protected void runPayment(Environment e, CommonSumScreen s, KeeperListener l) { }
            @Override public void cancel(Action2 action) { }
            void redirect() { redirectToService(5); }
        }
        Payment module = new Payment();
        // The environment field is set directly, without starting the module.
        module.environment = env();
        module.redirect();
        assertEquals(List.of("redirect"), runs);
    }
}
