/*
 * Holds a detected bill acceptor's model name, a State of AVAILABLE, FAILURE or UNKNOWN, and a
 * firmware version string, none of which change after construction. Detectors signal no match with
 * model "unknown", and the registry checks for that by model name alone. Equality and hash code
 * cover all three fields and handle nulls through Objects.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Objects;

/**
 * 
 * Информация о модели приема купюр
 * 
 *
 */
public final class ModelInfo {

	/**
	 * 
	 * Состояние
	 * 
	 *
	 */
	public enum State {
		/** Устройство обновления исправно */
		AVAILABLE,
		/** Устройство обновления в неисправном состоянии */
		FAILURE,
		/** Устройство обновления неизвестно */
		UNKNOWN
	}

	private static String defaultModel = "unknown";

	private final String model;

	private final State state;

	private final String firmwareVersion;

	public ModelInfo(String model, State state, String firmwareVersion) {
		this.model = model;
		this.state = state;
		this.firmwareVersion = firmwareVersion;
	}

	public final String getModel() {
		return model;
	}

	public final State getState() {
		return state;
	}

	public final String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		ModelInfo modelInfo = (ModelInfo) o;
		// States are compared by identity, which is exact for enum constants.
		return Objects.equals(model, modelInfo.model) && state == modelInfo.state
				&& Objects.equals(firmwareVersion, modelInfo.firmwareVersion);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(model, state, firmwareVersion);
	}

	@Override
	public final String toString() {
		return "ModelInfo{" + "model='" + model + '\'' + ", state=" + state + ", firmwareVersion='" + firmwareVersion
				+ '\'' + '}';
	}
}
