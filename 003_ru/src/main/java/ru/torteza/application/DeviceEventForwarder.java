package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Пересылает информацию об устройствах.
 * 
 */
public final class DeviceEventForwarder implements DeviceInfoListener,
		DeviceProblemListener, DeviceStateListener {
	private QueuedServerConnector client;
	private DeviceInfo deviceInfo;
	private DeviceState deviceState;
	private Logger logger;

	/**
	 * Создаёт объект.
	 * 
	 * @param client
	 *            Интерфейс клиента платежной системы.
	 */
	public DeviceEventForwarder(QueuedServerConnector client) {
		if (client == null)
			throw new NullPointerException("Client interface is needed");

		this.client = client;
		this.logger = Logger.getLogger("app");
	}

	/**
	 * Обрабатывает информацию об устройствах.
	 * 
	 * @param info
	 *            Информация об устройстве.
	 */
	@Override
	public final void onDeviceInfo(
			ru.torteza.hdw.handling.DeviceInfo info) {
		// Null info is ignored and leaves the remembered value unchanged.
		if (info == null) {
			return;
		}

		// Only info that differs from the last one sent is forwarded. One remembered value serves
		// all devices, so info from alternating devices counts as a change each time.
		if (deviceInfo == null || !deviceInfo.equals(info)) {
			// If current info != previous - send new info

			// Преобразовать. Таков мой путь…
			ru.torteza.hardware.device.DeviceInfo di = new ru.torteza.hardware.device.DeviceInfo(
					info.getDeviceClass(), info.getDeviceType());
			di.setFirmware(info.getFirmware());
			di.setFirmware1(info.getFirmware1());
			di.setFirmware2(info.getFirmware2());
			di.setInfo(info.getInfo());
			di.setModel(info.getModel());
			di.setPort(info.getPort());
			di.setProto(info.getProto());
			di.setSerial(info.getSerial());
			di.setVendor(info.getVendor());

			this.client.enqueueDeviceInfo(di);
			// The info is remembered only after enqueueing. If enqueueing throws, the old value
			// stays and the same info is sent again on the next call.
			deviceInfo = info;
		}
	}

	/**
	 * Обрабатывает состояние устройства.
	 * 
	 * @param ds
	 *            Состояние устройства.
	 */
	@Override
	public final void onState(DeviceState ds) {
		if (ds == null) {
			return;
		}

		// Same rule as for info: only a state that differs from the last one sent is forwarded.
		if (deviceState == null || !deviceState.equals(ds)) {
			// If current info != previous - send new info

			DeviceStatus ds1 = new DeviceStatus(ds.getDeviceClass(),
					ds.getState(), ds.getFlags());
			this.client.enqueueDeviceStatus(ds1);
			deviceState = ds;
		}
	}

	/**
	 * Обрабатывает ошибки устройства.
	 * 
	 * @param deviceId Идентификатор устройства.
	 * @param problem Описание проблемы.
	 */
	@Override
	public final void onProblem(DeviceId deviceId, String problem) {
		// Problems are never deduplicated: each call is logged and sent as a Warning event.
		// deviceId must not be null, because toString is called on it.
		this.logger.error(deviceId + " " + problem);
		this.client.enqueueEvent(new Event(EventType.Warning, deviceId.toString() + " " + problem));
	}
}
