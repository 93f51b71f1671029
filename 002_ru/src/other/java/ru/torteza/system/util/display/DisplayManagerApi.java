/*
 * Singleton facade that creates a Linux or Windows display manager once, from the detected OS
 * code, and forwards both calls to it. For any other code no manager exists and both calls return
 * OTHER_OS.
 */
package ru.torteza.system.util.display;

import ru.torteza.system.util.OsDetector;

public class DisplayManagerApi implements DisplayManager {
	
	/**
	 * Created eagerly when the class initializes, so OS detection runs exactly once.
	 */
	private static final DisplayManagerApi instance = new DisplayManagerApi();
	private DisplayManager manager;
	
	private DisplayManagerApi() {
		switch (OsDetector.current()) {
		case 1:
			manager = new LinuxDisplayManager();
			break;
		case 2:
			manager = new WindowsDisplayManager();
			break;
		default:
			break;
		}
	}
	
	public static DisplayManagerApi getInstance() {
		return instance;
	}
	
	@Override
	public int displayOff() {
		if (manager == null)
			return OTHER_OS;
		return manager.displayOff();
	}

	@Override
	public int displayOn() {
		if (manager == null)
			return OTHER_OS;
		return manager.displayOn();
	}

}
