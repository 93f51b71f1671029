/*
 * Gathers the data the application reports about its host: environment risk factors, and a
 * SystemInfo that starts from an OS-specific collector. That result is then completed with memory,
 * disk serial, application version, CPU, motherboard, video, memory speed, display and
 * configuration-file details. Hardware details come mainly from text files under the application's
 * resources/dmi directory, read with readFileText and parsed field by field with matchFirstGroup.
 * An unreadable file skips its whole block, and a label that is not found sets its field to null.
 * When those files give no CPU name or count, the hardware-ID helper and the runtime's processor
 * count fill in.
 */
package ru.torteza.application.sysinfo;

import com.sun.management.OperatingSystemMXBean;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.environment.RiskScanner;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.security.SystemService;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.Crc32Util;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.hardware.HardwareId;

/**
 * Класс первоначального сбора данных о системе
 *
 */
public final class SystemInfoCollector {

	/**
	 * Собрать информацию о факторах окружения
	 */
	public static EnvRiskFactors collectEnvRiskFactors() {

		// Runs the same scan as the periodic task but returns the result directly, with no
		// comparison against an earlier result. Services whose driver file cannot be read are left
		// out of both arrays, so the two arrays stay index-aligned.
		ru.torteza.environment.RiskFactors factors = RiskScanner.collect();

		List<FileInfo> infos = new LinkedList<FileInfo>();
		List<SystemService> ssrvs = new LinkedList<SystemService>();

		for (ru.torteza.environment.Service2 service : factors.getServices()) {
			File driver = service.getDriver();
			if (driver.canRead()) {

				infos.add(new FileInfo( //
						service.getDriver().getAbsolutePath(), //
						service.getDriver().length(), //
						service.getDriver().lastModified(), Crc32Util.computeCrc32(service.getDriver())));

				ssrvs.add(new SystemService(service.getName(), service.getDescription(), driver));
			}
		}

		return new EnvRiskFactors( //
				factors.getFactors(), //
				infos.toArray(new FileInfo[infos.size()]), //
				ssrvs.toArray(new SystemService[ssrvs.size()]), //
				factors.getPorts() //
		);
	}


    /**
     * Reads KEY=value lines from resources/dmi/touchscreen; without that file the returned
     * DeviceInfo carries only its type. Each value runs to the end of its line, and the revision
     * is stored as "rev=" followed by the value, or as "rev=null" when the key is absent.
     */
    private static DeviceInfo collectTouchScreenInfo() {
        DeviceInfo info = new DeviceInfo(DeviceType.TouchScreen);
        String properties;
        if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/touchscreen")) != null) {
        	info.setVendor(matchFirstGroup(properties, "ID_VENDOR=(.+)"));
        	info.setModel(matchFirstGroup(properties, "ID_MODEL=(.+)"));
        	info.setPort(matchFirstGroup(properties, "DEVNAME=(.+)"));
        	info.setSerial(matchFirstGroup(properties, "ID_SERIAL=(.+)"));
        	info.setInfo("rev=" + matchFirstGroup(properties, "ID_REVISION=(.+)"));
        }
        return info;
    }

	/**
	 * Собрать информацию о системе
	 */
	public static SystemInfo collectSystemInfo() {

		SystemInfo result;
		// OS type 2 takes the generic collector and every other value takes the Linux one; the
		// fields below are added on top of either result.
		if (OsType.detectOs() == 2) {
			result = GenericSystemInfo.collectGenericSystemInfo();
		} else{
			result = LinuxSystemInfo.collectLinuxInfo();
		}

		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		result.setOsType(OsType.detectOs());
		result.setJavaVersion(SystemProperties.getJavaVersion());

		// Bytes become whole MiB, e.g. 8,589,934,592 bytes gives 8192.
		result.setMemSize((int) (bean.getTotalPhysicalMemorySize() / 1024 / 1024));
		result.setSwapSize((int) (bean.getTotalSwapSpaceSize() / 1024 / 1024));

		result.setHddSerial(HardwareId.getInstance().getDiskSerial());

		result.setAppVersion(DaemonVersion.version + "/" + DataFiles.readUpdateBuild());
		result.setAppMem((int)(Runtime.getRuntime().maxMemory() / 1024 / 1024));

		String properties;
		// The file holds "Label: value" lines, and find() takes the first occurrence of each
		// label.
		if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/cpu")) != null) {

			result.setCpuName(matchFirstGroup(properties, "Version: (.+)"));

			// For example, "Max Speed: 3600 MHz" gives 3600, while a line without the MHz suffix
			// leaves the frequency unset.
			String number = matchFirstGroup(properties, "Max Speed: (\\d+) MHz");
			if (number != null && number.matches("^\\d+$")) {
				result.setCpuFreq(Short.parseShort(number));
			}

			number = matchFirstGroup(properties, "Core Count: (\\d+)");
			if (number != null && number.matches("^\\d+$")) {
				result.setCpuCount(Short.parseShort(number));
			}
		}

		// A CPU name that is missing or blank after the dmi file falls back to the hardware-ID
		// helper, trimmed when not null.
		if (result.getCpuName() == null || result.getCpuName().trim().isEmpty()) {

			result.setCpuName(HardwareId.getInstance().getProcessorName());
			if (result.getCpuName() != null) {
				result.setCpuName(result.getCpuName().trim());
			}
		}
		// Zero is taken to mean no core count was parsed above, so the number of processors
		// visible to the JVM is used instead.
		if (result.getCpuCount() == 0) {
			result.setCpuCount(bean.getAvailableProcessors());
		}

		if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/motherboard")) != null) {
			result.setMbVendor(matchFirstGroup(properties, "Manufacturer: (.+)"));
			result.setMbModel(matchFirstGroup(properties, "Product Name: (.+)"));
			result.setMbSerial(matchFirstGroup(properties, "Serial Number: (.+)"));
		}

		if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/video")) != null) {
			properties = properties.trim();
			// String.matches must cover the whole text and '.' stops at line breaks, so only a
			// one-line text is cut down to what follows the label; longer text is kept whole.
			if (properties.matches("^.*VGA compatible controller:.*$")) {
				properties = matchFirstGroup(properties, ".*VGA compatible controller: (.+)");
			}
			// Control, format and other non-printing characters, including any line breaks left,
			// become '?', so the name stays on one line.
			result.setVideoCard(properties != null ? properties.replaceAll("\\p{C}", "?") : null);
		}

		if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/mem")) != null) {
			// A missing or non-numeric speed makes parseShort throw; the exception is ignored and
			// the memory frequency stays unset. For example, "Speed: 2400 MHz" gives 2400.
			try {
				result.setMemFreq(Short.parseShort(matchFirstGroup(properties, "Speed: (.+) MHz")));
			} catch (Exception e) {
			}
		}

		try {

			// In a headless runtime getScreenDevices throws, and the empty catch turns that into
			// no display data at all.
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

			GraphicsDevice[] gs = ge.getScreenDevices();
			// The count covers every screen, while only the first two are described below.
			result.setDisplaysCount(gs.length);

			for (int i = 0; i < gs.length && i < 2; i++) { // Макс. два одновременных дисплея

				GraphicsDevice device = gs[i];
				Rectangle bounds = device.getDefaultConfiguration().getBounds();

				// Builds, e.g., "1920x1080,32,60": the size comes from the default configuration,
				// followed by bit depth and refresh rate when a display mode is available.
				String display = bounds.width + "x" + bounds.height;

				DisplayMode mode = device.getDisplayMode();
				if (mode != null) {
					display += "," + mode.getBitDepth() + "," + mode.getRefreshRate();
				}

				if (i == 0) {
					result.setDisplay1(display);
				} else {
					result.setDisplay2(display);
				}
			}

		} catch (Exception e) {
		}

		// Set again after the OS-specific collectors, so the result carries the configuration
		// checksum and date whichever branch ran.
		File cnf = PathUtils.getFilePath("configuration.xml");

		result.setCnfCrc(Crc32Util.computeCrc32(cnf));
		result.setCnfModificationDate(new Date(cnf.lastModified()));

		return result;
	}

	/**
	 * Applies the same post-OS steps as collectSystemInfo to a SystemInfo the caller already
	 * built, writing into it in place instead of returning a new object.
	 */
	private static void fillSystemInfo(SystemInfo result) {

        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        result.setOsType(OsType.detectOs());
        result.setJavaVersion(SystemProperties.getJavaVersion());

        result.setMemSize((int) (bean.getTotalPhysicalMemorySize() / 1024 / 1024));
        result.setSwapSize((int) (bean.getTotalSwapSpaceSize() / 1024 / 1024));

        result.setHddSerial(HardwareId.getInstance().getDiskSerial());

        result.setAppVersion(DaemonVersion.version + "/" + DataFiles.readUpdateBuild());
        result.setAppMem((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024));

        String properties;
        if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/cpu")) != null) {
            result.setCpuName(matchFirstGroup(properties, "Version: (.+)"));

            String number = matchFirstGroup(properties, "Max Speed: (\\d+) MHz");
            if (number != null && number.matches("^\\d+$")) {
                result.setCpuFreq(Short.parseShort(number));
            }

            number = matchFirstGroup(properties, "Core Count: (\\d+)");
            if (number != null && number.matches("^\\d+$")) {
                result.setCpuCount(Short.parseShort(number));
            }
        }

        if (result.getCpuName() == null || result.getCpuName().trim().isEmpty()) {
            result.setCpuName(HardwareId.getInstance().getProcessorName());
            if (result.getCpuName() != null) {
                result.setCpuName(result.getCpuName().trim());
            }
        }

        if (result.getCpuCount() == 0) {
            result.setCpuCount(bean.getAvailableProcessors());
        }

        if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/motherboard")) != null) {
            result.setMbVendor(matchFirstGroup(properties, "Manufacturer: (.+)"));
            result.setMbModel(matchFirstGroup(properties, "Product Name: (.+)"));
            result.setMbSerial(matchFirstGroup(properties, "Serial Number: (.+)"));
        }

        if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/video")) != null) {
            properties = properties.trim();
            if (properties.matches("^.*VGA compatible controller:.*$")) {
                properties = matchFirstGroup(properties, ".*VGA compatible controller: (.+)");;
            }
            result.setVideoCard(properties != null ? properties.replaceAll("\\p{C}", "?") : null);
        }

        if ((properties = readFileText(PathUtils.getAppHome() + "/resources/dmi/mem")) != null) {
            try {
                result.setMemFreq(Short.parseShort(matchFirstGroup(properties, "Speed: (.+) MHz")));
            } catch (Exception e) {
            }
        }

        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            result.setDisplaysCount(gs.length);

            for (int i = 0; i < gs.length && i < 2; i++) { // Макс. два одновременных дисплея
                GraphicsDevice device = gs[i];
                Rectangle bounds = device.getDefaultConfiguration().getBounds();

                String display = bounds.width + "x" + bounds.height;

                DisplayMode mode = device.getDisplayMode();
                if (mode != null) {
                    display += "," + mode.getBitDepth() + "," + mode.getRefreshRate();
                }

                if (i == 0) {
                    result.setDisplay1(display);
                } else {
                    result.setDisplay2(display);
                }
            }

        } catch (Exception e) {
        }

        File cnf = PathUtils.getFilePath("configuration.xml");

        result.setCnfCrc(Crc32Util.computeCrc32(cnf));
        result.setCnfModificationDate(new Date(cnf.lastModified()));
	}

	/**
	 * Reads a whole file as UTF-8. An IOException, such as a missing file, becomes null, which
	 * callers use to skip that file's block.
	 */
	private static String readFileText(String fname) {
        try {
            return FileUtils.readFileToString(new File(fname), "utf-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Compiles the pattern on each call and returns group 1 of the first match, trimmed, or null
     * when nothing matches. The patterns used here end in (.+), which stops at the end of a line,
     * and the trim drops any trailing carriage return.
     */
    private static String matchFirstGroup(String text, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);

        if (m.find()) {
            return m.group(1).trim();
        } else {
            return null;
        }
    }
}
