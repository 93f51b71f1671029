/*
 * Sends MDB command frames over a serial port and returns the reply bytes. poll and sendData pick
 * a command byte and its data bytes. sendFrame prefixes them with a length byte. exchange writes
 * the frame and reads the answer, retrying up to RETRY_COUNT times. Every attempt first flushes
 * both port buffers, so stale input from an earlier exchange is not read as this reply.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Собирает пакет MDB, пересылает его в порт и принимает ответ.
 */
public final class MdbCommander {
	/**
	 * Port shared by all exchanges; the constructor rejects null, so it is never null here.
	 */
	private SerialPort port;
	
	private Logger log;
	
	public static final byte[] ENABLE_BYTES = {1,0};
	
	private static byte HEAD_BYTE = (byte) 0x2E;
	private static byte TAIL_BYTE = (byte) 0x58;
	
	/**
	 * Attempts per frame in exchange; after this many IOExceptions the frame is given up.
	 */
	private static final int RETRY_COUNT = 3;
	/**
	 * Upper bound, exclusive, of the random pause between attempts, so the pause is 0 to 999 ms.
	 */
	private static final int RETRY_DELAY_MS = 1000;
	
	public MdbCommander(SerialPort port, Logger log) {
		if ( port == null ) throw new IllegalArgumentException("Нуждаюсь в ком-порте");
		if ( log == null ) throw new IllegalArgumentException("Нуждаюсь в логгере");
		this.port = port;
		this.log = log; 
	}
	
	
    // Команда 0x85 с одним байтом параметра 0x0a, возвращает первый байт ответа
    public final byte poll(int address) throws IOException {
    	int pollCmd = 0x85;
    	int pollLen = 0x0a;
    	
    	// Frame sent is [0x02, 0x85, 0x0a]: length 2 counts the command byte plus one data byte;
    	// byte 0 of the reply is returned.
    	return sendFrame( (byte) pollCmd, new byte[] {(byte) pollLen}, true )[0];
    }
   
    // Команда 0x88 с переданными данными
    public final byte[] sendData(int[] values) throws IOException {
    	byte[] bytes = new byte[values.length];
    	
    	for (int i = 0; i < bytes.length; i++) {
			int value = values[i];
			// Only the low 8 bits are kept, so 300 (0x12C) is sent as 0x2C.
			bytes[i] = (byte) value;
		}
    	
    	int dataCmd = 0x88;
    	
    	return sendFrame( (byte) dataCmd, bytes, true ); 
    }
    
    private byte[] sendFrame(byte cmd, byte[] data, boolean readAnsw) throws IOException {
		byte[] sendcmd = new byte[2 + data.length];

		sendcmd[1] = cmd;
		// Length counts the command byte plus the data, e.g. three data bytes give 4; empty data
		// gives the frame [0x01, cmd].
		sendcmd[0] = (byte) (1 + data.length); 

		for (int i = 2; i < (2 + data.length); i++)
			sendcmd[i] = data[i - 2];
		
		return exchange(sendcmd, true);
	}
    
    private byte[] exchange(byte[] data, boolean readAnsw) throws IOException {
    	byte[] result = null;
    	Exception lastException = null;
    	for (int i=0; i<RETRY_COUNT; i++) { 
    		try {
    			port.flush(Flush.RxTx); // чистка com
				log.debug("Попытка №" +i); 
				log.debug("Пишем в порт " + ByteUtils.bytesToHexSpaced(data));
				port.write(data);
				if (!readAnsw) {
					return null;
				}
				log.debug("Читаем ответ");
				result = port.read();
				log.debug("Ответ " + ByteUtils.bytesToHexSpaced(result));
				return result;
			} catch (IOException ex) {
				lastException = ex;
				log.error(ex,ex);
				// Если не последняя итерация - пишем в лог, на следующей итерации попробуем еще раз
				if ( i < RETRY_COUNT-1 ) {
					try {
						Random r = new Random();
						// A random delay varies the timing of successive retries.
						Thread.sleep(r.nextInt(RETRY_DELAY_MS));
						port.flush(Flush.RxTx); // повторная попытка всеравно может не увенчаться успехом
					} catch( InterruptedException iex ) {
						// The interrupt flag is restored before converting to IOException, so
						// callers can still see it.
						Thread.currentThread().interrupt(); // re-interrupt
						throw new IOException(iex);
					} catch (Exception e) {
						// Наглотаем ошибок
					}
				}
			}
		}
    	log.error(lastException, lastException);	
		throw new IOException("Невозможно послать пакет!", lastException);
  	}
}
