/*
 * Base for fiscal devices that exposes a wrapped BaseFiscalController through the FiscalController
 * interface, passing each call straight to it. Subclasses must assign controller before any call,
 * or each method throws NullPointerException. It also provides a default state file path and a
 * logger named fcontroller, which subclasses can hand to the controller they create.
 */
package ru.torteza.hardware.device.fiscal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.BaseFiscalController;
import ru.torteza.fcontroller.FiscalController;
import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.device.DeviceInfoProvider;
import ru.torteza.system.util.PathUtils;

public abstract class AbstractFiscalDevice implements FiscalController, Device, DeviceInfoProvider {
    /**
     * Assigned by the subclass constructor; nothing in this class creates it.
     */
    protected BaseFiscalController controller;
    protected File file = PathUtils.getFilePath("/data/fiscal-controller/fiscal-controller.obj");
    protected Logger logger = Logger.getLogger("fcontroller");

    @Override
    public void registerCashIn(Integer sum) {
        controller.registerCashIn(sum);
    }

    @Override
    public void registerCashOut(Integer sum) {
        controller.registerCashOut(sum);
    }

    @Override
    public void addListener(FiscalControllerListener listener) {
        controller.addListener(listener);
    }

    @Override
    public FiscalControllerStatus getStatus() {
        return controller.getStatus();
    }

    @Override
    public void open() throws IOException {
        controller.open();
    }

    @Override
    public void close() {
        controller.close();
    }

    @Override
    public List<Thread> getThreads() {
        return controller.getThreads();
    }
}
