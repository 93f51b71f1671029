/*
 * Checks that an IPP printer that found no print service recovers once a default service appears.
 * LatePrinterLookup is registered as a PrintServiceLookup provider: it lists no services and
 * returns its proxy service as the default only while plugged is true. The test disconnects with
 * no printer present, sets plugged, disconnects again, and expects the renderer to be online and
 * not in error.
 */
package ru.torteza.hardware.device.print.ipp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

import org.junit.jupiter.api.Test;

class IppPrinterTest {

    /** A default printer that appears only once it is switched on. */
    static final class LatePrinterLookup extends PrintServiceLookup {
        /**
         * volatile so a change made by the test thread is seen by any thread that asks the lookup.
         */
        volatile boolean plugged;
        /**
         * Proxy PrintService named receipt whose hashCode and equals are identity-based, so it
         * compares consistently; every other method returns null.
         */
        final PrintService service = (PrintService) Proxy.newProxyInstance(
                PrintService.class.getClassLoader(), new Class<?>[] {PrintService.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                        case "toString":
                            return "receipt";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });

        @Override
        public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
            return new PrintService[0];
        }

        @Override
        public PrintService[] getPrintServices() {
            return new PrintService[0];
        }

        @Override
        public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
            return new MultiDocPrintService[0];
        }

        @Override
        public PrintService getDefaultPrintService() {
            // A null default means no printer, the state the first disconnect should see.
            return plugged ? service : null;
        }
    }

    @Test
    void printerFoundLaterIsNoLongerInError() throws Exception {
        LatePrinterLookup lookup = new LatePrinterLookup();
        // The provider stays registered for the rest of the JVM because PrintServiceLookup has no
        // way to unregister it; resetting plugged in finally leaves it reporting no default.
        PrintServiceLookup.registerServiceProvider(lookup);
        try {
            IppPrinter printer = new IppPrinter("no such printer", false, null, new DefaultIppPrintable());
            printer.disconnect();
            // Another provider may already supply a default printer, so the error check runs only
            // when the lookup finds none.
            if (PrintServiceLookup.lookupDefaultPrintService() == null) {
                assertTrue(printer.getRenderer().isError());
            }
            lookup.plugged = true;
            // With plugged now true, this second disconnect must leave the renderer online and out
            // of error.
            printer.disconnect();
            assertTrue(printer.getRenderer().isOnline());
            assertFalse(printer.getRenderer().isError());
        } finally {
            lookup.plugged = false;
        }
    }
}
