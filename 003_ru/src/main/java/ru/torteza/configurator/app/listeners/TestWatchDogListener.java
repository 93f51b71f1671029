/*
 * Tests the watchdog by sending it a reset. On action it builds settings from the panel, asks
 * WatchDogFactory for a device on the watchdog's device type and serial port, and runs the reset
 * as a task on the TaskExecutor. The task returns either null or the exception it caught, and
 * onResult shows a success or a failure dialog. If the factory returns null, an error dialog is
 * shown and no task is run.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.WatchDogPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.serial.SerialPort;

/**
 * 点击了执行动作发出一个  复位命令 看能不能做
 * Listener for test watch dog
 *
 */
public class TestWatchDogListener implements ActionListener {

    private final LazyInitializator initializator;
    private final WatchDogPanel panel;
    private final TaskExecutor taskExecutor;

    public TestWatchDogListener(LazyInitializator initializator, WatchDogPanel panel, TaskExecutor taskExecutor) {
        this.initializator = initializator;
        this.panel = panel;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.WatchDog);
        SerialPort sp = initializator.getSerialPort(DeviceClass.WatchDog);

        WatchDogSettings wds = new WatchDogSettings();
        // An empty modem channel field leaves the settings at their defaults. Non-numeric text
        // makes parseInt throw here, before any device is created.
        if (!panel.getModemChannelTextField().getText().isEmpty()) {
            wds.setModemChannel(Integer.parseInt(panel.getModemChannelTextField().getText()));
        }

        WatchDog wd;
        // A null result means the factory could not build a watchdog for this type and port.
        if ((wd = WatchDogFactory.create(dt, sp, wds)) != null) {
            taskExecutor.execute(new WatchDogActionTask(wd));
        } else {
            initializator.getDialog(Messages.get("listener.watchdog.create.err"), true);
            return;
        }
    }

    private class WatchDogActionTask extends Task {

        private final WatchDog watchDog;

        public WatchDogActionTask(WatchDog watchDog) {
            this.watchDog = watchDog;
        }

        @Override
        public Object execute() {
            // Exceptions are returned as the result rather than thrown, so onResult can report
            // them. A null result means the reset went through.
            try {
                watchDog.reset();
            } catch (Exception ex) {
                return ex;
            }
            return null;
        }

        @Override
        public void onResult(Object object) {
            if (object == null) {
                initializator.getDialog(Messages.get("listener.watchdog.exec.succsess"), true);
                return;
            }
            // The failure text is followed by the exception's string form.
            initializator.getDialog(Messages.get("listener.watchdog.exec.fail") + object, true);
        }
    }
}
