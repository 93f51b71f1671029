package ru.torteza.hdw.dev.cpd;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

/**
 * Класс-фильтр ячеек по предельному уровню заполнения
 * 
 * 
 */
public final class LevelFilter implements BoxFilter {

	private Map<Denomination, Integer> levels;

	/**
	 * 
	 * @param levels
	 *            словарь уровней заполнения, по которому происходит фильтрация. Нельзя менять
	 *            данный словарь во время работы. При изменении нужно создавать новый экземпляр
	 *            класса.
	 */
	private LevelFilter(Map<Denomination, Integer> levels) {
		if (levels == null) {
			throw new IllegalArgumentException("Levels is null");
		}

		this.levels = levels;
	}

	@Override
	public final boolean accepts(Denomination denomination, Box box) {
		if (denomination == null) {
			throw new IllegalArgumentException("Denomination is null");
		}

		if (box == null) {
			throw new IllegalArgumentException("Box is null");
		}

		Integer limit = levels.get(denomination);

		// A denomination with no level, or with a level of zero or less, is always rejected.
		if (limit == null || limit <= 0) {
			return false;
		}

		// The bound is strict. A limit of 100 accepts a box holding 99 and rejects one holding
		// 100.
		if (box.getCountsEx().getCount(denomination) < limit) {
			return true;
		}

		return false;
	}
}
