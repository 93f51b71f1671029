/*
 * Runs a hardware scan over ports on a background thread while a modal dialog shows live progress.
 * init chooses the device classes to scan and clears the dialog; actionPerformed then shows the
 * dialog and submits a LocalScanner to the executor. The scanner calls DeviceScanner.scanPorts and
 * hands the found devices to the initializator on the event thread. LocalObserver receives
 * progress callbacks from the scanner and renders them as an HTML table in the dialog.
 * LocalCancelListener stops the shared scanner. The dialog is created once and reused across
 * scans.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.configurator.ScanHardwareDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.hardware.scan.ConfigDeviceFilter;
import ru.torteza.hardware.scan.ScanListener2;
import ru.torteza.hardware.scan.DeviceScanner;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;
import ru.torteza.ppp.ConnectionManager;

public class ScanAllHardwareListener implements ActionListener {
	private final JFrame owner;
	private final ExecutorService executorService;
	private final DeviceScanner scanner;
	private final ScanListener2 observer;
	private ScanHardwareDialog dialog;
	private LocalScanner localScanner;
	private final Logger log = Logger.getLogger("scanner");
	/**
	 * Null means scan every device class; it is also logged that way.
	 */
	private List<DeviceClass> deviceClasses;
	private final LazyInitializator initializator;
	private final ConnectionManager manager;
	/**
	 * Port names listed in the dialog as red rows and passed to scanPorts.
	 */
	private final Set<String> blacklist;

	public ScanAllHardwareListener(JFrame owner, ExecutorService executorService, LazyInitializator initializator,
			ConnectionManager manager, Set<String> blacklist) {
		// With additivity off, log4j does not pass this logger's events to parent appenders.
		log.setAdditivity(false);
		this.owner = owner;
		this.executorService = executorService;
		this.initializator = initializator;
		this.manager = manager;
		observer = new LocalObserver();
		scanner = new DeviceScanner(observer, ConfigDeviceFilter.getInstance());
		this.blacklist = blacklist;
	}

	public void init(DeviceClass... dc) {
		// A null array, an empty array and a single null element all mean scan everything. For
		// example, init() leaves the list null, while init(DeviceClass.Modem) gives a one-element
		// list.
		if (dc == null || dc.length == 0 || (dc.length == 1 && dc[0] == null)) {
			deviceClasses = null;
		} else {
			deviceClasses = Arrays.asList(dc);
		}
		// Clears the table left by a previous scan.
		getDialog().getInfoLabel().setText("");
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		log.info(Messages.get("listener.scan-hardware.start") + deviceClasses);
		// The dialog is modal, so calling setVisible directly on the event thread would block here
		// until the dialog closed. Queuing it lets this method return and submit the scan first.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				getDialog().getInfoLabel().setText(Messages.get("ScanAllHardwareListener.disconnetion.wait"));
				getDialog().getModeLabel().setText(Messages.get("listener.test-connection.result.wait"));
				// Close stays disabled until the scan reports completion.
				getDialog().getCloseButton().setEnabled(false);
				getDialog().setVisible(true);
			}

		});
		// Each click creates a new scanner task; the field keeps only the latest one.
		localScanner = new LocalScanner();
		executorService.submit(localScanner);
	}

	private ScanHardwareDialog getDialog() {
		// The dialog is created lazily, so the cancel listener is attached only once.
		if (dialog == null) {
			dialog = new ScanHardwareDialog(owner, true);
			dialog.getCancelButton().addActionListener(new LocalCancelListener());
			dialog.setLocationRelativeTo(null);
		}
		return dialog;
	}

	private class LocalScanner implements Runnable {
		@Override
		public void run() {
			// All connections are dropped before probing whenever modems may be scanned, which
			// includes scanning every class.
			if ((deviceClasses == null) || deviceClasses.contains(DeviceClass.Modem)) {
				manager.disconnectAll();
			}
			log.info(Messages.get("listener.scan-hardware.start-thread")
					+ (deviceClasses == null ? Messages.get("listener.scan-hardware.all") : deviceClasses));
			// This call blocks the worker thread until the scan ends and returns each port with
			// the device type detected on it.
			final Map<BasePort, DeviceType> devs = scanner.scanPorts(deviceClasses, null, null, blacklist);
			// The result is applied on the event thread because processScanResult follows GUI
			// updates here.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getDialog().getCloseButton().setEnabled(true);
					getDialog().getModeLabel().setText(Messages.get("listener.scan-hardware.finish-thread"));
					initializator.processScanResult(deviceClasses, devs);
				}
			});
		}
	}

	/**
	 * Callbacks build the HTML on the calling thread and post only the finished string to the
	 * event thread.
	 */
	private class LocalObserver implements ScanListener2 {

		@Override
		public void update(final Map<BasePort, DeviceType> snapshot, Map<BasePort, DeviceType> result,
				final Set<BasePort> finished, final boolean preferred) {
			StringBuilder sb;
			sb = new StringBuilder("<html>");
			sb.append("<table border=0 cellspacing=0 cellpadding=0>");
			sb.append(Messages.get("listener.scan-hardware.table"));
			// Each port gets one row with its shortened name, its type name, whether a device was
			// found (a lime row when it was) and whether the port is finished.
			for (BasePort bp : snapshot.keySet()) {
				sb.append("<tr").append((result.get(bp) != null ? " style=\"background-color:lime\"" : "")).append(">")
						.append("<td>").append(elipses(bp.getName())).append("</td>").append("<td>")
						.append(NameExtractor.getDeviceName(snapshot.get(bp))).append("</td>").append("<td>")
						.append((result.get(bp) != null ? Messages.get("listener.scan-hardware.yes")
								: Messages.get("listener.scan-hardware.no")))
						.append("</td>").append("<td>").append((finished.contains(bp)
								? Messages.get("listener.scan-hardware.yes") : Messages.get("listener.scan-hardware.no"))
										+ "</td>")
						.append("</tr>");
			}
			// Blacklisted ports appear as red rows with empty cells.
			if (blacklist != null) {
				for (String p : blacklist) {
					sb.append("<tr style=\"background-color:red \"><td>").append(p).append("</td><td></td><td></td></tr>");
				}
			}

			sb.append("</table>");

			final String html = sb.toString();

			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getDialog().getInfoLabel().setText(html);
					// The preferred flag picks the fast-search or the accurate-search label.
					getDialog().getModeLabel().setText(preferred ? Messages.get("listener.scan-hardware.fast-search")
							: Messages.get("listener.scan-hardware.accurate-search"));
				}
			});
		}

		@Override
		public void start() {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					getDialog().getCancelButton().setEnabled(true);
					getDialog().getCloseButton().setEnabled(false);
					getDialog().getProgressBar().setIndeterminate(true);
				}
			});
		}

		@Override
		public void finish() {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					getDialog().getCancelButton().setEnabled(false);
					getDialog().getCloseButton().setEnabled(true);
					getDialog().getProgressBar().setIndeterminate(false);
				}
			});
		}

		/**
		 * Names longer than 40 characters keep their first 10 and last 10 characters around "...".
		 * A 45-character name becomes 23 characters; names of 40 characters or fewer pass through
		 * unchanged.
		 */
		private String elipses(String name) {
			if (name.length() > 40) {
				return name.substring(0, 10) + "..." + name.substring(name.length() - 10, name.length());
			}
			return name;
		}
	}

	private class LocalCancelListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			log.info(Messages.get("listener.scan-hardware.break"));
			// Cancel only logs and calls stop on the shared scanner; no dialog state is changed
			// here.
			scanner.stop();
		}
	}
}
