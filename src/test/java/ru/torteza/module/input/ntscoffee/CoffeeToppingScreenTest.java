/*
 * Drives two private steps of the coffee sale module without a running machine. Each test installs
 * the skin in a temporary home, creates the image store, and builds the module on a recording
 * context. It then fills, through the set helper, the private fields those steps read, since the
 * module is never started. The first test shows the sugar screen for a recipe and captures what
 * Next hands on through a replaced screen listener. The second starts payment for the same recipe
 * through a proxy payment module, which records the session's operation sum on onEnter.
 */
package ru.torteza.module.input.ntscoffee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.util.XmlguiImageStore;

import coffee.machine.model.Drink;
import coffee.machine.model.Topping;
import coffee.machine.model.answer.GetRecipeAnswer;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * A recipe with a topping: CoffeeSaleModule2's coffee-info-topping screen, built by the skin, hands
 * on both the sugar and the topping number at Next.
 */
class CoffeeToppingScreenTest {

    @Test
    void nextHandsOnSugarAndToppingNumber(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        XmlguiImageStore.createInstance("smoke"); // as the skin's preferences make it
        Map<String, String> sent = new HashMap<>();
        try {
            // The recording context collects shown screens in a list the test does not read.
            CoffeeSaleModule2 module = new CoffeeSaleModule2(HeadlessSkin.recordingContext(new ArrayList<>()));
            Environment env = new Environment();
            env.setLocale(new Locale("ru"));
            env.setMenuItem(HeadlessSkin.freeItem(new Service(4001)));
            set(module, "environment", env);
            set(module, "locale", env.getLocale());
            set(module, "menuItems", new ArrayList<>());
            set(module, "toppings", new HashMap<Integer, Topping>());
            // showSugarScreen is private and takes the drink. It is invoked only after the four
            // fields above are set, because nothing else fills them.
            Method show = CoffeeSaleModule2.class.getDeclaredMethod("showSugarScreen", Drink.class);
            show.setAccessible(true);
            // The recipe answer carries the name Latte and a price of 120.0; both tests use the
            // same recipe.
            show.invoke(module, new Drink(new GetRecipeAnswer(0, 2, "Latte", null, 120.0, 2, true, 1, null)));

            // The built screen is read from the private currentScreen field and given a new
            // listener, so Next delivers its data map to the test rather than to the module.
            Field current = CoffeeSaleModule2.class.getDeclaredField("currentScreen");
            current.setAccessible(true);
            CommonScreen screen = (CommonScreen) current.get(module);
            screen.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancel) {
                    // Each value in the data map is an input element keyed by field id, and only
                    // its value is kept for the comparison.
                    data.forEach((id, e) -> sent.put(id, ((InputElement) e).getValue()));
                }
            });
            HeadlessSkin.nextButton(screen).doClick();
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
        // Exactly two entries are expected: the sugar and the topping number, with nothing else.
        assertEquals(Map.of("sugar", "2", "toppingNo", "1"), sent);
    }

    @Test
    void drinkGoesToPaymentWhenTheMachineGaveNoToppings(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        XmlguiImageStore.createInstance("smoke"); // as the skin's preferences make it
        List<Sum> paid = new ArrayList<>();
        try {
            CoffeeSaleModule2 module = new CoffeeSaleModule2(HeadlessSkin.recordingContext(new ArrayList<>()));
            Environment env = new Environment();
            env.setLocale(new Locale("ru"));
            env.setMenuItem(HeadlessSkin.freeItem(new Service(4001)));
            // On onEnter, the payment proxy records the operation sum of the session's current
            // pack; other calls return null. That is how the test sees the drink reach payment,
            // and at what price.
            env.setPaymentModule((PaymentScreenHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PaymentScreenHandler.class}, (p, m, a) -> {
                        if ("onEnter".equals(m.getName())) {
                            paid.add(Session.getInstance().getPack().getOperationSum());
                        }
                        return null;
                    }));
            set(module, "environment", env);
            set(module, "locale", env.getLocale());
            set(module, "menuItems", new ArrayList<>());
            set(module, "toppings", new HashMap<Integer, Topping>());
            Method start = CoffeeSaleModule2.class.getDeclaredMethod("startPayment", Drink.class);
            start.setAccessible(true);
            // The toppings map is empty, so the expected sum is the recipe price alone, 120.0.
            start.invoke(module, new Drink(new GetRecipeAnswer(0, 2, "Latte", null, 120.0, 2, true, 1, null)));
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
        assertEquals(List.of(new Sum(120.0)), paid);
    }

    /**
     * getDeclaredField finds only fields declared on CoffeeSaleModule2 itself; a field inherited
     * from a superclass would throw here.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = CoffeeSaleModule2.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
