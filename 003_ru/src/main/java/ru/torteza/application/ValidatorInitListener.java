/*
 * Reports the cash validator's device information to the server on status updates, but only when
 * it differs from what was last sent. This keeps a reinitialized unit from being reported again.
 * The status passed in is not read; the info comes from the validator itself.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class ValidatorInitListener implements ValidatorStatusListener {
	private QueuedServerConnector clientInterface;
	private BaseCashValidator validator;
	private DeviceInfo lastInfo;
	private Logger logger;

	public ValidatorInitListener(final QueuedServerConnector clientInterface,
			final BaseCashValidator validator) {
		if (clientInterface == null) {
			throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
		}
		if (validator == null) {
			throw new IllegalArgumentException("Нуждаюсь в Validator");
		}
		this.clientInterface = clientInterface;
		this.validator = validator;
		(this.logger = Logger.getLogger("app")).setAdditivity(false);
	}

	@Override
	public final void update(final ValidatorStatus vStatus) {
		final DeviceInfo deviceInfo = this.validator.getDeviceInfo();
		this.logger.info("Обрабатываю инициализацию валидатора, новая информация: "
				+ deviceInfo);
		// When there is no info yet, nothing is sent and lastInfo stays as it is.
		if (deviceInfo == null) {
			return;
		}
		if (!deviceInfo.equals(this.lastInfo)) {
			this.logger.info("Отправляю ее на сервер");
			// The stored object is the same one that is queued, built from the validator's current
			// info.
			this.lastInfo = new DeviceInfo(deviceInfo);
			this.clientInterface.enqueueDeviceInfo(this.lastInfo);
		} else {
			this.logger
					.info("Произошла инициализация ранее установленного купюроприемника. Не отправляю на сервер");
		}
	}
}
