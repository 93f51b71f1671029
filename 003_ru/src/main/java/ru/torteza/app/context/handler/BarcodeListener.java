/*
 * Bridges barcode scanner input to menu navigation. Constructing an instance registers an inner
 * listener with the shared scanner, and onChange records the current module type. A scan is acted
 * on only while that type is 1: the trimmed text is matched against the menu, and the first
 * matching item is opened with the barcode as init data. Scanner busy status is shown as a wait
 * screen through a static ServiceContext, which setContext must supply first, or status events are
 * ignored.
 */
package ru.torteza.app.context.handler;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuByBarcodeVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.menu.MenuItem;

/**
 * Обработчик событий сканера ШК. Событие о введенных данных диспетчеризуется в AppEnvironment
 *
 */
public class BarcodeListener implements ModuleTypeListener {

    private static final long serialVersionUID = -866213032806229932L;
    /**
     * Static, so one setContext call serves every instance; it stays null until set.
     */
    private static ServiceContext context;
    private final transient ScannerBase sc = ScannerBase.getInstance();
    /**
     * Volatile because onChange writes it and the scanner listener reads it, possibly on another
     * thread.
     */
    private transient volatile int module;

    public BarcodeListener() {
        //определяем обработчик для сканера
        sc.addListener(new ScannerListener());
    }

    public static void setContext(ServiceContext context) {
        BarcodeListener.context = context;
    }

    @Override
    public void onChange(int moduleType) {
        module = moduleType;
    }

    final class ScannerListener implements ScanDataListener {

        private BarcodeListener owner;

        private ScannerListener() {
            owner = BarcodeListener.this;
        }

        @Override
        public final void onData(String data) {
            if (data == null) return;
            if (owner.module != 1) return;
            data = data.trim();
            MenuByBarcodeVisitor bv = new MenuByBarcodeVisitor(data);
            MenuUtils.processMenu(bv);

            // With several matches the first in visit order wins; with no match the scan does
            // nothing.
            if (!bv.getItems().isEmpty()) {
                MenuItem searchResult = bv.getItems().get(0);
                Map<String, Object> initData = new HashMap<String, Object>();
                initData.put("barcode", data);
                AppEnvironment.getInstance().open(searchResult, initData);
            }
        }

        @Override
        public final void onStatus(boolean inProcess) {
            if (context != null) {
                if (inProcess) {
                    WaitScreen dialog = ComponentFactory.getInstance().createWaitScreen(LocalizedMessages.get("barcode.stage.processing"));
                    context.showWait(dialog);
                } else {
                    // Passing null hides the wait screen.
                    context.showWait(null);
                }
            }
        }
    }
}
