/*
 * Checks reachability by running the system ping once against a host, treating exit status 0 as
 * alive. The network counts as up as soon as any host in a fixed list answers.
 */
package ru.torteza.system.util.network;

import ru.torteza.app.configuration.SystemProp;

public class Ping {
	public static boolean isAlive(String host) {
		boolean result = false;

		if (host == null || host.isEmpty())
			return false;

		try {
			String cmdLine = null;
			String osName = SystemProp.getOSName();
			if (osName.equals("Linux")) {
				cmdLine = "ping -c 1 ";
			} else if (osName.toLowerCase().indexOf("windows") != -1) {
				cmdLine = "ping -n 1 ";
			}

			// On an OS that is neither Linux nor Windows, no ping runs and the host counts as
			// alive.
			if (cmdLine == null) {
				return true;
			}

			Process p = Runtime.getRuntime().exec(cmdLine + host);
			int status = p.waitFor();
			result = status == 0;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	public static boolean isNetworkAlive() {
		String[] hosts = new String[] { "yandex.ru", "google.com", "rambler.ru" };
		for(String host : hosts) {
			if (isAlive(host))
				return true;
		}
		return false;
	}
}
