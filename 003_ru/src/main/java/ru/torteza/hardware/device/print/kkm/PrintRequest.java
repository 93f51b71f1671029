/*
 * Immutable pair of a count and an optional listener. The listener is of the queue package's
 * KkmListener type, not the one in this package.
 */
package ru.torteza.hardware.device.print.kkm;

import ru.torteza.hardware.device.print.queue.KkmListener;

public final class PrintRequest {
    private KkmListener listener;
    private int count;

    /**
     * Leaves the listener null.
     */
    public PrintRequest(int count) {
    	this.count = count;
    }
    
    public PrintRequest(int count, KkmListener listener) {
        this.listener = listener;
        this.count = count;
    }   

    public final KkmListener getListener() {
        return listener;
    }
    
    public final int getCount() {
        return count;
    }
}
