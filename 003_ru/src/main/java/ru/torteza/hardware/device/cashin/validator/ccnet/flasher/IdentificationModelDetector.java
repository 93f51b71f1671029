/*
 * Asks the device for its identification. When the reported model is non-empty, returns it as
 * AVAILABLE with the trimmed part number stored as the firmware version. An IOException or an
 * empty model gives "unknown", so the registry moves to the next detector. Priority 2 places this
 * detector after the sme detector and before the gx one.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;

/**
 * 
 * Определение модели с помощью сообщения identification
 * 
 *
 */
public final class IdentificationModelDetector implements ModelDetector {

	private final CcnetApi api;

	private final Logger logger;

	public IdentificationModelDetector(CcnetApi api, Logger log) {
		this.api = api;
		this.logger = log;
	}

	@Override
	public final ModelInfo detect() {
		try {
			logger.info("Try to detect model by identification detector");

			CcnetInfo info = api.getIdentification();

			String model;
			if ((model = info.getModel()) != null && !model.isEmpty()) {
				logger.info("Model: " + model);
				return new ModelInfo(model, ModelInfo.State.AVAILABLE, info.getPartNumber().trim());
			}
		} catch (IOException ex) {
			logger.error(ex, ex);
		}
		return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
	}

	@Override
	public final int getPriority() {
		return 2;
	}
}
