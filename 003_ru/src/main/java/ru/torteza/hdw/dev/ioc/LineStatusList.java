/*
 * Wraps a list of line states indexed by line number and iterates them in list order.
 */
package ru.torteza.hdw.dev.ioc;

import java.util.Iterator;
import java.util.List;

public final class LineStatusList implements Iterable<LineState> {

	private final List<LineState> lineStates;

	private LineStatusList(List<LineState> statusList) {
		this.lineStates = statusList;
	}

	private int size() {
		return lineStates.size();
	}

	private LineState getLineState(int line) {
		// Any index outside 0 to size-1, for example UNDEFINED_LINE (-1) or size itself, gives
		// STATUS_UNDEFINED instead of throwing.
		if ((line < 0) || (line >= lineStates.size())) {
			return LineState.STATUS_UNDEFINED;
		}
		return lineStates.get(line);
	}

	@Override
	public final Iterator<LineState> iterator() {
		return lineStates.iterator();
	}

}
