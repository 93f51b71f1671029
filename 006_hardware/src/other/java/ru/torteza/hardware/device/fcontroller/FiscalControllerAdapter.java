/*
 * Passes cash registration, listener, status, open, close and thread queries straight to the
 * BaseFiscalController in the controller field, adding no logic of its own. That field starts
 * null, so a subclass must assign it before any of these methods run, or they throw
 * NullPointerException.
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

    protected BaseFiscalController controller;
    /**
     * Computed per instance at construction; nothing in this class reads it or the logger, so both
     * are left for subclasses.
     */
    protected File dataFile = PathUtils.getFilePath("/data/fiscal-controller/fiscal-controller.obj");
    protected Logger logger = Logger.getLogger("fcontroller");

    public void registerCashIn(Integer in) {
        controller.registerCashIn(in);
    }

    public void registerCashOut(Integer out) {
        controller.registerCashOut(out);
    }

    public void addListener(FiscalControllerListener listener) {
        controller.addListener(listener);
    }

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

    public List<Thread> getThreads() {
        return controller.getThreads();
    }
}
