/*
 * Abstract base that forwards the fiscal controller and device methods shown here to the
 * controller field. Subclasses must assign controller before any of these methods runs, because
 * every shown method dereferences it.
 */
package ru.torteza.hardware.device.fcontroller;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.BaseFiscalController;
import ru.torteza.fcontroller.FiscalController;
import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.device.Device;
import ru.torteza.system.util.PathUtils;

public abstract class FiscalControllerAdapter implements Device, FiscalController, DeviceApi {
    /**
     * Left unset here; assigning it is up to subclasses, and a call made while it is still null
     * throws NullPointerException.
     */
    protected BaseFiscalController controller;
    /**
     * Resolved through PathUtils when the instance is created; none of the methods shown here read
     * it.
     */
    protected File dataFile =
            PathUtils.getFilePath("/data/fiscal-controller/fiscal-controller.obj");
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
