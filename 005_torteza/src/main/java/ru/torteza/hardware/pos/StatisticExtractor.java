/*
 * Contract for reading usage counters as strings: printed length, cuts, retracking and power-up
 * counts.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

public interface StatisticExtractor {
	
	String getPrintedLength() throws IOException;
	String getCutsNumber() throws IOException;
	String getRetrackingNumber() throws IOException;
	String getPowerUpNumber() throws IOException;
	
}
