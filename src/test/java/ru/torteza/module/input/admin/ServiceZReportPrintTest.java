/*
 * Drives the service menu's Z report button end to end without hardware. System properties point
 * the terminal directory at a temporary directory and the app home at the project's home
 * directory. A proxy print queue captures whatever is enqueued, and the Z report storage is reset
 * so it holds one saved snapshot of a single note. After the click, the one captured custom
 * document is rendered as a POS printer document, and its first page is checked for the report
 * title and the total. Both properties are restored in finally.
 */
package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * The service menu's Z report button prints each saved service Z report through the custom
 * template that the home ships (home/templates/default/custom/service-z-report).
 */
class ServiceZReportPrintTest {

    @Test
    void savedReportPrintsFromTheShippedTemplate(@TempDir Path dir) throws Exception {
        // System.setProperty returns the previous value, which the finally block puts back. The
        // app home is resolved against the working directory, so the test must run from the
        // project root.
        String terminalDir = System.setProperty("terminal.dir", dir.toString());
        String appHome = System.setProperty("app.home", Path.of("home").toAbsolutePath().toString());
        List<Object> queued = new ArrayList<>();
        ClassLoader loader = getClass().getClassLoader();
        // Proxy standing in for the print queue. Calls to enqueueCustomData are captured by their
        // first argument; every other call does nothing and returns null.
        Object queue = Proxy.newProxyInstance(loader, new Class<?>[] {PrintQueue.class}, (p, m, a) -> {
            if ("enqueueCustomData".equals(m.getName())) {
                queued.add(a[0]);
            }
            return null;
        });
        // The context answers getPrinterQueue with the proxy queue and returns null for every
        // other method.
        AppContext ctx = (AppContext) Proxy.newProxyInstance(loader, new Class<?>[] {AppContext.class},
                (p, m, a) -> "getPrinterQueue".equals(m.getName()) ? queue : null);
        try {
            ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
            storage.saveCurrentSnapshot(); // what earlier tests counted goes to the archive, then away
            storage.clearAllSnapshots();
            Keeper payment = new Keeper();
            // One note of Sum 10000, count 1, so the snapshot's cash total is that single note.
            // The printed total must therefore read as new Sum(10000).
            payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 1);
            storage.getCurrentSnapshot().addZCashSum(payment); // as the payment module counts it
            storage.saveCurrentSnapshot(); // as the observer saves it on its interval
            AdminInputModule module = new AdminInputModule(ctx);
            // Collection handlers for the note box and the coin box are set before the button is
            // used. Each cash box stores to its own file in the temporary directory.
            module.setCollectionHandlers(new MoneyCollector(new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor)),
                    new MoneyCollector(new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor)));
            // adminScreen is private, so reflection reaches the screen whose main panel holds the
            // Z report button. doClick fires the button's action on the calling thread, so the
            // queue holds the document when the next line runs.
            Field screen = AdminInputModule.class.getDeclaredField("adminScreen");
            screen.setAccessible(true);
            ((BaseAdminScreen) screen.get(module)).getAdminPanel().getMainPanel().getZReportButton().doClick();

            assertEquals(1, queued.size());
            CustomData doc = (CustomData) queued.get(0);
            // The render data names the template carried by the captured document. The next
            // assertion treats a null result as a missing template.
            RenderData data = new RenderData(); // as the print queue gives it for a custom document
            data.setDeviceClass(DeviceClass.PosPrinter);
            data.setRenderName(doc.getTemplate());
            String[] pages = RenderManager.renderingCustomData(DeviceType.GenericPosPrinter, doc, data);
            assertNotNull(pages, "the template is found");
            // The total is built from the same Sum as the payment, so the expected text follows
            // however Sum formats itself.
            assertTrue(pages[0].contains("Сервисный Z-отчёт") && pages[0].contains("Итого: " + new Sum(10000)), pages[0]);
        } finally {
            HeadlessSkin.restore("terminal.dir", terminalDir);
            HeadlessSkin.restore("app.home", appHome);
        }
    }
}
