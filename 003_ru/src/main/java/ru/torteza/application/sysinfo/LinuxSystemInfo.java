/*
 * Fills a SystemInfo on Linux: the OS type and kernel version come from the runtime, and the
 * distribution name and version come from the first usable file among /etc/lsb-release,
 * /etc/redhat-release and /etc/issue. It then adds the configuration file's CRC32 and modification
 * time, and a record for each application file with its path relative to the application home.
 * Missing release files only leave the name and version unset, and a failure while listing files
 * is logged and leaves the file list unset.
 */
package ru.torteza.application.sysinfo;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.Crc32Util;
import ru.torteza.system.util.OsType;

final class LinuxSystemInfo {

	public static SystemInfo collectLinuxInfo() {

		SystemInfo result = null;

		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		result = new SystemInfo();
		result.setOsType(OsType.detectOs());
		// On Linux the MXBean version is the kernel release, so it goes to the kernel field and
		// not to the OS version.
		result.setKernelVersion(bean.getVersion());

		Properties prop = new Properties();

		try {

			// Any exception here, including a missing file, moves on to the Red Hat file. A file
			// that exists but lacks DISTRIB_ID or DISTRIB_RELEASE sets nulls and stops the
			// fallback.
			prop.load(new FileReader("/etc/lsb-release"));
			result.setOsName(prop.getProperty("DISTRIB_ID"));
			result.setOsVersion(prop.getProperty("DISTRIB_RELEASE"));

		} catch (Exception e) {
			try {

				String[] tmp;
				String data = FileUtils.readFileToString(new File("/etc/redhat-release"));

				// Takes the words before " release " as the name and the word after it as the
				// version, e.g. "CentOS Linux release 7.9.2009 (Core)" gives "CentOS Linux" and
				// "7.9.2009". Without " release " the first and third space-separated words are
				// used; with fewer than three words both fields stay unset.
				tmp = data.split(" ");
				int rel = data.indexOf(" release ");
				if (rel > 0) {
					result.setOsName(data.substring(0, rel).trim());
					result.setOsVersion(data.substring(rel + " release ".length()).trim().split("\\s+")[0]);
				} else if (tmp.length >= 3) {
					result.setOsName(tmp[0].trim());
					result.setOsVersion(tmp[2].trim());
				}

			} catch (IOException e1) {
				try {

					String[] tmp;
					String data = FileUtils.readFileToString((new File("/etc/issue"))).trim();

					// The first and third space-separated words are used, e.g. the text "Debian
					// GNU/Linux 11" gives name "Debian" and version "11".
					tmp = data.split(" ");
					if (tmp.length >= 3) {
						result.setOsName(tmp[0].trim());
						result.setOsVersion(tmp[2].trim());
					}

				} catch (IOException e2) {
				}
			}
		}

		File cnf = PathUtils.getFilePath("configuration.xml");
		result.setCnfCrc(Crc32Util.computeCrc32(cnf));
		result.setCnfModificationDate(new Date(cnf.lastModified()));

		try {

			List<FileInfo> files = new LinkedList<FileInfo>();
			for (File file : PathUtils.getFiles()) {
				files.add(new FileInfo( //
						file.getAbsolutePath().replace(PathUtils.getAppHome() + File.separator, ""), //
						file.length(), //
						file.lastModified(), Crc32Util.computeCrc32(file)));
			}

			result.setFiles(files.toArray(new FileInfo[files.size()]));

		} catch (Exception e2) {
			Logger.getLogger("app").error(
					e2.getMessage()+" AppHome='"+PathUtils.getAppHome()+"' "+PathUtils.getFiles()
					);
		}

		return result;
	}

}
