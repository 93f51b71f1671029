/*
 * Builds the banknote or coin acceptor driver for a configured device type, wiring it to the given
 * serial port and, for most drivers, to the configured currency. The currency is read from the
 * system properties once per call and logged. Dispatch then goes by the type's device class first
 * and by the concrete type second. A type whose class is supported but which has no case here
 * yields null rather than an exception, while any other device class is rejected.
 */
package ru.torteza.hardware.device.cashin;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.io.serial.SerialPort;

public class CashInFactory {

    public static BaseCashValidator createInstance(DeviceType type, SerialPort serialPort) {

        BaseCashValidator validator = null;
        // A null currency property falls back to "RON", so the drivers that take a currency always
        // get a non-null value.
        String currency = SystemProperties.getCurrency();
        if (currency == null) {
            //Валюта по умолчанию
            currency = "RON";
        }
        Logger.getLogger("start").info("Cash acceptor currency: " + currency);

        // The outer switch filters on device class, so a type is only matched against the inner
        // switch of its own class.
        switch (type.getDeviceClass()) {

            case CashAcceptor:
                switch (type) {
                    case MdbWafer:
                        validator = new ru.torteza.hardware.device.cashin.validator.mdbwafer.Driver(serialPort, currency);
                        break;

                    case Mdb:
                        validator = new ru.torteza.hardware.device.cashin.validator.mdb.MdbValidatorDriver(serialPort, currency);
                        break;

                    case SmartPayout:
                        // SmartPayout and ItlValidator both build the same ItlValidator class; it
                        // receives the device type instead of the currency.
                        validator = new ru.torteza.hardware.device.cashin.validator.itl.ItlValidator(serialPort, type);
                        break;

                    case Ccnet:
                        validator = new ru.torteza.hardware.device.cashin.validator.ccnet.CcnetDriver(serialPort, currency);
                        break;

                    case GPT22:
                        validator = new ru.torteza.hardware.device.cashin.validator.gpt22.GptCashAcceptor(serialPort, currency);
                        break;

                    case Ebds:
                        validator = new ru.torteza.hardware.device.cashin.validator.ebds.Driver(serialPort, currency);
                        break;

                    case Id003:
                        validator = new ru.torteza.hardware.device.cashin.validator.id003.Id003Driver(serialPort, currency);
                        break;

                    case Ict004:
                        validator = new ru.torteza.hardware.device.cashin.validator.ict004.Ict004Validator(serialPort, currency);
                        break;

                    case ItlValidator:
                        validator = new ru.torteza.hardware.device.cashin.validator.itl.ItlValidator(serialPort, type);
                        break;

                    case ValidatorStub:
                        // The stub drivers take neither port nor currency, so they are built
                        // whatever serialPort holds.
                        validator = new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub();
                        break;

                    case ValidatorStub2:
                        validator = new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub2();
                        break;

                    case ValidatorStub2Pay:
                        validator = new ru.torteza.hardware.device.cashin.validator.stub.ValidatorStub2Pay();
                        break;

                    case ValidatorStubManual:
                        validator = new ru.torteza.hardware.device.cashin.validator.stub.DriverManual();
                        break;

                    case ValidatorCashless:
                        validator = new ru.torteza.hardware.device.cashin.validator.stub.ValidatorCashless();
                        break;

                    case SspValidator:
                        validator = new ru.torteza.hardware.device.cashin.validator.itl.SspValidator(serialPort, type);
                        break;
                }
                break;

            case CoinAcceptor:
                switch (type) {
                    case EU9Coin:
                        validator = new ru.torteza.hardware.device.cashin.eu9.Eu9CoinAcceptor(serialPort, currency);
                        break;

                    case MeiCF7000:
                        validator = new ru.torteza.hardware.device.cashin.cctalk2.MdbCoinAcceptor(serialPort, currency);
                        break;

                    case CurrenzaC2:
                        validator = new ru.torteza.hardware.device.cashin.coin.CoinAcceptor(serialPort, currency);
                        break;

                    case CCTalkCoin:
                        // Unlike the other coin drivers, the ccTalk one receives only the port and
                        // not the currency.
                        validator = new ru.torteza.hardware.device.cashin.cctalk.CcTalkCoinValidator(serialPort);
                        break;

                }
                break;
            default:
                // Device classes other than cash and coin acceptors are rejected here, before any
                // driver is built.
                throw new IllegalArgumentException("Неверный класс устройства");
        }
        // Null when the class is supported but the type has no case, so callers must check for it.
        return validator;
    }
}
