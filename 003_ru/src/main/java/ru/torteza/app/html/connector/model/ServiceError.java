package ru.torteza.app.html.connector.model;

public final class ServiceError {

	/**
	 * Код ошибки
	 */
	private final int errorCode;
	
	/**
	 * Код сервиса, в шагах которого была ошибка
	 */
	private final int idService;

	// ============================================================================

	public ServiceError(final int errorCode, final int idService) {
		this.errorCode = errorCode;
		this.idService = idService;
	}

	// ============================================================================

	/**
	 * Возвращает код ошибки
	 */
	public final int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Возвращает код сервиса, в шагах которого была ошибка
	 */
	public final int getIdService() {
		return idService;
	}
}
