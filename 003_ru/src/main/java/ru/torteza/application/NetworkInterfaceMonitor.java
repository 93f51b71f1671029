/*
 * Every 20 seconds, lists the non-loopback network interfaces and builds a set of NetworkDevice
 * entries, one per interface address, each holding the interface name, the address text, the MAC
 * and the MTU. The set is enqueued to the server only when it differs from the last set sent. Any
 * error during a scan is logged, and the loop goes on until the thread is interrupted.
 */
package ru.torteza.application;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.ThreadUtil;

/**
 * Производит периодическое сканирование настроек сетевых 
 * интерфейсов и передачу информации на сервер, в случае изменения интерфейсов.
 */
public final class NetworkInterfaceMonitor implements Runnable {
    
    private QueuedServerConnector client;
    
    /**
     * Null until the first send, so the first non-empty scan always counts as a change.
     */
    private Set<NetworkDevice> lastDevices;
    
    private Logger logger; 

	public NetworkInterfaceMonitor(QueuedServerConnector client) {
		if (client == null) {
			throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
		}

		this.client = client;
        logger = Logger.getLogger("app");
        logger.setAdditivity(false);
	}
	
	@Override
	public final void run() {
		logger.info("Thread Start");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
				Set<NetworkDevice> current = new HashSet<>();
				if (ni != null) {
					while (ni.hasMoreElements()) {
						NetworkInterface eth = ni.nextElement();
						if (!eth.isLoopback()) {
							String name = eth.getName();
							int mtu = eth.getMTU();
							String hwd = null;
							// The MAC is built only from the first six bytes. When the hardware
							// address is absent or shorter than six bytes, hwd stays null.
							if ((eth.getHardwareAddress() != null) && (eth.getHardwareAddress().length > 5)) {
								byte[] addr = eth.getHardwareAddress();
								hwd = String.format("%02x:%02x:%02x:%02x:%02x:%02x", addr[0], addr[1], addr[2], addr[3], addr[4], addr[5]);
							}
							if (eth.getInetAddresses() != null) {
							    Enumeration<InetAddress> addresses = eth.getInetAddresses();
								while (addresses.hasMoreElements()) {
									InetAddress iaddr = addresses.nextElement();
									if (iaddr != null) {
										current.add(new NetworkDevice(name, iaddr.toString(), hwd, mtu));
									}
								} 
							}
						}
					}
					// An empty scan is never sent and does not replace lastDevices, so if the same
					// interfaces come back afterwards, nothing new is sent.
					if (!current.equals(lastDevices) && current.size() > 0) {
						client.enqueueNetworkDevices(current.toArray(new NetworkDevice[current.size()]));
						lastDevices = current;
					}
				}
			} catch (Throwable ex) {
				logger.error("Ошибка при чтении сетевых интерфейсов", ex);
			}
			// The pause also follows a failed scan, so errors are retried at the same 20-second
			// pace.
			ThreadUtil.sleep(20000);
		}
		logger.info("Thread Stop");
	}

}
