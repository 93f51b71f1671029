/*
 * Finds and flashes CCNET firmware kept in the ccnet folder under the hardware work directory.
 * checkNewestFirmware compares a version file with the device part number to flag an available
 * update. updateIfRequired makes the same comparison against the fixed sm version file and calls
 * runUpdate when they differ. runUpdate has HexFileParser cut sm.ssf into frames, sends them one
 * by one through the shared CcnetCommands, and resets the device in its finally block after a
 * half-second pause.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.torteza.hdw.HardwareConfig;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.util.ByteUtils;

final class CcnetFirmwareUpdater {

	private final CcnetCommands api;
	private final org.slf4j.Logger logger;
	private static String directoryName = "ccnet";
	private static final String firmwarePrefix = "sm";
	private static final String firmwareExtension = ".ssf";
	private static final String versionFileSuffix = "_ssf.version";

	public CcnetFirmwareUpdater(CcnetCommands api,
			org.slf4j.Logger log) {
		this.api = api;
		this.logger = log;
	}

	public static boolean isSupportedModel(CcnetInfo ci) {
		// Null-safe: a missing CcnetInfo counts as unsupported.
		return (ci != null) && ("SME".equals(ci.getModel()));
	}

	/**
	 * Flags an update when the version file named after the first two part number characters
	 * does not end with the part number, as updateIfRequired tests it. For example, part number
	 * "AB..." reads ab_ssf.version. File errors are only logged.
	 */
	public final void checkNewestFirmware(DeviceInfo deviceInfo) throws IOException {
		// Reads the device info again instead of trusting the caller's DeviceInfo.
		CcnetInfo ci = api.getInfo();
		if (isSupportedModel(ci)) try {
			logger.info("Search newest firmwares");
			final File path = new File(HardwareConfig.getWorkDir(), directoryName);
			if (path.exists()) {
				// The trimmed part number must have at least two characters for the substring
				// below.
				final String devVersion = ci.getPartNumber().trim();
				logger.info("");
				File vFile = new File(path, devVersion.substring(0, 2).toLowerCase() + versionFileSuffix);
				if (vFile.canRead()) {
					String vContent = FileUtils.readFileToString(vFile, Charset.defaultCharset()).trim();
					logger.info("Versions: device=" + devVersion + ", file=" + vContent);
					// The flag is true unless the file content ends with the part number; for
					// example, file "X-AB12" and part "AB12" mean no update.
					boolean hasUpd = !vContent.endsWith(devVersion);
					deviceInfo.setHasUpdate(hasUpd);
					List<String> fws = new LinkedList<>();
					fws.add(vContent);
					deviceInfo.setUpdateList(fws);
				}
			}
		} catch (IOException ex) {
			logger.error("Error on search newest firmwares", ex);
		}
	}

	public final void runUpdate() throws IOException, InterruptedException,
			UpdateFailureException {
		final File path = new File(HardwareConfig.getWorkDir(), directoryName);
		if (!path.exists()) throw new UpdateFailureException("Update directory not found: " + path.getAbsolutePath());
		try {
			try {
				int us = api.getEscrowState();
				logger.info("Update status: " + ByteUtils.byteToHex((byte) us));
				if (!api.isReady()) throw new UpdateFailureException("Updating mode not activated");
				logger.info("Updating mode activated");

				Thread.sleep(1000L);

				// The block size is 2 shifted left by flag minus one, so a flag of 8 gives 256,
				// the only size accepted.
				int blockSize = (2 << (api.readEscrowFlag() - 1));
				logger.info("Block size: " + blockSize);
				String cardType = null;
				if (blockSize == 256) cardType = "ssc";
				if (cardType == null) throw new UpdateFailureException("Unknown type of card with block size: " + blockSize);
				logger.info("Type of card: " + cardType);

				File fileSource = new File(path, firmwarePrefix + firmwareExtension);
				if (!fileSource.exists()) throw new UpdateFailureException("Source file not found: " + fileSource.getAbsolutePath());
				List<CcnetFrame> blocks = HexFileParser.parseHexFile(fileSource, blockSize);

				int curentBlock = 0;
				Thread.sleep(1000L);
				logger.info("Write updating...");
				for (CcnetFrame block : blocks) {
					int attempt = 0;
					// Each frame gets up to five sends, 500 ms apart. A reply of 224 accepts the
					// frame, and the fifth failure aborts the whole update.
					while (attempt < 5) {
						int code;
						if ((code = api.sendData(block.toBytes())) == 224) {

							logger.info("Responce for block " + curentBlock + "/" + blocks.size() + ", attempt" + (attempt + 1) + ": ok");
							++curentBlock;
							break;
						}
						logger.info("Responce for block " + curentBlock + "/" + blocks.size() + ", attempt" + (attempt + 1) + ": error");
						if (attempt >= 4) throw new UpdateFailureException("Error writet updating to memory");
						++attempt;
						Thread.sleep(500L);
					}
				}
				Thread.sleep(1000L);
				// After the last frame, getBillPosition must also reply 224, logged as stopping
				// updating mode. The device then gets 15 seconds before a reset.
				if (api.getBillPosition() != 224) throw new UpdateFailureException("Stop updating mode error");
				logger.info("Stop updating mode: ok");
				logger.info("Expect the device 15 seconds");
				Thread.sleep(15000L);
				logger.info("Restarting device");
				api.sendReset();
			} catch (UpdateFailureException ex) {
				logger.error("Erron on update", ex);
				// On failure, the call used to stop updating mode is still made before the
				// exception is rethrown.
				api.getBillPosition();
				throw ex;
			}
		} finally {
			Thread.sleep(500L);
			api.sendReset();
		}
	}

	public final void updateIfRequired() throws IOException,
			InterruptedException, UpdateFailureException {
		CcnetInfo ci = api.getInfo();
		logger.info("Model info: " + ci);
		if (!isSupportedModel(ci)) throw new UpdateFailureException("Device is not support firmware update");
		// A missing sm_ssf.version file makes readFileToString throw an IOException, which reaches
		// the caller.
		File fileVersionSource = new File(new File(HardwareConfig.getWorkDir(), directoryName), firmwarePrefix + versionFileSuffix);
		String version = FileUtils.readFileToString(fileVersionSource, Charset.defaultCharset()).trim();
		if (version.endsWith(ci.getPartNumber().trim())) logger.info("Device has some firmware, update is not required");
		else {
			logger.info("Try to update firmware from=" + ci.getFirmware() + " to=" + version);
			runUpdate();
		}
	}

}
