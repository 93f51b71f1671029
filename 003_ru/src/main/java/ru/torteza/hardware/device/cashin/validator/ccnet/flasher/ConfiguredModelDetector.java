/*
 * Reports a model name fixed in configuration, with UNKNOWN state and firmware version. A null or
 * empty name gives model "unknown", which the registry treats as no match.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

/**
 * 
 * Идентификация модели по заданному названию
 * 
 *
 */
public final class ConfiguredModelDetector implements ModelDetector {

	private final String model;

	public ConfiguredModelDetector(String model) {
		this.model = model;
	}

	@Override
	public final ModelInfo detect() {
		if (model == null || model.isEmpty()) {
			return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
		}
		return new ModelInfo(model, ModelInfo.State.UNKNOWN, "unknown");
	}

	@Override
	public final int getPriority() {
		// This is the lowest priority value among the detectors here, so the registry tries this
		// detector first.
		return 0;
	}
}
