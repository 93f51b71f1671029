package ru.torteza.hardware.currency.set;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.torteza.hardware.currency.CurrencyHelper;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;
import ru.torteza.hardware.currency.Sum;

/**
 * Класс, описывающий набор банкнот и монет с их количеством
 * 
 */
public class DenominationSet implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The single-denomination add and remove keep every count positive, and an absent key means
	 * zero. add(Map) and add(DenominationSet) store the summed values without checks.
	 */
	private Map<Denomination, Integer> map = new HashMap<>();
	
	/**
	 * Создает пустой набор банкнот или монет
	 */
	public DenominationSet() {
	}
	/**
	 * Создает набор из одной банкноты или монеты
	 * 
	 * @param den Деноминация
	 */
	public DenominationSet(Denomination den) {
		this.add(den);
	}
	
	/**
	 * Создает набор заданного количества одинаковых банкнот или монет
	 * 
	 * @param den Деноминация
	 * @param count Количество
	 */
	public DenominationSet(Denomination den, int count) {
		this.add(den, count);
	}
	
	/**
	 * Each entry goes through add, so a null key or a non-positive count throws. A null map gives
	 * an empty set.
	 */
	public DenominationSet(Map<Denomination, Integer> counts) {
		if (counts != null)
			for (Map.Entry<Denomination, Integer> entry : counts.entrySet())
				this.add(entry.getKey(), entry.getValue());
	}
	
	/**
	 * Добавляет к набору купюру или монету
	 * 
	 * @param denomination добавляемая купюра/монета
	 */
	public final synchronized void add(Denomination denomination) {
		this.add(denomination, 1);
	}
	
	/**
	 * Добавляет к набору купюры или монеты одинакового номинала
	 * 
	 * @param denomination купюра/монета
	 * @param count количество добавляемых купюр/монет
	 */
	public final synchronized void add(Denomination denomination, int count) {
		if (denomination == null) {
			throw new NullPointerException("Denomination is null");
		}
		if (count <= 0) {
			throw new IllegalArgumentException(
					"Count must be positive. Value is " + count);
		}
		Integer cnt = map.get(denomination);
		if (cnt == null) {
			map.put(denomination, count);
		} else {
			map.put(denomination, cnt + count);
		}
	}
	
	/**
	 * Убирает из набора купюры или монеты
	 * 
	 * @param denomination купюра/монета
	 * @param count количество удаляемых купюр/монет
	 */
	public final synchronized void remove(Denomination denomination, int count) {
		if (denomination == null) {
			throw new NullPointerException("Denomination is null");
		}
		if (count <= 0) {
			throw new IllegalArgumentException(
					"Count must be positive. Value is " + count);
		}
		Integer cnt = map.get(denomination);
		// A missing denomination or too few of it throws. Removing exactly the held count deletes
		// the key, so isEmpty and getCurrencies no longer see it.
		if (cnt == null || cnt < count) {
			throw new IllegalArgumentException("Insufficient amount");
		} else if (cnt == count) {
			map.remove(denomination);
		} else {
			map.put(denomination, cnt - count);
		}
	}
	
	public final synchronized void add(DenominationSet ds) {
		this.add(ds.map);
	}
	
	/**
	 * Values are summed unchecked. A null value throws NullPointerException on unboxing.
	 */
	public final synchronized void add(Map<Denomination, Integer> set) {
		for (Map.Entry<Denomination, Integer> entry : set.entrySet()) {
			Integer cnt = map.get(entry.getKey());
			map.put(entry.getKey(), entry.getValue() + (cnt == null ? 0 : cnt));
		}
	}
	
	/**
	 * Codes come out sorted alphabetically, without duplicates.
	 */
	public synchronized String[] getCurrencies() {
		SortedSet<String> currs = new TreeSet<>();
		for (Denomination d : map.keySet())
			currs.add(d.getCurrency());
		return currs.toArray(new String[currs.size()]);
	}
	
	/**
	 * Возвращает общую сумму всех деноминаций заданной валюты
	 * 
	 * @param currency Код валюты
	 * @return Сумма
	 */
	public synchronized Sum getTotal(String currency) {
		// The code is validated first, so a malformed code throws instead of returning a zero sum.
		CurrencyHelper.checkCurrency(currency);
		int sum = 0;
		for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
			if (currency.equals(entry.getKey().getCurrency())) {
				sum += entry.getKey().getNominal() * entry.getValue();
			}
		}
		return new Sum(sum, currency);
	}
	
	/**
	 * Возвращает количество конкретной деноминации
	 * 
	 * @param denomination Деноминация
	 * @return Количество
	 */
	public synchronized int getCount(Denomination denomination) {
		Integer res = map.get(denomination);
		return res != null ? res : 0;
	}
	
	/**
	 * Возвращает часть набора с указанным кодом валюты
	 * 
	 * @param currency Код валюты
	 * @return Набор по заданным критериям
	 */
	public synchronized DenominationSet getSubSet(String currency) {
		CurrencyHelper.checkCurrency(currency);
		// The result is a new set, so later changes to either set do not affect the other.
		Map<Denomination, Integer> res = new HashMap<>();
		for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
			if (currency.equals(entry.getKey().getCurrency())) {
				res.put(entry.getKey(), entry.getValue());
			}
		}
		return new DenominationSet(res);
	}
	
	/**
	 * Возвращает часть набора с указанным кодом валюты, количество
	 * деноминаций ограничено заданным числом
	 * 
	 * @param currency Код валюты
	 * @param maxCount Максимальное количество
	 * @return Набор по заданным критериям
	 */
	public synchronized DenominationSet getSubSet(String currency, int maxCount) {
		CurrencyHelper.checkCurrency(currency);
		Map<Denomination, Integer> res = new HashMap<>();
		for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
			if (currency.equals(entry.getKey().getCurrency())) {
				// Each denomination is capped separately. For example, maxCount 3 with 5 of one
				// nominal and 2 of another gives 3 and 2. A maxCount of zero or less makes add
				// throw for any matched entry.
				res.put(entry.getKey(), Math.min(entry.getValue(), maxCount));
			}
		}
		return new DenominationSet(res);
	}
	
	/**
	 * Возвращает деноминацию с наименьшим номиналом для заданной валюты
	 * 
	 * @param currency Код валюты
	 * @return Деноминация с наименьшим номиналом
	 */
	public synchronized Denomination getMinDenomination(String currency) {
		// Returns null when no denomination of the currency is held.
		CurrencyHelper.checkCurrency(currency);
		Denomination res = null;
		for (Denomination den : map.keySet()) {
			if (currency.equals(den.getCurrency())
					&& (res == null || res.getNominal() > den.getNominal())) {
				res = den;
			}
		}
		return res;
	}
	
	/**
	 * Возвращает деноминацию с наибольшим номиналом для заданной валюты
	 * 
	 * @param currency Код валюты
	 * @return Деноминация с наибольшим номиналом
	 */
	public synchronized Denomination getMaxDenomination(String currency) {
		// The code is not validated here. A null currency throws only when the set has entries.
		Denomination res = null;
		for (Denomination den : map.keySet()) {
			if (currency.equals(den.getCurrency())
					&& (res == null || res.getNominal() < den.getNominal())) {
				res = den;
			}
		}
		return res;
	}
	
	/**
	 * Возвращает список с общими суммами всех деноминаций по каждой валюте
	 * 
	 * @return Список сумм
	 */
	public synchronized List<Sum> getTotals() {
		// The TreeMap keeps the totals sorted by currency code.
		Map<String, Integer> res = new TreeMap<>();
		for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
			Denomination d = entry.getKey();
			Integer sum = res.get(d.getCurrency());
			res.put(d.getCurrency(), d.getNominal() * entry.getValue()
					+ (sum != null ? sum : 0));
		}
		List<Sum> totals = new LinkedList<>();
		for (Map.Entry<String, Integer> total : res.entrySet()) {
			totals.add(new Sum(total.getValue(), total.getKey()));
		}
		return totals;
	}
	
	/**
	 * Возвращает ассоциативный массив, содержащий все деноминации и их
	 * количество
	 * 
	 * @return Ассоциативный массив всех деноминаций и их количества
	 */
	public synchronized Map<Denomination, Integer> getCounts() {
		// The result is sorted by currency, type and nominal, and is detached from this set. Since
		// the comparator ignores id, denominations differing only by id collapse into one key, and
		// only one of their counts remains.
		SortedMap<Denomination, Integer> res = new TreeMap<>(new DenominationComparator());
		res.putAll(map);
		return res;
	}
	
	/**
	 * Возвращает ассоциативный массив, содержащий деноминации и их количество,
	 * только тех номиналов, что имеют заданный код валюты
	 * 
	 * @param currency Код валюты
	 * @return Ассоциативный массив деноминаций заданной валюты и их количества
	 */
	public synchronized Map<Denomination, Integer> getCounts(String currency) {
		CurrencyHelper.checkCurrency(currency);
		SortedMap<Denomination, Integer> res = new TreeMap<>(new DenominationComparator());
		for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
			if (currency.equals(entry.getKey().getCurrency())) {
				res.put(entry.getKey(), entry.getValue());
			}
		}
		return res;
	}
	
	/**
	 * Очищает набор и возвращает его содержимое, заданное в виде ассоциативного
	 * массива
	 * 
	 * @return Ассоциативный массив деноминаций и их количеств
	 */
	public synchronized Map<Denomination, Integer> empty() {
		// Hands over the current map itself and starts a fresh one, so the caller owns the
		// returned map and later changes to the set do not reach it.
		Map<Denomination, Integer> res = map;
		map = new HashMap<>();
		return res;
	}
	
	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}
	
	public synchronized int getTotalCount() {
		int total = 0;
		for (Integer count : map.values())
			total += count;
		return total;
	}
	
	/**
	 * True when this set holds at least as many of every denomination in ds. An empty ds always
	 * gives true.
	 */
	public final synchronized boolean enough(DenominationSet ds) {
		for (Map.Entry<Denomination, Integer> entry : ds.map.entrySet()) {
			Integer cnt = map.get(entry.getKey());
			if (cnt == null || cnt < entry.getValue())
				return false;
		}
		return true;
	}
	
	/**
	 * Share of this denomination among all pieces. For example, 3 of 12 gives 0.25.
	 */
	public synchronized double getRatio(Denomination denomination) {
		if (map.isEmpty())
			return 0.0;
		Integer cnt = map.get(denomination);
		if( cnt == null || cnt == 0 ) {
			return 0.0;
		} else {
			return 1.0 * cnt / getTotalCount();
		}
	}
	
	public synchronized Map<Denomination, Double> getRatios() {
		int total = getTotalCount();
		SortedMap<Denomination, Double> res = new TreeMap<>(new DenominationComparator());
		// An empty set gives an empty map, which avoids a division by zero.
		if(total > 0)
			for (Map.Entry<Denomination, Integer> entry : map.entrySet())
				res.put(entry.getKey(), 1.0 * entry.getValue() / total);
		return res;
	}
	
	@Override
	public String toString() {
		return "DenominationSet{" + "map=" + map + '}';
	}
	
	
}
