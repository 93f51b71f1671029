/*
 * Combines several filters as a logical AND: accepts stops at the first filter that rejects, and
 * register forwards the description to every filter in array order. An empty array accepts
 * everything; a null array or null element throws at construction.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

public final class FilterChain implements SearchFilter {
	private SearchFilter[] filters;
	
	
	private FilterChain(SearchFilter ... filters) {
		if (filters == null){
			throw new NullPointerException("Filters");
		}
		for(SearchFilter sf: filters){
			if (sf == null) throw new NullPointerException("Filters*");
		}
		this.filters = filters;
	}
	
	@Override
	public boolean accepts(DeviceDescription result, String port) {
		for(SearchFilter sf: filters){
			if(!sf.accepts(result, port)){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void register(DeviceDescription result) {
		for(SearchFilter sf: filters) {
			sf.register(result);
		}
	}
}
