/*
 * Switches the display through X DPMS by running xset and waiting for it to end, mapping
 * exceptions to DisplayManager error codes.
 */
package ru.torteza.system.util.display;

import java.io.IOException;

public class LinuxDisplayManager implements DisplayManager {

	@Override
	public int displayOff() {
		return runCommand("off");
	}

	@Override
	public int displayOn() {
		return runCommand("on");
	}
	
	private static int runCommand(String command) {
		// Only "off" and "on" ever reach the command line; anything else returns INVALID_COMMAND.
		if (!("off".equals(command) || "on".equals(command)))
			return INVALID_COMMAND;
		try {
			Process proc = Runtime.getRuntime().exec("xset dpms force " + command);  
			proc.waitFor();
			proc.destroy();
		} catch (IOException e) {
			return IO_EXCEPTION;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			return INTERRUPTED_EXCEPTION;
		} 
		return SUCCESS;
	}

}
