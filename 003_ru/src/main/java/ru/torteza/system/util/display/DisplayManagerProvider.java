/*
 * Holds one process-wide DisplayManager and forwards turnOff and turnOn to the implementation
 * chosen from OsType.detectOs() when the class is loaded: code 1 gets XsetDisplayManager and code
 * 2 gets WindowsDisplayManager.
 */
package ru.torteza.system.util.display;

import ru.torteza.system.util.OsType;

/**
 * Выбирает реализацию {@link DisplayManager} по типу операционной системы.
 */
public final class DisplayManagerProvider implements DisplayManager {

	/**
	 * Created eagerly during class initialisation, so the OS check runs once per JVM, before the
	 * first getInstance call returns.
	 */
	private static final DisplayManagerProvider INSTANCE = new DisplayManagerProvider();

	private DisplayManager delegate;

	private DisplayManagerProvider() {
		switch (OsType.detectOs()) {
		// Linux
		case 1: {
			delegate = new XsetDisplayManager();
			break;
		}
		// Windows
		case 2: {
			delegate = new WindowsDisplayManager();
			break;
		}

		// Any other OS code leaves delegate unassigned.
		default:
		}
	}

	/**
	 * @return {@link DisplayManagerProvider} (Singleton)
	 */
	public static DisplayManagerProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public final int turnOff() {
		return delegate.turnOff();
	}


	@Override
	public final int turnOn() {
		return delegate.turnOn();
	}

}
