/*
 * Tests the coin acceptor when its action fires. It builds a serial device from the configured
 * device type and serial port; if that device is a ValidatorDevice, a ValidatorActionTask opens
 * it, resets it and reads its firmware. The FirmwareInfo, or the exception that stopped the
 * sequence, goes to onResult. onResult updates the CoinPanel firmware label and shows a success or
 * failure dialog.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.CoinPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.SerialPort;

public class TestCoinListener implements ActionListener {

    private final LazyInitializator initializator;
    private final CoinPanel panel;
    private final TaskExecutor taskExecutor;
    private final Logger log;

    public TestCoinListener(LazyInitializator initializator, CoinPanel panel, TaskExecutor taskExecutor) {
        this.initializator = initializator;
        this.panel = panel;
        this.taskExecutor = taskExecutor;
        log = Logger.getLogger("scanner");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.CoinAcceptor);
        SerialPort sp = initializator.getSerialPort(DeviceClass.CoinAcceptor);
        Device api;
        // The device is created before any task is queued; a null result, or a device that is not
        // a ValidatorDevice, gets an error dialog and no task.
        if ((api = DeviceFactory2.createSerialDevice(dt, sp)) != null &&
                api instanceof ValidatorDevice) {
            taskExecutor.execute(new ValidatorActionTask((ValidatorDevice) api));
        } else {
            initializator.getDialog(Messages.get("listener.coinacceptor.create.err"), true);
        }
    }

    private class ValidatorActionTask extends Task {

        private final ValidatorDevice api;

        public ValidatorActionTask(ValidatorDevice api) {
            this.api = api;
        }

        @Override
        public Object execute() {
            // The firmware is read only after open and resetDevice both succeed; a failure at any
            // step returns that exception instead.
            try {
                log.info(Messages.get("listener.coinacceptor.start"));
                api.open();
                api.resetDevice();
                log.info(Messages.get("listener.coinacceptor.finish"));
                return api.readFirmware();
            } catch (Exception e) {
                return e;
            } finally {
                // close is called after every test, including when open itself threw.
                api.close();
            }
        }

        @Override
        public void onResult(Object object) {
            if(object instanceof FirmwareInfo){
                FirmwareInfo info = (FirmwareInfo) object;
                panel.getFirmwareLabel().setText(info.getFirmware());
                initializator.getDialog(Messages.get("listener.coinacceptor.exec.succsess"), true);
            }else {
                // On any result that is not FirmwareInfo, the label returns to its default
                // resource text and the failure message is followed by the object's string form,
                // such as the exception's toString.
                panel.getFirmwareLabel().setText(Messages.get("CoinPanel.firmwareLabel.text"));
                initializator.getDialog(Messages.get("listener.coinacceptor.exec.fail") + object, true);
            }
        }
    }
}
