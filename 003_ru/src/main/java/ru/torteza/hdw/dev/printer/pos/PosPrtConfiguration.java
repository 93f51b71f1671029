/*
 * Immutable holder pairing a printer type name with its Port and print options. Unlike
 * PosPrinter's constructor it accepts nulls, and toString prints all three fields.
 */
package ru.torteza.hdw.dev.printer.pos;

import ru.torteza.io.Port;

public final class PosPrtConfiguration {
	
	private final String type;
	
	private final Port port;

	private final PosPrintOptions options;
	
	public PosPrtConfiguration(final String type, final Port port, final PosPrintOptions options) {
		super();
		this.type = type;
		this.port = port;
		this.options = options;
	}
	
	public final String getType() {
		return type;
	}

	public final Port getPort() {
		return port;
	}

	public final PosPrintOptions getOptions() {
		return options;
	}
	
	@Override
	public final String toString() {
		return "PosPrtConfiguration{"
				+ "type=" + type
				+ ", port=" + port
				+ ", options=" + options
				+ '}';
	}
}
