/*
 * Searches for a fiscal controller on a background thread while a modal dialog shows progress.
 * actionPerformed queues showing the dialog, then submits a LocalScanner. The scanner builds a
 * device for each fiscal-controller type in turn and asks it to detect its type. The first success
 * is stored in the initializator's device-type map and ends the search. A finally block always
 * posts the result text and a GUI refresh to the event thread.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import ru.torteza.configurator.ScanHardwareDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.FiscalControllerPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

public class ScanFiscalControllerListener implements ActionListener {
	private final JFrame owner;
	private final FiscalControllerPanel panel;
	private final LazyInitializator initializator;
	private final ExecutorService executorService;
	/**
	 * Created on first use and reused for later searches.
	 */
	private ScanHardwareDialog dialog;

	public ScanFiscalControllerListener(JFrame owner, FiscalControllerPanel panel, LazyInitializator initializator,
			ExecutorService executorService) {
		this.owner = owner;
		this.panel = panel;
		this.initializator = initializator;
		this.executorService = executorService;
	}

	private ScanHardwareDialog getDialog() {
		if (dialog == null) {
			dialog = new ScanHardwareDialog(owner, true);
			dialog.setLocationRelativeTo(null);
		}
		return dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				getDialog().getInfoLabel().setText(Messages.get("ScanFiscalControllerListener.wait"));
				getDialog().getModeLabel().setText(Messages.get("listener.test-connection.result.wait"));
				getDialog().getCloseButton().setEnabled(false);
				getDialog().setVisible(true);
			}
		});
		// The dialog is modal, so it is queued with invokeLater above and the search is submitted
		// without waiting for the dialog to close.
		executorService.submit(new LocalScanner());
	}

	private class LocalScanner implements Runnable {
		/**
		 * Written on the worker thread and read by the event-thread task that the finally block
		 * posts.
		 */
		private String res;

		@Override
		public void run() {
			// The not-found text stays as the result unless some type is detected.
			res = Messages.get("main.scan.notfound");
			panel.getSerialSNTextField().setText("");
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					getDialog().getCloseButton().setEnabled(false);
					getDialog().getProgressBar().setIndeterminate(true);
				}
			});
			try {
			// Types are tried in the order getByDeviceClass returns them, so an earlier type wins
			// when several would respond.
			for (DeviceType type : DeviceType.getByDeviceClass(DeviceClass.FiscalController)) {
				Device d;
				// A type for which the factory returns null is skipped.
				if ((d = DeviceFactory2.createCknoFiscalDevice(type)) != null) {
					try {
						d.detectType(true);
						// The result names the type reported after detection, which may differ
						// from the loop's candidate type.
						res = Messages.get("main.scan.found") + " " + d.getType().getName();
						initializator.getDeviceTypes().put(DeviceClass.FiscalController, d.getType());
						break;
					} catch (NoSuchDeviceException e) {
						// A type that is not found removes any stored controller type, then the
						// loop tries the next one. Any other exception leaves the loop, but the
						// finally block still runs.
						initializator.getDeviceTypes().remove(DeviceClass.FiscalController);
					}
				}
			}
			} finally {
			// Runs even when the loop throws, so the dialog is always re-enabled and shows the
			// current result text.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					getDialog().getCloseButton().setEnabled(true);
					getDialog().getProgressBar().setIndeterminate(false);
					getDialog().getInfoLabel().setText(res);
					getDialog().getModeLabel().setText(Messages.get("listener.scan-hardware.finish-thread"));
					initializator.updateGui();
				}
			});
			}
		}
	}
}
