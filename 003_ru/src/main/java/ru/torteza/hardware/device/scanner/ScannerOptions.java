/*
 * Carries the character that ends one code in the serial stream; the only public constructor sets
 * it to newline.
 */
package ru.torteza.hardware.device.scanner;

public final class ScannerOptions {

	private char stop;

	public ScannerOptions() {
		this('\n');
	}

	/**
	 * Reached only through the no-argument constructor.
	 */
	private ScannerOptions(char stop) {
		this.stop = stop;
	}

	public final char getStop() {
		return stop;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder("BarcodeScannerOptions{");
		sb.append("stop=").append(stop);
		sb.append('}');
		return sb.toString();
	}
}
