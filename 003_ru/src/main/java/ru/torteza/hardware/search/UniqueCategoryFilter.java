/*
 * Lets through only categories not yet registered: accepts is true until register records the same
 * category, so later devices of a registered category are refused. The set is an unsynchronized
 * HashSet.
 */
package ru.torteza.hardware.search;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.lookup.DeviceDescription;

public final class UniqueCategoryFilter implements SearchFilter {
	private final Set<String> seenCategories = new HashSet<String>();
	
	public UniqueCategoryFilter() {
	}

	@Override
	public boolean accepts(DeviceDescription result, String port) {
		if(!seenCategories.contains(result.getCategory()))
			return true;
		else
			return false;
	}
	
	@Override
	public void register(DeviceDescription result) {
		seenCategories.add(result.getCategory());
	}
}
