/*
 * Turns printer status updates into device status records for the server and forwards printer
 * error texts as events. Each new status is compared with the last one sent, so unchanged statuses
 * are not queued again. The near-end paper sensor can be ignored by configuration.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Обработчик изменения состояния принтера
 */
public final class PrinterStatusReporter implements StatusListener {
	/** Коммуникатор с сервером */
	private QueuedServerConnector server;
        /** использовать сенсор о том что в рулоне бумаги мало*/
        private boolean usePaperNearEndSensor;
        /**последний статус*/
        private PrinterStatus lastStatus;
      

	private Logger logger;

	/**
	 * Конструктор
	 * @param server объект коммуникатора с сервером
         * @param usePaperNearEndSensor использовать сенсор о том что в рулоне бумаги мало
	 */
	public PrinterStatusReporter(QueuedServerConnector server,boolean usePaperNearEndSensor) {
	    if (server == null) throw new IllegalArgumentException("Нуждаюсь в сервере");
		this.server = server;
                this.usePaperNearEndSensor = usePaperNearEndSensor;
		this.logger = Logger.getLogger("print");
	}

    /***
     * Событие об изменении состояния
     * @param device устройство состояние которого изменилось
     * @param newStatus новый статус
     */
    @Override
    public void update(final DeviceClass device, final PrinterStatus newStatus) 
	{
		// The incoming status object is changed in place, so with the sensor off a change in
		// near-end alone never counts as a new status.
		if(!usePaperNearEndSensor)
                    newStatus.setPaperNearEnd(false);
                    // lastStatus is null at first, so the first update is always sent under the
                    // usual equals contract.
                    if(!newStatus.equals(lastStatus))
                    {
                             // Only one state code is chosen: offline -2 takes priority over paper
                             // end 1, which takes priority over error -6; otherwise 0. For example
                             // an offline printer that is also out of paper reports -2.
                             int ds = 0;
                             if(!newStatus.isOnline()) 
                             {
                                 ds = -2;
                             }else if(newStatus.isPaperEnd()) 
                             {
                                 ds = 1;
                             }else if(newStatus.isError()) 
                             {
                                 ds = -6;
                             }
                             
                             // The near-end flag is sent separately from the state code, so it can
                             // accompany any state.
                             int df = 0; 
                             if(newStatus.isPaperNearEnd())
                             {
                                 df = 1;
                             }
                             server.enqueueDeviceStatus(new DeviceStatus(device.getCode(),ds,df));
                             // The same object is kept as the reference for the next comparison.
                             lastStatus = newStatus;
                             logger.info(">>Изменился статус принтера: "+lastStatus);
                    }
	}

	@Override
    public void errorEvent(final String errorDescription) 
	{
            // Error descriptions are queued as events each time, without the duplicate check used
            // for statuses.
            server.enqueueEvent(new Event(EventType.KkmEvent, errorDescription));
	}
}
