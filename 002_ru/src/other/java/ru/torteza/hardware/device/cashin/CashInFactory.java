/*
 * Builds the cash or coin acceptor driver for a configured device type on a given serial port. It
 * first resolves the currency code from system properties, then picks the driver by device class
 * and then by exact type. A type that matches no case inside its class gives null. Any class other
 * than cash or coin acceptor throws.
 */
package ru.torteza.hardware.device.cashin;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.io.serial.SerialPort;

public class CashInFactory {

	public static Validator createInstance(DeviceType dt, SerialPort sp) {
		Validator validator = null;

		// A missing currency setting falls back to "RUB". The value is resolved and logged before
		// the device class is checked, so it is logged even when the call then throws.
		String nominalis = SystemProp.getCurrency();
		if (nominalis == null) {
			nominalis = "RUB";
		}
		Logger.getLogger("start").info("Cash acceptor currency: " + nominalis);

		// The outer switch only separates bill devices from coin devices. The inner switch maps
		// each concrete type to its driver, and unlisted types leave validator null.
		switch (dt.getDeviceClass()) {
			case CashAcceptor:
				switch (dt) {
					case Id003:
						validator = new ru.torteza.hardware.device.cashin.validator.id003.Driver(sp, nominalis);
						break;
					case Ebds:
						validator = new ru.torteza.hardware.device.cashin.validator.ebds.Driver(sp, nominalis);
						break;
					case Ict004:
						validator = new ru.torteza.hardware.device.cashin.validator.ict004.Driver(sp, nominalis);
						break;
					case ItlValidator:
						// ITL-family drivers get the DeviceType instead of the currency string.
						// The same Driver class also serves SmartPayout below, so it receives dt
						// to know which model it was built for.
						validator = new ru.torteza.hardware.device.cashin.validator.itl.Driver(sp, dt);
						break;
					case SspValidator:
						validator = new ru.torteza.hardware.device.cashin.validator.itl.SspDriver(sp, dt);
						break;
					case Ccnet:
						validator = new ru.torteza.hardware.device.cashin.validator.ccnet.Driver(sp, nominalis);
						break;
					case ValidatorStub:
						// Stub and cashless drivers take no port or currency, so sp may be unused
						// for these types.
						validator = new ru.torteza.hardware.device.cashin.validator.stub.Driver();
						break;
					case ValidatorStubManual:
						validator = new ru.torteza.hardware.device.cashin.validator.stub.DriverManual();
						break;
					case ValidatorCashless:
						validator = new ru.torteza.hardware.device.cashin.validator.stub.DriverCashless();
						break;
					case ValidatorStub2:
						validator = new ru.torteza.hardware.device.cashin.validator.stub.Driver2();
						break;
					case ValidatorStub2Pay:
						validator = new ru.torteza.hardware.device.cashin.validator.stub.Driver3();
						break;
                    case SmartPayout:
                        validator = new ru.torteza.hardware.device.cashin.validator.itl.Driver(sp, dt);
                        break;
                    case Mdb:
                        validator = new ru.torteza.hardware.device.cashin.validator.mdb.Driver(sp, nominalis);
                        break;
                    case GPT22:
                        validator = new ru.torteza.hardware.device.cashin.validator.gpt22.Driver(sp, nominalis);
                        break;
                }
				break;
			case CoinAcceptor:
				switch (dt) {
					case MeiCF7000:
						validator = new ru.torteza.hardware.device.cashin.coin.mei.Driver(sp, nominalis);
						break;
					case CCTalkCoin:
						// The ccTalk coin driver gets only the port and not the resolved currency.
						validator = new ru.torteza.hardware.device.cashin.coin.cctalk.Driver(sp);
						break;
					case EU9Coin:
						validator = new ru.torteza.hardware.device.cashin.coin.eu.Driver(sp, nominalis);
						break;
					case CurrenzaC2:
						validator = new ru.torteza.hardware.device.cashin.coin.nriC2.Driver(sp, nominalis);
						break;
				}
				break;
			default:
				throw new IllegalArgumentException("Неверный класс устройства");
		}

		// Callers must handle null, for example for a CashAcceptor-class type that has no case
		// above.
		return validator;
	}
}
