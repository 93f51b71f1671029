/*
 * Looks in one folder for a firmware image named name.ext and a companion name_ext.version text
 * file, for example gx.cf2 and gx_cf2.version for the ccnet factory. The first line of the version
 * file is the target version. An image is returned only when that line differs from the current
 * version and the image is a readable regular file. Every miss is logged and returns null rather
 * than throwing.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Поиск файла для обновления ройма
 * 
 *
 */
final class FirmwareFileLocator implements FirmwareLocator {

	private final String firmwarePath;

	private final String firmwareName;

	private final String firmwareExt;

	private final Logger logger;

	FirmwareFileLocator(String firmwarePath, String firmwareName, String firmwareExt, Logger log) {
		this.firmwarePath = firmwarePath;
		this.firmwareName = firmwareName;
		this.firmwareExt = firmwareExt;
		this.logger = log;
	}

	@Override
	public final File locateFirmware(String title) {
		String targetVersion;
		// The target version is used only as a gate here; the image file name does not depend on
		// it.
		if ((targetVersion = findNewerVersion(title)) != null) {
			Path firmwareFile;
			if (Files.exists((firmwareFile = Paths.get(firmwarePath, String.format("%s.%s", firmwareName, firmwareExt))))
					&& Files.isReadable(firmwareFile) && Files.isRegularFile(firmwareFile)) {
				return firmwareFile.toFile();
			} else
				logger.warn("Can't open firmware file");
		}
		return null;
	}

	@Override
	public final String findNewerVersion(String title) {
		try {
			Path versionFile;
			if (Files.exists(versionFile = Paths.get(firmwarePath,
					String.format("%s_%s.version", this.firmwareName, this.firmwareExt)))
					&& Files.isReadable(versionFile) && Files.isRegularFile(versionFile)) {
				List<String> versionContent;
				if (!(versionContent = Files.readAllLines(versionFile, Charset.forName("US-ASCII"))).isEmpty()) {
					String targetVersion;
					// This is a plain string inequality, not an ordering, so any first line that
					// differs from the current version is returned.
					if (!(targetVersion = versionContent.get(0)).equals(title))
						return targetVersion;
					else
						logger.info("Found old firmware. target: " + targetVersion + ", current: " + title);
				} else
					logger.warn("Wrong version firmware file content");
			} else
				logger.warn("Can't open version firmware file");
		} catch (IOException e) {
			// An I/O error is logged and treated like a missing version, so the caller gets null.
			logger.error("Failure on finding file", e);
		}
		return null;
	}
}
