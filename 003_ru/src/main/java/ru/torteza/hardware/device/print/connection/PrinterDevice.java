package ru.torteza.hardware.device.print.connection;

import ru.torteza.hardware.api.Device;
import ru.torteza.io.Port;

/**
 * Вскрываемое устройство, использующее параллельный, USB или последовательный
 * порт
 */
public interface PrinterDevice extends Device {

	/**
	 * Возвращает порт, через который подключено устройство
	 * 
	 * @return обрабатываемый порт
	 */
	public Port getPort();
	
	/**
	 * Возвращает используемую API
	 * 
	 * @return экземпляр API
	 */
	public PrinterApi getApi();
}
