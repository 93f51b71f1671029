/*
 * Reads hardware identifiers on Linux. It finds the serial of the disk holding /home, or / if
 * /home is not mounted separately, through /etc/mtab and native calls. It takes the CPU model name
 * from /proc/cpuinfo. The native library loads when the class initializes, so creating an instance
 * fails if it is absent. Read or parse errors yield an empty string.
 */
package ru.torteza.system.util.hwd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class LinuxSerialExtractor implements SerialExtractor {
	static {
		System.loadLibrary("hwdlogic");
	};

	@Override
	public String getHddSerial() {
		String serial = null;

		Map<String, String> mounts = new HashMap<String, String>();
		String data = null;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/etc/mtab"));
			while ((data = br.readLine()) != null) {
				// Each space splits a field: index 0 is the device and index 1 the mount point.
				// Only device paths starting with "/" are kept.
				String[] strs = data.split(" |  ");
				if (strs.length >= 2 && strs[0].startsWith("/"))
					mounts.put(strs[1], strs[0]);
			}

			String drive = null;
			if (mounts.get("/home") != null)
				drive = mounts.get("/home");
			else if (mounts.get("/") != null)
				drive = mounts.get("/");

			if (drive == null) {
				return "";
			}

			// strip the partition number to get the whole device
			int pos = drive.length() - 1;
			// Example: "/dev/sda1" becomes "/dev/sda"; the pos > 0 check keeps at least the first
			// character.
			while (pos > 0 && Character.isDigit(drive.charAt(pos))) {
				--pos;
			}

			drive = drive.substring(0, pos + 1);

			// Devices under /dev/h use the IDE lookup; all others use the SCSI lookup.
			if (drive.startsWith("/dev/h")) {
				serial = getIdeSerialNative(drive);
			} else {
				serial = getScsiSerialNative(drive);
			}
			if (serial != null)
				serial = serial.trim();

		} catch (Exception ex) {
			return "";
		} finally {
			IOUtils.closeQuietly(br);
		}
		return serial;
	}

	@Override
	public String getProcessorName() {
		String name = "";

		String data = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			while ((data = br.readLine()) != null) {
				if (data.startsWith("model name")) {
					String[] strs = data.split(":");
					// Example: "model name : X" splits into two parts, giving "X". A value
					// containing another colon is skipped and the search continues.
					if (strs.length == 2) {
						name = strs[1].trim();
						break;
					}
				}
			}
		} catch (Exception ex) {
			return "";
		} finally {
			IOUtils.closeQuietly(br);
		}

		return name;
	}

	private native String getScsiSerialNative(String drive);

	private native String getIdeSerialNative(String drive);

}
