/*
 * Speaks the ICT004's single-byte serial protocol: each command is one written byte, and replies
 * are read one byte at a time. poll() flushes the port and reads one reply right away. getStatus()
 * reads only bytes that are already waiting, and getStackResult() waits for the outcome of
 * stackCash(). look() probes a port by sending disable and checking the poll reply.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Ict004Api implements ValidatorApi {
	private SerialPort serialPort;
	/**
	 * Holds a single setting, 9600 baud with eight data bits, one stop bit and even parity; look()
	 * tries each entry in turn.
	 */
	private SerialParams[] serialParams;
	private Logger log;
	
	
	public Ict004Api(SerialPort serialPort) {					
		if (serialPort == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.serialPort = serialPort;
		serialParams  = new SerialParams[] {
			new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)
		};
		log = Logger.getLogger("cashin");
	}
	
	
	
	@Override
	public final SerialParams[] getAvailableParameters() {
		return serialParams;
	}

	@Override
	public final DeviceType look(boolean preferred) throws NoSuchDeviceException {		
		// Probing happens only when preferred is true. A reply of 0x5e to disable() counts as a
		// match and returns the device type. Any exception only moves on to the next setting.
		if (preferred) {
			for (SerialParams params: getAvailableParameters()) {
				try {
					serialPort.putParams(params);
					open();
					disable();
					//Послали дизейбл, ждем кода 0x5e
					if (poll().getStatus() == 0x5e) {
						return getDeviceType();
					}
				} catch (Exception ex) {					
				} finally {
					close();
				}
			}
		}
		// This is reached when no setting matched or when preferred was false.
		throw new NoSuchDeviceException("Устройство на порте "+serialPort.getName()+" не является "+getDeviceType());
	}

	@Override
	public final DeviceType getDeviceType() {
		return DeviceType.Ict004;
	}

	@Override
	public final void open() throws IOException {
		serialPort.open();
		serialPort.setFlow(Flow.None);
		serialPort.setDTR(true);
	}

	@Override
	public final void close() {
		serialPort.close();
	}
			
	public final IctStatus poll() throws IOException {		
		// Flushing drops stale bytes, so the byte read next is the reply to this poll.
		serialPort.flush(Flush.RxTx);
		serialPort.setTimeout(1000);				
		log.debug(">>0x0c");
		serialPort.write((byte)0x0c);//POLL
		int res = serialPort.readByte();		
		log.debug(String.format("<< %02x",res));
		return new IctStatus(res,0);
	}
	
	/**
	 * Writes the poll without reading, leaving the reply for getStatus().
	 */
	public final void pollRequest() throws IOException {
		serialPort.setTimeout(1000);				
		log.debug(">>0x0c");
		serialPort.write((byte)0x0c);//POLL
	}	
	
	public final IctStatus getStatus() throws IOException {
		if (serialPort.avaliable() > 0) {
			serialPort.setTimeout(1000);
			int res = serialPort.readByte();
			log.debug(String.format("<< %02x",res));
			// 0x80, 0x81 and 0x82 are followed by a sub-status byte (for 0x81 the bill code);
			// every other status gets a sub-status of 0.
			if (res != 0x80 && res != 0x81 && res != 0x82) {
				return new IctStatus(res,0);
			} else {
				return new IctStatus(res,serialPort.readByte());
			}
		}		
		return null;
	}
	
	public final IctStatus getStackResult() {
		serialPort.setTimeout(1000);
		// Up to 60 attempts: 0x3e bytes are skipped, read errors are swallowed, and null is
		// returned if no other byte arrives.
		for (int i = 0; i<60; ++i){
			try {
				int res = serialPort.readByte();
				if (res != 0x3e) {
					return new IctStatus(res,0);
				}				
			} catch(IOException ex) {
				continue;
			}		
		}		
		return null;
	}
	
	
	public final void stackCash() throws IOException {
		log.debug(">>0x02");
		sendCommand((byte)0x02);//Укладка купюры
	}
	
	public final void returnCash() throws IOException {
		log.debug(">>0x0f");
		sendCommand((byte)0x0f);//Возврат по-необходимости
	}
	
	public final void enable() throws IOException {
		log.debug(">>0x3e");
		sendCommand((byte)0x3e);//Включение
	}
	
	public final void disable() throws IOException {
		log.debug(">>0x5c");
		sendCommand((byte)0x5c);//Выключение
	}
	
	public final void handleResponse() throws IOException {
		log.debug(">>0x02");
		// This sends the same byte as stackCash().
		sendCommand((byte)0x02);//Обработка ответа
	}
	
	public final void reset() throws IOException {		
		log.debug(">>0x30");
		sendCommand((byte)0x30);//Сброс
	}
	
	private void sendCommand(byte command) throws IOException {		
		serialPort.setTimeout(1000);
		serialPort.write(command);		
	}

	@Override
	public void test() throws IOException {
		// The test only sends a reset and reads no reply.
		reset();		
	}

	@Override
	public ValidatorInfo getValidatorInfo() throws IOException {
		 // Returns a fixed placeholder rather than querying the device.
		 return new ValidatorInfo("-");
	}
}
