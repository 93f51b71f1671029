/*
 * Lists the hardware categories, each tied to a fixed short code and to an XML name used by JAXB.
 * A category can then be written as text in XML and as a number elsewhere. getValueByCode turns a
 * stored number back into its constant by scanning every constant.
 */
package ru.torteza.hardware.device;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DeviceClass {
	@XmlEnumValue("PosPrinter")
	PosPrinter((short) 0x00),
	
	@XmlEnumValue("IppPrinter")
	IppPrinter((short) 0x01),
	
	@XmlEnumValue("FiscalPrinter")
	FiscalPrinter((short) 0x02),
	
	@XmlEnumValue("CashAcceptor")
	CashAcceptor((short) 0x03),
	
	@XmlEnumValue("CoinAcceptor")
	CoinAcceptor((short) 0x04),
	
	@XmlEnumValue("WatchDog")
	WatchDog((short) 0x05),
	
	@XmlEnumValue("Modem")
	Modem((short) 0x06),
	
	@XmlEnumValue("CardReader")
	CardReader((short) 0x07),
	
	@XmlEnumValue("Pinpad")
	Pinpad((short) 0x08),
	
	@XmlEnumValue("Hopper")
	Hopper((short) 0x09),
	
	@XmlEnumValue("BarcodeScanner")
	BarcodeScanner((short) 0x0a),
	
	@XmlEnumValue("ProximityReader")
	ProximityReader((short) 0x0b),
	
	@XmlEnumValue("Dispenser")
	Dispenser((short) 0x0c),
	
	@XmlEnumValue("TouchScreen")
	TouchScreen((short) 0x0d),
	
	@XmlEnumValue("RemotePrinter")
	RemotePrinter((short) 0x0e),
	
	@XmlEnumValue("CardDispenser")
	CardDispenser((short) 0x0f),
	
	@XmlEnumValue("CashDispenser")
	CashDispenser((short) 0x10),
	
	@XmlEnumValue("CoffeeDispenser")
	CoffeeDispenser((short) 0x11),
	
	@XmlEnumValue("CoinDispenser")
	CoinDispenser((short) 0x12),
	
	@XmlEnumValue("Display")
	Display((short) 0x13),
	
	@XmlEnumValue("Sensors")
	Sensors((short) 0x14),
	
	@XmlEnumValue("IOController")
	IOController((short) 0x15),
	
	@XmlEnumValue("SnackDispenser")
	SnackDispenser((short) 0x16),
	
	@XmlEnumValue("Webcam")
	Webcam((short) 0x17),
	
	@XmlEnumValue("PCSCReader")
	PCSCReader((short) 0x18),
	
	@XmlEnumValue("FiscalController")
	FiscalController((short) 0x19),
	
	@XmlEnumValue("BankCardModule")
	BankCardModule((short) 0x32),
	
	@XmlEnumValue("PosTerminal")
	PosTerminal((short) 0x33);
	
	/**
	 * Numeric code passed in by each constant. No two constants share a code, so getValueByCode
	 * can return the first match it finds.
	 */
	private final short code;

	DeviceClass(short code) {
		this.code = code;
	}

	public final short getCode() {
		return code;
	}

	/**
	 * Returns null both for a null argument and for a code that no constant carries. The Short is
	 * unboxed for ==, so values compare numerically. For example 0x0a yields BarcodeScanner, while
	 * 0x1a yields null because it falls between FiscalController (0x19) and BankCardModule (0x32).
	 */
	public static DeviceClass getValueByCode(Short code) {
		if (code == null)
			return null;

		for (DeviceClass dc : values())
			if (dc.getCode() == code)
				return dc;

		return null;
	}
}
