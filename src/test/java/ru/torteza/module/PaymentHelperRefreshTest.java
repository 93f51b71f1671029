/*
 * Checks that the payment refresh takes a ready card reader through beginSession, initialize and
 * release in that order, and leaves a reader that is not ready untouched.
 */
package ru.torteza.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.module.input.advanced.CardReaderHolder;

class PaymentHelperRefreshTest {

    private final List<String> calls = new ArrayList<String>();

    /**
     * Answers isReady with the given flag and records every other call by method name, returning
     * null; isReady itself is never recorded.
     */
    private CardReader reader(final boolean ready) {
        return (CardReader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CardReader.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isReady")) {
                        return ready;
                    }
                    calls.add(method.getName());
                    return null;
                });
    }

    @AfterEach
    void clear() {
        // The holder is shared, so each test's reader is removed before the next test runs.
        CardReaderHolder.getInstance().setCardReader(null);
    }

    @Test
    void refreshResetsAReadyCardReaderBeforeTheLockScreen() {
        CardReaderHolder.getInstance().setCardReader(reader(true));
        PaymentHelper.refresh();
        assertEquals(List.of("beginSession", "initialize", "release"), calls);
    }

    @Test
    void refreshLeavesAnIdleCardReaderAlone() {
        CardReaderHolder.getInstance().setCardReader(reader(false));
        PaymentHelper.refresh();
        assertEquals(List.of(), calls);
    }
}
