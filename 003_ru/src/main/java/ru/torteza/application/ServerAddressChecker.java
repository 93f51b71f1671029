package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.srv.connector.AbstractConnector;

/**
 * Производит проверку адресов сервера.
 */
public final class ServerAddressChecker implements Runnable {
	
	private AbstractConnector serverInterface;
    
    private Logger logger; 
	
    /**
     * Инициализирует новый экземпляр {@code ServerAddressChecker} с указанным сервером.
     * 
     * @param serverInterface Интерфейс для обмена данными с сервером.
     * 
     * @throws IllegalArgumentException Если переданный сервер {@code null}  
     */
	public ServerAddressChecker(AbstractConnector serverInterface) {
		if (serverInterface == null) {
			throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
		}
		
		this.serverInterface = serverInterface;
               
        // Logs go to the non-additive "net" logger.
        logger = Logger.getLogger("net");
        logger.setAdditivity(false);
	}
	
	/**
	 * Логгирует начало проверки и запускает проверку адресов сервера.
	 */
	@Override
	public final void run() {
		logger.info("Проверяю адреса сервера");
		// Each run performs a single check. Repetition depends on how the task is scheduled.
		serverInterface.checkServerAddresses();
	}

}
