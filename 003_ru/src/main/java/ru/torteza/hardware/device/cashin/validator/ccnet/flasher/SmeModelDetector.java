/*
 * Recognises an sme validator in a failed state in one of two ways: a poll answer with status 71
 * and sub-status 155, or the api reporting update mode after the port is reopened. Either gives
 * model "sme" with FAILURE state. Any other outcome, including I/O errors, is logged and yields
 * "unknown" so the registry keeps looking.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetStatus;

/**
 * 
 * Идентификация модели sme
 * 
 *
 */
public final class SmeModelDetector implements ModelDetector {

	private static final String SME_MODEL = "sme";

	private final CcnetApi api;

	private final Logger logger;

	public SmeModelDetector(CcnetApi api, Logger log) {
		this.api = api;
		this.logger = log;
	}

	@Override
	public final ModelInfo detect() {
		try {
			logger.info("Try to detect model by sme detector");
			CcnetStatus status;
			if ((status = api.poll()).getStatus() == 71 && status.getSubStatus() == 155) {
				logger.info("Model: sme. State: smartstick failure");
				return new ModelInfo(SME_MODEL, ModelInfo.State.FAILURE, "unknown");
			}
		} catch (IOException ex) {
			logger.error(ex, ex);
		}

		// The port is closed and reopened before the update-mode check, whatever the poll result
		// was.
		try {
			api.close();
			api.open();

			if (api.isInUpdateMode()) {
				logger.info("Model: sme. State: update mode");
				return new ModelInfo(SME_MODEL, ModelInfo.State.FAILURE, "unknown");
			}
		} catch (IOException ex) {
			logger.error(ex, ex);
		}
		return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
	}

	@Override
	public final int getPriority() {
		// In the registry's ascending order, this detector is tried right after the configured
		// one.
		return 1;
	}
}
