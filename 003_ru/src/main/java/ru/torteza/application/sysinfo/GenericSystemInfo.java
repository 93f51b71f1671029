/*
 * Fills a SystemInfo from portable sources: OS name and version from the operating system MXBean,
 * and the total size of the partition holding the application home. It adds the configuration
 * file's CRC32 and modification time, and a record for each application file with its path made
 * relative to the home directory. A failure while listing files is logged and leaves the file list
 * unset, and the partly filled result is still returned.
 */
package ru.torteza.application.sysinfo;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.Crc32Util;

final class GenericSystemInfo {

	public static SystemInfo collectGenericSystemInfo() {

		SystemInfo result = null;

		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		result = new SystemInfo();
		result.setOsName(bean.getName());
		result.setOsVersion(bean.getVersion());

		File file = new File(PathUtils.getAppHome());
		// Bytes divided three times by 1024 give whole GiB, rounded down, e.g. 500,107,862,016
		// bytes gives 465.
		result.setHddSize((int) (file.getTotalSpace() / 1024 / 1024 / 1024));

		File cnf = PathUtils.getFilePath("configuration.xml");
		result.setCnfCrc(Crc32Util.computeCrc32(cnf));
		result.setCnfModificationDate(new Date(cnf.lastModified()));

		try {

			List<FileInfo> files = new LinkedList<FileInfo>();
			for (File p : PathUtils.getFiles()) {
				files.add(new FileInfo( //
						p.getAbsolutePath().replace(PathUtils.getAppHome() + File.separator, ""), //
						p.length(), //
						p.lastModified(),
						Crc32Util.computeCrc32(p)));
			}

			result.setFiles(files.toArray(new FileInfo[files.size()]));

		} catch (Exception e) {
			Logger.getLogger("app").error(
					e.getMessage()+" AppHome='"+PathUtils.getAppHome()+"' "+PathUtils.getFiles()
				);
		}

		return result;
	}

}
