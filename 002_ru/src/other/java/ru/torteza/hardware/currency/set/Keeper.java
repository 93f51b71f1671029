/*
 * Holds counts per denomination in a map and answers count lookups, returning 0 for any
 * denomination it does not contain.
 */
package ru.torteza.hardware.currency.set;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Объект, хранящий денежные запасы
 */
public class Keeper implements Serializable {
	
	private Map<Denomination, Integer> map;
	
	public Keeper() {
		map = new HashMap<>();
	}
	
	public Keeper(Denomination denomination) {
		this(denomination, 1);
	}
	
	public Keeper(Denomination denomination, int count) {
		map = new HashMap<>();
		map.put(denomination, count);
	}
	
	public Keeper(Map<Denomination, Integer> map) {
		if (map == null)
			throw new IllegalArgumentException("Map is null");
		// The caller's map is kept by reference, not copied, so later changes the caller makes to
		// it are seen by getCount.
		this.map = map;
	}
	
	public int getCount(Denomination denomination) {
		Integer count = map.get(denomination);
		return count != null ? count : 0;
	}
	
}
