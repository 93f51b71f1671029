package ru.torteza.srv.api.card;

import java.io.Serializable;

import ru.torteza.operation.Operation;

/**
 *
 * Контейнер для подтверждения выдачи карты.
 */

public class SaleConfirm implements Serializable {

	static final long serialVersionUID = -6872674879059356441L;

	/**
	 * Подтверждение операции продажи карты.
	 */
	private Operation operation;

	/**
	 * Информация по проданной карте.
	 */
	private CardOperation cardOperation;

	/**
	 * Конструктор для простой инициализации класса на основе всех полей.
	 * 
	 * @param operation конкретная операция
	 * @param cardOperation данные об операции проведения карт.
	 */
	public SaleConfirm(Operation operation, CardOperation cardOperation) {
		// Both arguments are mandatory. A null throws IllegalArgumentException, so neither getter
		// ever returns null.
		if (operation == null) {
			throw new IllegalArgumentException("Нуждаюсь в Operation");
		}
		if (cardOperation == null) {
			throw new IllegalArgumentException("Нуждаюсь в CardData");
		}
		this.operation = operation;
		this.cardOperation = cardOperation;
	}

	/**
	 * Сведения о завершенной продаже карт.
	 */
	public CardOperation getCardOperation() {
		return cardOperation;
	}

	/**
	 * Сведения о завершенной транзакции продажи карты.
	 */
	public Operation getOperation() {
		return operation;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a SaleConfirm.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SaleConfirm other = (SaleConfirm) obj;
		// Equality uses operation only. Two confirms for the same operation are equal even when
		// their cardOperation differs.
		if (this.operation != other.operation && (this.operation == null || !this.operation.equals(other.operation))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Hashes the same field that equals uses, e.g. 53 * 7 + h = 371 + h, where h is the
		// operation's hash.
		hash = 53 * hash + (this.operation != null ? this.operation.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return new StringBuilder("SaleConfirm[operation=").append(operation).append(", card-operation=")
				.append(cardOperation).append("]").toString();
	}
}
