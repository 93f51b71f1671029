/*
 * Turns barcode scans into menu navigation. The constructor registers an inner listener with the
 * shared scanner, onChange records the current module type, and scan data is acted on only while
 * that type is 1. Matched data opens the first menu item found for the barcode. Scan start and end
 * events drive a wait screen through a context that is set statically for all instances.
 */
package ru.torteza.app.context.handler;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuByBarcodeVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.menu.MenuItem;

public class BarcodeListener implements ModuleTypeListener {

    private static final long serialVersionUID = -866213032806229932L;

    private static InputModuleContext context;

    private final transient BarcodeScanner sc = BarcodeScanner.getScanner();
    /**
     * Declared volatile so that a module type written by onChange is visible to the scanner
     * callback when it runs on another thread. It starts at 0, so scans are ignored until
     * onChange(1) arrives.
     */
    private transient volatile int module;

    public BarcodeListener() {
        this.sc.addListener(new LocalBarcodeListener());
    }

    public static void setContext(InputModuleContext context) {
        BarcodeListener.context = context;
    }

    @Override
    public void onChange(int moduleType) {
        this.module = moduleType;
    }

    private class LocalBarcodeListener implements BarcodeScannerListener {

        @Override
        public void onData(String data) {
            if (data == null || (BarcodeListener.this.module != 1)) {
                // Barcodes are handled only for module type 1
                return;
            }
            data = data.trim();

            MenuByBarcodeVisitor bv = new MenuByBarcodeVisitor(data);
            // processMenu runs the visitor over the menu, and getItems returns what it collected.
            // When several items are collected, only the first is opened, with the trimmed barcode
            // passed under the "barcode" key.
            MenuUtils.processMenu(bv);
            if (!bv.getItems().isEmpty()) {
                MenuItem mi = (MenuItem) bv.getItems().get(0);
                Map<String, Object> map = new HashMap<>();
                map.put("barcode", data);
                AppEnvironment.getInstance().open(mi, map);
            }
        }

        @Override
        public void scanningProcess(boolean started) {
            // Until setContext is called, start and end events are dropped. The end event passes
            // null to showWait in place of a dialog.
            if (BarcodeListener.context != null) {
                if (started) {
                    WaitScreen dialog = ComponentFactory.getInstance().createWaitScreen(
                            LocalizedMessages.get("barcode.stage.processing"));
                    BarcodeListener.context.showWait(dialog);
                } else {
                    BarcodeListener.context.showWait(null);
                }
            }
        }
    }

}
