/*
 * Creates the cash-in driver for a DeviceType and binds it to the given serial port. It reads the
 * currency from SystemProperties once per call, falling back to "RUB" when none is set. Most
 * drivers get that currency. The two ITL driver classes get the device type instead, CCTalkCoin
 * gets only the port, and stub drivers get nothing. An outer switch on the device class picks
 * between a coin switch and a banknote switch. A type with no case in its class's switch yields
 * null; any other device class throws IllegalArgumentException.
 */
package ru.torteza.hardware.device.cashin;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetDriver;
import ru.torteza.hardware.device.cashin.validator.ebds.Driver;
import ru.torteza.hardware.device.cashin.validator.gpt22.GptCashAcceptor;
import ru.torteza.hardware.device.cashin.validator.id003.Id003Driver;
import ru.torteza.hardware.device.cashin.validator.itl.ItlValidator;
import ru.torteza.hardware.device.cashin.validator.itl.SspValidator;
import ru.torteza.hardware.device.cashin.validator.mdb.MdbValidatorDriver;
import ru.torteza.io.serial.SerialPort;

public final class CashAcceptorFactory {

    /**
     * The caller must handle a null result, which comes back for a CoinAcceptor or CashAcceptor
     * type with no case below. The type must be non-null, since getDeviceClass is called on it
     * before anything else. The returned driver is only constructed here; starting it and opening
     * the port are left to the caller.
     */
    public static ru.torteza.hardware.device.cashin.validator.BaseCashValidator createValidator(
            DeviceType type,
            SerialPort serialPort) {
        ru.torteza.hardware.device.cashin.validator.BaseCashValidator validator = null;

        String currency;
        // Assigning inside the condition keeps a configured currency. Only a null value from
        // SystemProperties is replaced by the "RUB" default, so an empty string would pass through
        // unchanged.
        if ((currency = SystemProperties.getCurrency()) == null) {
            currency = "RUB";
        }
        Logger.getLogger("start").info("Cash acceptor currency: " + currency);

        // Switching on the class first means a type is only matched inside the inner switch for
        // its own class. A type whose class is neither CoinAcceptor nor CashAcceptor reaches the
        // throwing default.
        switch (type.getDeviceClass()) {
            case CoinAcceptor:
                switch (type) {
                    // This driver gets no currency argument; its accepted coins come from the coin
                    // table read from the device at start-up.
                    case CCTalkCoin:
                        validator = new ru.torteza.hardware.device.cashin.cctalk.CcTalkCoinValidator(
                                serialPort);
                        break;
                    case EU9Coin:
                        validator = new ru.torteza.hardware.device.cashin.eu9.Eu9CoinAcceptor(serialPort,
                                currency);
                        break;
                    case MeiCF7000:
                        validator = new ru.torteza.hardware.device.cashin.cctalk2.MdbCoinAcceptor(serialPort,
                                currency);
                        break;
                    case CurrenzaC2:
                        validator = new ru.torteza.hardware.device.cashin.coin.CoinAcceptor(serialPort,
                                currency);
                        break;
                    default:
                }
                break;
            case CashAcceptor:
                switch (type) {
                    case Ccnet:
                        validator = new CcnetDriver(serialPort, currency);
                        break;
                    case Id003:
                        validator = new Id003Driver(serialPort, currency);
                        break;
                    case Ebds:
                        validator = new Driver(serialPort, currency);
                        break;
                    case Ict004:
                        validator = new ru.torteza.hardware.device.cashin.validator.ict004.Ict004Validator(
                                serialPort, currency);
                        break;
                    // SmartPayout and ItlValidator build the same class. The type is passed
                    // through so the driver can tell the two devices apart.
                    case SmartPayout:
                        validator = new ItlValidator(serialPort, type);
                        break;
                    case ItlValidator:
                        validator = new ItlValidator(serialPort, type);
                        break;
                    case SspValidator:
                        validator = new SspValidator(serialPort, type);
                        break;
                    case Mdb:
                        validator = new MdbValidatorDriver(serialPort, currency);
                        break;
                    case GPT22:
                        validator =
                                new GptCashAcceptor(serialPort, currency);
                        break;
                    case MdbWafer:
                        validator = new ru.torteza.hardware.device.cashin.validator.mdbwafer.Driver(serialPort,
                                currency);
                        break;
                    // Stub and cashless drivers take neither the port nor the currency, so the
                    // serial port passed in is left unused for these types.
                    case ValidatorStub:
                        validator =
                                new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub();
                        break;
                    case ValidatorStub2:
                        validator =
                                new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub2();
                        break;
                    case ValidatorStub2Pay:
                        validator =
                                new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub2Pay();
                        break;
                    case ValidatorStubManual:
                        validator =
                                new ru.torteza.hardware.device.cashin.validator.stub.DriverManual();
                        break;
                    case ValidatorCashless:
                        validator =
                                new ru.torteza.hardware.device.cashin.validator.stub.ValidatorCashless();
                        break;
                    default:
                }
                break;
            default:
                // Rejecting an unknown class with an exception differs from an unknown type within
                // a known class, which returns null.
                throw new IllegalArgumentException("Неверный класс устройства");
        }
        return validator;
    }
}
