/*
 * Tests the configured cash acceptor. actionPerformed creates a driver for the CashAcceptor device
 * type and serial port and, if it is a ValidatorApi, runs a ValidatorActionTask through the
 * executor. The task opens the device, runs its test and returns the validator info. onResult then
 * writes the firmware into the validator panel's label, or restores the label's default text and
 * shows a failure dialog.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.ValidatorPanel;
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

public class TestValidatorListener implements ActionListener {
	private final LazyInitializator initializator;
	private final ValidatorPanel panel;
	private final TaskExecutor taskExecutor;
	/**
	 * Messages go to the logger named scanner.
	 */
	private final Logger log;
	
	public TestValidatorListener(LazyInitializator initializator, ValidatorPanel panel, TaskExecutor taskExecutor) {
		this.initializator = initializator;
		this.panel = panel;
		this.taskExecutor = taskExecutor;
		this.log = Logger.getLogger("scanner");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.CashAcceptor);
		SerialPort sp = initializator.getSerialPort(DeviceClass.CashAcceptor);
		SerialDeviceApi serialDeviceApi = ApiFactory.createDeviceApi(dt, sp);
		if (serialDeviceApi != null && serialDeviceApi instanceof ValidatorApi) {
			taskExecutor.execute(new ValidatorActionTask((ValidatorApi)serialDeviceApi));
		} else {
			initializator.getDialog(B.get("listener.cashacceptor.create.err"), true);
		}
	}
	
	private class ValidatorActionTask extends Task {
		private final ValidatorApi api;
		
		
		public ValidatorActionTask(ValidatorApi api) {
			this.api = api;
		}

		@Override
		public Object execute() {

			// Start and finish are logged around open and test. On failure the exception is
			// returned instead, and the device is closed on every path.
			try {
				log.info(B.get("listener.cashacceptor.start"));
				api.open();
				api.test();
				log.info(B.get("listener.cashacceptor.finish"));
				return api.getValidatorInfo();
			} catch (Exception e) {
				return e;
			} finally {
				api.close();
			}
		}

		@Override
		public void onResult(Object object) {
			// A null info also takes the failure branch and appears as the text null in the
			// dialog.
			if(object instanceof ValidatorInfo) {
				ValidatorInfo info = ((ValidatorInfo)object);
				panel.getFirmwareLabel().setText(info.getFirmware());
				initializator.getDialog(B.get("listener.cashacceptor.exec.succsess"), true);
			} else {
				panel.getFirmwareLabel().setText(B.get("ValidatorPanel.firmwareLabel.text"));
				initializator.getDialog(B.get("listener.cashacceptor.exec.fail")+object, true);
			}
		}
		
	}

}
