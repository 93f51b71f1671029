/*
 * Turns the X display off or on by running "xset dpms force off|on" as a child process and mapping
 * launch and wait failures to DisplayManager status codes.
 */
package ru.torteza.system.util.display;

import java.io.IOException;

/**
 * Управление состоянием X сервера
 */
public final class XsetDisplayManager implements DisplayManager {

	@Override
	public final int turnOff() {
		return runXsetCommand("off");
	}

	@Override
	public final int turnOn() {
		return runXsetCommand("on");
	}

	private static int runXsetCommand(String command) {
		if (!"off".equals(command) && !"on".equals(command)) {
			// Only "off" and "on" are accepted, so no other text reaches the command line.
			return DisplayManager.ERROR_INVALID_COMMAND;
		}
		try {
			Process proc = Runtime.getRuntime().exec("xset dpms force " + command);
			// Blocks until xset exits; its exit code is ignored, so SUCCESS means only that the
			// process ran.
			proc.waitFor();
			proc.destroy();
		} catch (IOException exc) {
			return DisplayManager.ERROR_IO;
		} catch (InterruptedException exc) {
			// Restores the interrupt flag that waitFor cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			return DisplayManager.ERROR_INTERRUPTED;
		}
		return DisplayManager.SUCCESS;
	}

}
