/*
 * Binds an environment that has a print operation and an ending module to a DelayedPrintModule.
 * One calls list logs each enqueue on the proxied print queue, each end on the proxied ending
 * module, and the run of the cancel intent. The print queue answers getPrinterType with Kkm and
 * null for everything else, and the context hands the queue out only for getPrinterQueue. Binding
 * is expected to print and end once, and a later cancel to add only "intent", with no second print
 * or end.
 */
package ru.torteza.module.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;

/**
 * A print module that has printed and handed the payment on runs the intent of a later cancel.
 */
class DelayedPrintModuleTest {

    @Test
    void cancelAfterPrintingRunsTheIntentAndPrintsNoMore(@TempDir Path dir) throws Exception {
        // The reference manager is one per process and keeps the terminal directory it first saw.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        // A point is set only when the shared manager has none, so one set by another test stays
        // in place.
        if (ReferenceManager.getInstance().getPoint() == null) {
            ReferenceManager.getInstance().setPoint(new Point());
        }
        ClassLoader loader = getClass().getClassLoader();
        List<String> calls = new ArrayList<>();
        Object queue = Proxy.newProxyInstance(loader, new Class<?>[] {PrintQueue.class}, (p, m, a) -> {
            if ("enqueue".equals(m.getName())) {
                calls.add("print");
            }
            // Every other queue method returns null.
            return "getPrinterType".equals(m.getName()) ? PrinterType.Kkm : null;
        });
        AppContext ctx = (AppContext) Proxy.newProxyInstance(loader, new Class<?>[] {AppContext.class},
                (p, m, a) -> "getPrinterQueue".equals(m.getName()) ? queue : null);
        Service service = new Service(1001);
        Pack pack = new Pack();
        pack.setService(service);
        // The pack for the same service is placed in the session singleton before the module is
        // bound.
        Session.getInstance().setPack(pack);
        Environment env = new Environment();
        env.setLocale(new Locale("ru"));
        Operation receipt = new Operation();
        receipt.setService(service);
        env.setPrintOperation(receipt);
        env.setEndingModule((EndingModule) Proxy.newProxyInstance(loader, new Class<?>[] {EndingModule.class},
                (p, m, a) -> {
                    if ("end".equals(m.getName())) {
                        calls.add("end");
                    }
                    return null;
                }));
        DelayedPrintModule module = new DelayedPrintModule(ctx);
        module.bindEnvironment(env);
        // Both steps happen inside bindEnvironment, with the print before the end.
        assertEquals(List.of("print", "end"), calls);

        module.cancel(new Action2() {
            @Override
            public void execute() {
                calls.add("intent");
            }

            @Override
            public int getType() {
                // TYPE_DEFAULT is the type constant that the anonymous Action2 inherits.
                return TYPE_DEFAULT;
            }
        });
        assertEquals(List.of("print", "end", "intent"), calls);
    }
}
