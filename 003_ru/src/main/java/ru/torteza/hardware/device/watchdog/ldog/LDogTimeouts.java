package ru.torteza.hardware.device.watchdog.ldog;

/**
 * Holds the four LDog timeouts as read from the device. They travel as unsigned 16-bit values, so
 * reads give 0 to 65535 and writes drop any higher bits.
 */
public final class LDogTimeouts {

	/**
	 * сколько после включения устройство ожидает первого контакта
	 */
	private int startTimeout;
	/**
	 * таймаут на пинг
	 */
	private int pingTimeout;
	/**
	 * сколько ждать прежде чем сбрасывать компьютер
	 */
	private int resetPcTimeout;
	/**
	 * сколько ждать после сброса компьютера прежде чем сбрасывать модем
	 */
	private int resetModemTimeout;

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getResetModemTimeout() {
		return resetModemTimeout;
	}

	public void setResetModemTimeout(int resetModemTimeout) {
		this.resetModemTimeout = resetModemTimeout;
	}

	public int getResetPcTimeout() {
		return resetPcTimeout;
	}

	public void setResetPcTimeout(int resetPcTimeout) {
		this.resetPcTimeout = resetPcTimeout;
	}

	public int getStartTimeout() {
		return startTimeout;
	}

	public void setStartTimeout(int startTimeout) {
		this.startTimeout = startTimeout;
	}

	@Override
	public String toString() {
		return "LDogTimeouts{" + "startTimeout=" + startTimeout + ", pingTimeout=" + pingTimeout + ", resetPcTimeout="
				+ resetPcTimeout + ", resetModemTimeout=" + resetModemTimeout + '}';
	}
}
