/*
 * Recognises a gx validator that cannot work normally by trying three probes in turn: a poll
 * answer with status 71 and sub-status 34, a reply at 115200 baud, and an identification at 9600
 * baud whose model starts with "gx". Any hit yields model "gx" with FAILURE state; otherwise
 * "unknown" lets the registry move on. The probes close and reopen the api's serial port, and the
 * high-speed probe leaves it set to 9600 baud.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetStatus;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * 
 * Идентификация модели gx
 * 
 *
 */
public final class GxModelDetector implements ModelDetector {

	private static final String GX_MODEL = "gx";

	private final CcnetApi api;

	private final Logger logger;

	public GxModelDetector(CcnetApi api, Logger log) {
		this.api = api;
		this.logger = log;
	}

	@Override
	public final ModelInfo detect() {
		try {
			logger.info("Try to detect model by gx detector");
			CcnetStatus status;
			// If the poll fails, the error is only logged and the speed probes still run.
			if ((status = api.poll()).getStatus() == 71 && status.getSubStatus() == 34) {
				logger.info("Model: gx. State: broken firmware");
				return new ModelInfo(GX_MODEL, ModelInfo.State.FAILURE, "unknown");
			}
		} catch (IOException ex) {
			logger.error(ex, ex);
		}

		try {
			if (tryHighSpeed())
				return new ModelInfo(GX_MODEL, ModelInfo.State.FAILURE, "unknown");

			if (tryLowSpeed())
				return new ModelInfo(GX_MODEL, ModelInfo.State.FAILURE, "unknown");
		} catch (IOException ex) {
			logger.error("Can't open port after changing baud rate!", ex);
		}
		return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
	}

	/**
	 * If the device answers the block-size query at 115200 baud, it is taken to be in update mode.
	 * It is then reset and given 75 ms before the port is switched back.
	 */
	private boolean tryHighSpeed() throws IOException {
		try {
			logger.info("Try to detect model on high speed");
			SerialPort port = api.getPort();

			api.close();
			port.putParams(new SerialParams(115200));
			api.open();
			api.getMaxBlockSize();
			logger.info("Model: gx. State: update mode");

			api.reset();
			ThreadUtil.sleep(75);
			logger.info("Resetting device. Set standart baudRate.");
			return true;
		} catch (IOException ex) {
			logger.error(ex, ex);
			return false;
		} finally {
			// This block runs on success and failure alike, so later detectors talk at 9600 baud.
			// An IOException thrown here escapes to detect().
			api.close();
			api.getPort().putParams(new SerialParams(9600));
			api.open();
		}
	}

	private boolean tryLowSpeed() {
		try {
			logger.info("Try to detect model on low speed");
			api.reset();
			ThreadUtil.sleep(75);
			CcnetInfo info;
			// Lower-casing with Locale.ENGLISH keeps the "gx" prefix check independent of the
			// default locale. A null model counts as no match.
			if ((info = api.getIdentification()).getModel() != null
					&& info.getModel().toLowerCase(Locale.ENGLISH).startsWith(GX_MODEL)) {
				return true;
			}
			return false;
		} catch (IOException ex) {
			logger.error(ex, ex);
			return false;
		}
	}

	@Override
	public final int getPriority() {
		// This is the highest priority value among the detectors here, so the registry tries it
		// last.
		return 3;
	}
}
