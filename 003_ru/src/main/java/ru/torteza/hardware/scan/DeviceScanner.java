/*
 * Probes serial and USB ports for attached devices in two passes. scanPorts builds the port list,
 * drops blacklisted names and ports that another port's name resolves to, then starts one
 * PortScanTask thread per port and waits for all of them. The first pass runs with preferred set
 * to true on every port; unless stop was called, a second pass with preferred set to false covers
 * only ports where nothing was found. Each task tries device types in enum order and stops at the
 * first one its Device detects. Results go into shared maps through synchronized methods that also
 * notify the observer.
 */
package ru.torteza.hardware.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.port.PortResolver;
import ru.torteza.hardware.port.SerialDevResolver;
import ru.torteza.hardware.port.TtyPortResolver;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.ThreadUtil;

public class DeviceScanner {

	/**
	 * Port to detected type; tasks read it only through foundSnapshot.
	 */
	private Map<BasePort, DeviceType> foundDevices;
	/**
	 * Port to the type its task most recently tried, overwritten on each attempt.
	 */
	private Map<BasePort, DeviceType> preferredDevices;
	/**
	 * Ports whose task has finished; before the second pass it is reset to the ports that already
	 * have a device.
	 */
	private Set<BasePort> detectedPorts;
	private Logger log;
	private List<DeviceClass> deviceClasses;
	private List<DeviceType> deviceTypes;
	private ScanListener2 observer;
	private List<Thread> scanThreads;
	/**
	 * Set by stop and read only after the first pass; nothing here clears it, so later scans on
	 * this instance also end after the first pass.
	 */
	private boolean stopped;
	private DeviceFilter filter;

	public DeviceScanner(DeviceFilter filter) {
		this(null, filter);
	}

	public DeviceScanner(ScanListener2 observer, DeviceFilter filter) {
		this.observer = observer;
		this.filter = filter;
		this.foundDevices = new HashMap<BasePort, DeviceType>();
		this.preferredDevices = new HashMap<BasePort, DeviceType>();
		this.detectedPorts = new HashSet<BasePort>();
		this.log = Logger.getLogger("scanner");
		this.log.setAdditivity(false);
	}

	/**
	 * Tasks check the interrupt flag only before each device type, so a probe already in progress
	 * runs until detectType returns.
	 */
	public final void stop() {
		this.stopped = true;
		if (this.scanThreads != null) {
			for (Thread th : this.scanThreads) {
				if (!th.isInterrupted()) {
					th.interrupt();
				}
			}
		}
	}

	/**
	 * Synchronized on the scanner, so writes from many task threads and observer calls happen one
	 * at a time.
	 */
	private synchronized void storePreferred(BasePort port, DeviceType deviceType, boolean preferred) {
		preferredDevices.put(port, deviceType);
		if (this.observer != null) {
			this.observer.update(preferredDevices, foundDevices, detectedPorts, preferred);
		}
	}

	private synchronized void storeFound(BasePort port, DeviceType deviceType, boolean preferred) {
		foundDevices.put(port, deviceType);
		if (this.observer != null) {
			this.observer.update(preferredDevices, foundDevices, detectedPorts, preferred);
		}
	}

	/**
	 * Returns a copy so a task can iterate while other threads keep adding results.
	 */
	private synchronized List<DeviceType> foundSnapshot() {
		return new ArrayList<DeviceType>(foundDevices.values());
	}

	private synchronized void markScanned(BasePort port) {
		detectedPorts.add(port);
		if (this.observer != null) {
			this.observer.update(preferredDevices, foundDevices, detectedPorts, false);
		}
	}

	/**
	 * A null class means every class; ports are always listed by scanPorts itself.
	 */
	public final Map<BasePort, DeviceType> scan(DeviceClass deviceClass, List<DeviceType> deviceTypes, Set<String> blacklist) {
		return scanPorts(deviceClass != null ? Arrays.asList(deviceClass) : (List<DeviceClass>) null, deviceTypes, (List<BasePort>) null, blacklist);
	}

	public final Map<BasePort, DeviceType> scanPorts(List<DeviceClass> deviceClasses, List<DeviceType> deviceTypes, List<BasePort> ports,
			Set<String> blacklist) {
		this.preferredDevices.clear();
		this.foundDevices.clear();
		Locale locale = Locale.getDefault();
		this.log.info("Локаль приложения: " + locale);
		this.deviceClasses = deviceClasses;
		this.deviceTypes = deviceTypes;
		Date begin = new Date();
		this.scanThreads = new LinkedList<Thread>();
		this.log.info("========== Начинаю сканирование устройств ==========");
		this.log.info("Проверяю вероятные параметры");
		if (this.observer != null) {
			this.observer.start();
		}
		// Without given ports, serial names are sorted and added first, then sorted USB names.
		if (ports == null) {
			ports = new LinkedList<BasePort>();
			String[] ps;
			if ((ps = PortScanner.listSerialPorts()) != null) {
				Arrays.sort(ps);
				for (String port : ps) {
					ports.add(new SerialPort(port));
				}
			}
			if ((ps = PortScanner.listUsbPorts()) != null) {
				Arrays.sort(ps);
				for (String port : ps) {
					ports.add(new UsbPort(port));
				}
			}
		}
		// Blacklist entries are compared with the exact port name.
		if ((blacklist != null) && (!blacklist.isEmpty())) {
			Iterator<BasePort> it = ports.iterator();
			while (it.hasNext()) {
				if (blacklist.contains(it.next().getName())) {
					it.remove();
				}
			}
		}
		// Проверка на дубли сим-линков на один и тот же порт
		PortResolver checker = System.getProperty("java.version").startsWith("1.6") ? new SerialDevResolver() : new TtyPortResolver();
		// For each port whose name resolves to a link, every listed port named like the link
		// target is removed; if /dev/a resolves to /dev/b and both are listed, /dev/b is dropped
		// and /dev/a kept. A failing resolve is logged and removes nothing.
		List<BasePort> forRemove = new ArrayList<BasePort>();
		for (BasePort bp : ports) {
			try {
				String link;
				if ((link = checker.resolve(bp.getName())) != null) {
					for (BasePort target : ports) {
						if (link.equals(target.getName())) {
							forRemove.add(target);
						}
					}
				}
			} catch (Throwable th) {
				this.log.error(th);
			}
		}
		ports.removeAll(forRemove);

		for (BasePort bp : ports) {
			this.log.info("Найден порт: " + bp.getName() + ", тип: " + bp.getType());
			PortScanTask scanTask = new PortScanTask(bp, true);
			Thread thread = new Thread(scanTask, "S-" + bp.getName());
			this.scanThreads.add(thread);
			thread.start();
		}
		// If this thread is interrupted while joining, the flag is restored and the scan goes on
		// without waiting for the remaining threads.
		try {
			for (Thread thread : this.scanThreads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Date end = new Date();
		// Integer division truncates, so 2500 ms is logged as 2 seconds.
		this.log.info("Сканирование с вероятными параметрами завершено. Затраченное время, секунд " + (end.getTime() - begin.getTime()) / 1000);
		if (stopped) {
			if (this.observer != null) {
				this.observer.finish();
			}
			return foundDevices;
		}

		this.detectedPorts.clear();
		for (BasePort bp : this.foundDevices.keySet()) {
			this.detectedPorts.add(bp);
		}
		this.scanThreads.clear();
		// Only ports without a result get a second task, with preferred set to false, which
		// reaches detectType.
		for (BasePort bp : ports) {
			if (this.foundDevices.get(bp) == null) {
				PortScanTask scanTask = new PortScanTask(bp, false);
				Thread thread = new Thread(scanTask, "S-" + bp.getName());
				this.scanThreads.add(thread);
				thread.start();
			}
		}
		try {
			for (Thread thread : this.scanThreads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Date end2 = new Date();
		this.log.info("Сканирование с редкими параметрами завершено. Затраченное время, секунд " + (end2.getTime() - end.getTime()) / 1000);
		this.log.info("Общее время сканирования " + (end2.getTime() - begin.getTime()) / 1000);
		if (this.observer != null) {
			this.observer.finish();
		}
		return foundDevices;
	}

	final class PortScanTask implements Runnable {
		private final BasePort port;
		private final boolean preferred;

		public PortScanTask(BasePort port, boolean preferred) {
			this.port = port;
			this.preferred = preferred;
		}

		@Override
		public final void run() {
			DeviceScanner.this.log.debug("Start scan on " + this.port.getName());
			// Types are tried in enum declaration order; the break after a successful detection
			// ends the loop for this port.
			for (DeviceType type : DeviceType.values()) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				if (!type.isActive()) {
					continue;
				}
				if ((DeviceScanner.this.deviceClasses != null) && (!DeviceScanner.this.deviceClasses.contains(type.getDeviceClass()))) {
					continue;
				}
				if ((DeviceScanner.this.deviceTypes != null) && (!DeviceScanner.this.deviceTypes.contains(type))) {
					continue;
				}
				if ((DeviceScanner.this.filter != null) && (!DeviceScanner.this.filter.isAllowed(type))) {
					continue;
				}
				// Cash acceptors and fiscal printers are never probed on ports named /dev/ttyUSB
				// followed by anything.
				if (((type.getDeviceClass() == DeviceClass.CashAcceptor) || (type.getDeviceClass() == DeviceClass.FiscalPrinter)) && this.port
						.getName().matches("/dev/ttyUSB.*")) {
					continue;
				}
				// Recorded before the duplicate check below, so the observer also sees types that
				// end up skipped.
				storePreferred(this.port, type, this.preferred);
				boolean flag = false;
				DeviceType founded;
				// A type is skipped once any port has found the same type or class, and fiscal and
				// POS printers count as one class here, so a found fiscal printer stops POS
				// printer probes on other ports.
				for (Iterator iterator = DeviceScanner.this.foundSnapshot().iterator(); iterator.hasNext();) {
					DeviceType devicetype = (DeviceType) iterator.next();
					if ((founded = devicetype) != null) {
						if (founded == type) {
							flag = true;
							break;
						}
						if (founded.getDeviceClass() == type.getDeviceClass()) {
							flag = true;
							break;
						}
						if ((founded.getDeviceClass() == DeviceClass.FiscalPrinter) && (type.getDeviceClass() == DeviceClass.PosPrinter)) {
							flag = true;
							break;
						}
						if ((founded.getDeviceClass() == DeviceClass.PosPrinter) && (type.getDeviceClass() == DeviceClass.FiscalPrinter)) {
							flag = true;
							break;
						}
					}
				}
				if (flag) {
					continue;
				}
				Device api = null;
				DeviceScanner.this.log.debug("deviceType=" + type);
				// The port type picks the factory; any other port type leaves api null and only
				// logs an error.
				if (this.port.getType() == PortType.SerialPort) {
					api = DeviceFactory2.createSerialDevice(type, (SerialPort) this.port);
				} else if (this.port.getType() == PortType.UsbPort) {
					api = DeviceFactory2.createUsbDevice(type, (UsbPort) this.port);
				}
				if (api != null) {
					long t1 = System.currentTimeMillis();
					DeviceScanner.this.log.debug(
							"Ищем устройство class=" + type.getDeviceClass() + " type=" + type + " на порте " + this.port.getName());
					try {
						// detectType may return a more specific type, which is stored instead of
						// the probed one; null falls back to the probed type.
						DeviceType dt = api.detectType(this.preferred);
						storeFound(this.port, dt != null ? dt : type, this.preferred);
						long t2 = System.currentTimeMillis();
						DeviceScanner.this.log
								.info("*** Обнаружено устройство class=" + type.getDeviceClass() + " type=" + type + " на порте " + this.port
										.getName() + " ***[" + (t2 - t1) + " ms]");
						if ((dt != null) && (dt != type)) {
							DeviceScanner.this.log.info("    *** Уточненный тип устройства: " + dt);
						}
						break;
					} catch (NoSuchDeviceException ex) {
						long t2 = System.currentTimeMillis();
						DeviceScanner.this.log.debug(
								"Устройство " + type.getDeviceClass() + " type=" + type + " не обнаружено на порте " + this.port.getName() + "["
										+ (t2 - t1) + " ms] " + ex.getMessage());
						ThreadUtil.sleep(300);
					}
				} else {
					DeviceScanner.this.log.error("Нет api для работы: " + type);
				}
			}
			DeviceScanner.this.log.debug("Stop scan on " + this.port.getName());
			// Runs whether or not a device was found, including after an interrupt.
			markScanned(this.port);
		}
	}
}
