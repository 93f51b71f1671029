/*
 * Tests the coin acceptor that the LazyInitializator holds a device type and serial port for.
 * actionPerformed asks ApiFactory for a device API. Only a ValidatorApi leads to a
 * ValidatorActionTask being run through the TaskExecutor. The task opens, tests and closes the
 * device and returns either the ValidatorInfo or the exception it caught. onResult then shows the
 * firmware and a success message, or resets the label and reports the failure through getDialog.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.CoinPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.SerialPort;

/**
 * Tests the coin acceptor selected on the coin panel.
 */
public class TestCoinListener implements ActionListener {

    private final LazyInitializator initializator;
    private final CoinPanel panel;
    private final TaskExecutor taskExecutor;
    private final Logger log;

    public TestCoinListener(final LazyInitializator initializator,
                            final CoinPanel panel, final TaskExecutor taskExecutor) {
        this.initializator = initializator;
        this.panel = panel;
        this.taskExecutor = taskExecutor;
        // This is the same "scanner" logger that ScanAllHardwareListener configures without
        // additivity.
        log = Logger.getLogger("scanner");
    }

    public void actionPerformed(ActionEvent e) {
        DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.CoinAcceptor);
        SerialPort sp = initializator.getSerialPort(DeviceClass.CoinAcceptor);
        SerialDeviceApi serialDeviceApi = ApiFactory.createDeviceApi(dt, sp);
        // When no API comes back, or the API is not a validator, only the error dialog is shown
        // and no task runs.
        if (serialDeviceApi != null && (serialDeviceApi instanceof ValidatorApi)) {

            taskExecutor.execute(new ValidatorActionTask((ValidatorApi) serialDeviceApi));
        }
        else {
            initializator.getDialog(B.get("listener.coinacceptor.create.err"), true);
        }
    }

    private class ValidatorActionTask extends Task {

        private final ValidatorApi api;

        public ValidatorActionTask(ValidatorApi api) {
            this.api = api;
        }

        /**
         * Failures are returned as the Exception object instead of being thrown. onResult treats
         * anything that is not a ValidatorInfo as a failure.
         */
        public Object execute() {
            try {
                log.info(B.get("listener.coinacceptor.start"));
                api.open();
                api.test();
                log.info(B.get("listener.coinacceptor.finish"));
                return api.getValidatorInfo();
            } catch (Exception e) {
                return e;
            } finally {
                // close runs even when open or test threw.
                api.close();
            }
        }

        public void onResult(Object object) {
            if (object instanceof ValidatorInfo) {
                ValidatorInfo info = (ValidatorInfo) object;
                panel.getFirmwareLabel().setText(info.getFirmware());
                initializator.getDialog(B.get("listener.coinacceptor.exec.succsess"), true);
            } else {
                // Restores the label's default text from the resource bundle so no firmware from
                // an earlier test remains.
                panel.getFirmwareLabel().setText(B.get("CoinPanel.firmwareLabel.text"));
                // The failure text is the message followed by the object's toString; for an
                // exception that is its class name and, when present, ": " and its message.
                initializator.getDialog(B.get("listener.coinacceptor.exec.fail") + object, true);
            }
        }
    }
}
