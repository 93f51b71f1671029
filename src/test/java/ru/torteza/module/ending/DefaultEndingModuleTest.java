/*
 * Runs the default ending against a headless skin, a cached smoke component factory, a queue
 * stored in the temporary home and a context proxy that closes each dialog at once, then checks
 * what lands in the queue. The pack carries a payback to a phone service with 30 of change. The
 * ending must queue exactly one operation for that service, with the phone's raw digits and 30
 * out, and clear the session's keeper.
 */
package ru.torteza.module.ending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payback.PaybackModule;
import ru.torteza.module.present.Presentable;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.factory.SmokeComponentFactory;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * The default ending: once its completion dialog closes, the change of a payment paid back to a
 * phone (type 8) goes out as the phone's payment and leaves the session.
 */
class DefaultEndingModuleTest {

    @Test
    void changeToThePhoneIsPaidOutAfterTheDialog(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        // The component factory is swapped through its static field. The cached factory is loaded
        // by name, its constructor made accessible, and it is wrapped round the smoke factory.
        Field factory = ComponentFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        // the kiosk's factory: the skin's behind its cache, which inits each dialog it hands out
        Constructor<?> cached = Class.forName("ru.torteza.gui.factory.CachedComponentFactory")
                .getDeclaredConstructor(AbstractComponentFactory.class);
        cached.setAccessible(true);
        factory.set(null, cached.newInstance(new SmokeComponentFactory()));
        QueueStore queue = new QueueStore(home.resolve("queue.obj").toString(), null);
        // Operations sent to the queued connector end up in this queue store, which is read at the
        // end of the test.
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(), queue, false);
        Shell shell = (Shell) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Shell.class},
                (p, m, a) -> null);
        AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> {
                    // Each dialog is shown on a shell whose every call does nothing and then has
                    // its default action run, so the ending goes on without waiting.
                    if ("showDialog".equals(m.getName())) {
                        ((DialogInterface) a[0]).show(shell);
                        ((DialogInterface) a[0]).processDefaultActon(); // as the dialog's timer closes it
                    }
                    // Apart from the client interface, which is the queued connector, every call
                    // returns null.
                    return "getClientInterface".equals(m.getName()) ? server : null;
                });
        try {
            Service phone = new Service(2001);
            Pack pack = new Pack();
            pack.setService(new Service(1001));
            pack.setPaybackType(8);
            pack.setPaybackService(phone);
            // The element's value is the raw digits and its fourth argument the formatted number;
            // the queued form must carry the raw digits.
            pack.setPaybackData(new InputElement("id1", "Телефон", "9001234567", "(900) 123-45-67", 0));
            pack.setSumResult(new SumResult(new Sum(100.0), new Sum(), new Sum(70.0), new Sum(70.0), new Sum(),
                    new Sum(30.0), null, null));
            Session.getInstance().setPack(pack);
            Keeper change = new Keeper();
            // The keeper holds the 30 of change that the ending pays to the phone.
            change.addPayback(new Sum(30.0), false);
            Session.getInstance().setCurrentKeeper(change);
            Environment env = new Environment();
            env.setLocale(new Locale("ru"));
            env.setReinitModule(new PaybackModule(ctx));
            env.setPresentModule((Presentable) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Presentable.class}, (p, m, a) -> null));

            new DefaultEndingModule(ctx).onEnding(env);
            // Waits until events already posted to the Swing queue have run, so work the ending
            // left there is done before the queue is read.
            EventQueue.invokeAndWait(() -> { });
        } finally {
            HeadlessSkin.remove(terminalDir);
        }

        Operation[] operations = queue.getOperations();
        assertEquals(1, operations.length);
        assertEquals(2001, operations[0].getService().getId());
        assertEquals("9001234567", operations[0].getForm().get("id1"));
        assertEquals(new Sum(30.0), operations[0].getSumResult().getOut());
        assertNull(Session.getInstance().getCurrentKeeper());
    }
}
