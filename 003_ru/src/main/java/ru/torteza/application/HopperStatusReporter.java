/*
 * Forwards changes in the hopper state to the server through the queued connector. Repeated
 * reports of the same state are dropped, so the server only hears about transitions.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Слушатель события изменения состояния хоппера
 */
public final class HopperStatusReporter implements HopperStateListener {
    /** Ссылка на сервер */
    private QueuedServerConnector server;
    /** Последнее состояние */
    private int lastState = -1;
    
	/**
     * Логер
     */
	private Logger logger;

    /**
     * Конструктор
     * @param server ссылка на сервер
     */
    public HopperStatusReporter(QueuedServerConnector server) {
        if(server == null) throw new NullPointerException("ClientInterface is not set");
        this.server = server;
		this.logger = Logger.getLogger("app");
    }

    /**
     * Изменим состояние хоппера, пошлем наружу
     * новое состояние
     * @param state состояние
     */
    @Override
    public void onStateChanged(int state) {
    	// lastState starts at -1, so the first reported state is sent unless it is itself -1.
    	if (state != lastState) {
    		logger.info("Hopper state is change, new state: " + state);
    		lastState = state;
            // A device status for the coin dispenser is queued first, followed by a fault event
            // whose text is OK for state 0 and Error for any other state.
            server.enqueueDeviceStatus(new DeviceStatus(DeviceClass.CoinDispenser.getCode(), state));
            server.enqueueEvent(new Event(EventType.SoftwareFault, "Hopper : " + (state == 0 ? "OK" : "Error")));
    	}
    }

}
