/*
 * Maps the io-controller section of the hardware XML configuration to an IocConfiguration. Read
 * builds that object from the element's enable flag, driver and serial port, and generate writes
 * it back through the inherited generate.
 */
package ru.torteza.hdw.dev.ioc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class IocConfigurationXml extends HardwareSection {

	/**
	 * Null after the public constructor until read runs; generate passes on whatever this field
	 * holds.
	 */
	private IocConfiguration configuration;

	public IocConfigurationXml() {
	}

	private IocConfigurationXml(IocConfiguration configuration) {
		this.configuration = configuration;
	}

	private IocConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	protected final void generateOptions(Document doc, Element el) {
	}

	@Override
	public final String getKey() {
		return "io-controller";
	}

	@Override
	public final void read(Element el) {
		boolean enable = getEnable(el);
		String type = getDriver(el);
		SerialPort port = getSerialPort(el);
		configuration = new IocConfiguration(enable, type, port);
	}

	@Override
	public final Node generate(Document doc) {
		return generate(doc, configuration);
	}

}
