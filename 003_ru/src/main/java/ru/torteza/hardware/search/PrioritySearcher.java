/*
 * Searcher base whose serial parameters come from portsFor: 9600 baud, eight data bits, one stop
 * bit, no parity at priority 0, none otherwise.
 */
package ru.torteza.hardware.search;

import ru.torteza.io.serial.SerialParams;

public abstract class PrioritySearcher extends SearcherBase {

    public PrioritySearcher() {
        super();
    }

    private PrioritySearcher(int searchOrder) {
        super(searchOrder);
    }

    private PrioritySearcher(int searchOrder, int searchMask) {
        super(searchOrder, searchMask);
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        return portsFor(priority);
    }
}
