package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Objects;

/**
 * Класс, представляющий собой единицу счета для операций. Имеет два неизменных
 * параметра:<br/>
 * value (>=0) — значение, в базовой единице количества денег, ISO(для рубля,
 * например, это копейка)<br/>
 * currency — код валюты по ISO
 * 
 */
public class Sum implements Comparable<Sum>, Serializable {
	private static final long serialVersionUID = 0;
	
	private final int value;
	private final String currency;
	
	/**
	 * Конструктор
	 * 
	 * @param value Значение
	 * @param currency Код валюты
	 */
	public Sum(int value, String currency) {
		// Negative values throw. So sub with a larger subtrahend throws here, as does a product
		// that wraps past Integer.MAX_VALUE into a negative.
		if (value < 0) {
			throw new IllegalArgumentException(
					"Value must be great or equals 0, but there " + value + " "
							+ currency);
		}
		if (currency == null) {
			throw new NullPointerException("Currency in set is null");
		}
		// Only the length is checked, not the letters.
		if (currency.length() != 3) {
			throw new IllegalArgumentException("Wrong currency code: "
					+ currency);
		}
		this.value = value;
		this.currency = currency;
	}
	
	/**
	 * @return базовая единица количества денег, ISO
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * @return Код валюты
	 */
	public String getCurrency() {
		return currency;
	}
	
	/**
	 * Сложение сумм
	 * 
	 * @param oth Вторая сумма
	 * @return Результирующая сумма
	 */
	public Sum add(Sum oth) {
		// Both operands must have the same currency code, otherwise IllegalArgumentException is
		// thrown.
		check(oth);
		return new Sum(this.value + oth.value, this.currency);
	}
	
	/**
	 * Вычитание сумм
	 * 
	 * @param oth Вторая сумма
	 * @return Сумма, равная разности первой и второй
	 */
	public Sum sub(Sum oth) {
		check(oth);
		return new Sum(this.value - oth.value, this.currency);
	}
	
	public Sum mul(int multiplier) {
		return new Sum(value * multiplier, currency);
	}
	
	public Sum mul(double multiplier) {
		// Math.round rounds half up. For example, 105 * 0.5 = 52.5 gives 53.
		return new Sum((int) Math.round(value * multiplier), currency);
	}
	
	public Sum div(double divider) {
		// For example, 100 / 3 = 33.33 gives 33.
		return new Sum((int) Math.round(value / divider), currency);
	}
	
	public boolean isEmpty() {
		return value == 0;
	}
	
	@Override
	public int compareTo(Sum o) {
		// Sums of different currencies throw instead of being ordered. The difference of two
		// non-negative ints cannot overflow.
		check(o);
		return value - o.value;
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 11 * hash + this.value;
		hash = 11 * hash + Objects.hashCode(this.currency);
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Sum other = (Sum) obj;
		if (this.value != other.value) {
			return false;
		}
		return Objects.equals(this.currency, other.currency);
	}
	
	@Override
	public String toString() {
		return "Sum{" + "value=" + value + ", currency=" + currency + '}';
	}
	
	private void check(Sum sum) {
		if (sum == null) {
			throw new NullPointerException("Sum is null");
		}
		if (!currency.equals(sum.getCurrency())) {
			throw new IllegalArgumentException(
					"Wrong currency, expected: " + currency
							+ ", obtained: " + sum.getCurrency());
		}
	}
	
}
