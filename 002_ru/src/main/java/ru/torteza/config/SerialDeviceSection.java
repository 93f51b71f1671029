/*
 * Base for hardware sections bound to a serial port. It writes the enable flag, driver and port as
 * attributes of the section element, then lets each subclass add its own options. The port is
 * written by formatSerial as a name, a colon, then speed, data bits, stop bits and parity
 * separated by commas. getSerialPort reads that text back.
 */
package ru.torteza.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public abstract class SerialDeviceSection extends BaseSection {
	public static final String PORT = "port";

	@Override
	public String getGroup() {
		return "hardware";
	}

	protected abstract void generateOptions(Document doc, Element root);

	public final Element generate(Document doc, SerialDevConfiguration sdc) {
		if(sdc != null) {
			Element root = doc.createElement(getKey());
			// active is written only when disabled, because getEnable treats a missing attribute
			// as true.
			if(!sdc.isEnable()) {
				root.setAttribute(ENABLE, Boolean.toString(sdc.isEnable()));
			}
			root.setAttribute(DRIVER, sdc.getType());
			root.setAttribute(PORT, formatSerial(sdc.getPort()));
			generateOptions(doc, root);
			return root;
		}
		return null;
	}

	protected String formatSerial(SerialPort port) {
		if(port != null) {
			return port.getName() + ':' + port.getParams().getSpeed() + ',' + port.getParams().getDataBits().getCode() + ',' + port.getParams().getStopBits().getName() + ',' + port.getParams().getParity();
		}
		return "";
	}

	protected SerialPort getSerialPort(Element element) {
		String port = element.getAttribute(PORT);
		// A port name containing a colon gives more than two parts and is rejected.
		String[] paths = port.split(":");
		if(paths.length != 2) {
			return null;
		}
		if(!PortType.SerialPort.equals(PortScanner.detectPortType(paths[0]))) {
			return null;
		}
		// The regex allows one digit each for data and stop bits. For example, "9600,8,1,None"
		// passes and splits into 9600, "8", "1" and "None".
		if(!paths[1].matches("\\d+,\\d,\\d,(None|Odd|Even|Mark|Space)")) {
			return null;
		}
		String[] pr = paths[1].split(",");
		return new SerialPort(paths[0], new SerialParams(Integer.parseInt(pr[0]), DataBits.value(pr[1]), StopBits.value(pr[2]), Parity.valueOf(pr[3])));
	}
}
