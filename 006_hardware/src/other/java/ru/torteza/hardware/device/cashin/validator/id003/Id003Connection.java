/*
 * Frames commands for the validator, writes them to a serial port and reads back one checksummed
 * response, retrying a set number of times. Each request is sync byte, length, command, optional
 * data and a two-byte CRC; a response is found by scanning for the sync byte, reading its length
 * and verifying its CRC. After a good response, a fixed 0x50 frame is written back, and the caller
 * gets the bytes between length and CRC. Attempt count and timeout are mutable fields read on
 * every exchange.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Id003Connection {

    public static final byte CMD_POLL = 0x11;
    public static final byte CMD_RESET = 0x40;
    public static final byte CMD_ENABLE = (byte) 0xC3;
    public static final byte CMD_DISABLE = (byte) 0xC3;
    public static final byte CMD_STACK = 0x41;
    public static final byte CMD_RETURN = 0x43;
    public static final byte CMD_IDENTIFICATION = (byte) 0x88;
    public static final byte CMD_BOOT = (byte) 0x89;
    public static final byte CMD_ENABLEBILLTYPES = (byte) 0xC0;
    public static final byte CMD_SECURE = (byte) 0xC1;
    /**
     * Bytes read while searching for the sync byte before the attempt fails.
     */
    private static final int MAX_LEN = 20;
    private static final int ATTEMPT_PAUSE = 300;

    /**
     * Defaults of five attempts and 4000 ms per read, until the setters change them.
     */
    private int attempts = 5;
    private int ioTimeout = 4000;

    private SerialPort port;
    private final Logger log = Logger.getLogger("cashin");

    public Id003Connection(SerialPort port) {
        log.setAdditivity(false);
        if (port == null) throw new IllegalArgumentException("Порт нужен");
        // The port is closed here, so open must be called before any command.
        port.close();
        this.port = port;
    }


    public int getIoTimeout() {
        return ioTimeout;
    }

    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public void close() {
        port.close();
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

	final public byte[] sendCommand(byte cmd) throws IOException {
		return sendCommand(cmd, null);
	}
	
	/**
	 * Wraps WrongCommandException into IOException, so callers see only one exception type.
	 */
	final public byte[] sendCommand(byte cmd, byte[] data) throws IOException {
		try {
			return sendCommand2(cmd, data);
		} catch (WrongCommandException ex) {
			throw new IOException(ex);
		}
	}
	
	
    /**
     * Builds the frame once and reuses it on every attempt.
     */
    final public byte[] sendCommand2(byte cmd, byte[] data) throws IOException, WrongCommandException {
        Exception lastEx = null;
        byte[] request = formMessage(cmd, data);
        for (int i = 0; i < attempts; i++) {
			try {
				log.debug(">> " + ByteUtils.bytesToHexSpaced(request));
				// Flushing both directions drops leftover bytes from an earlier exchange before
				// the new request goes out.
				port.flush(Flush.RxTx);
				port.setTimeout(ioTimeout);
				port.write(request);

				byte[] rdata;

				log.debug("<< ищем байт синхронизации");
				int k = 0;
				// Bytes before 0xFC are discarded; more than 20 reads without it fail this
				// attempt.
				do {
					rdata = port.read(1);
					log.debug("<< " + ByteUtils.bytesToHexSpaced(rdata));
					if ((++k) > MAX_LEN)
						throw new IOException("Стартовый байт не найден");
				} while (ByteUtils.toByte(rdata[0]) != 0xFC);
				byte sync = rdata[0];
				rdata = port.read(1);
				byte len = rdata[0];
				 
				log.debug("<< длина ответа: " + ByteUtils.bytesToHexSpaced(rdata));
				
				// The length byte counts the whole frame including sync and length, so l−2 bytes
				// remain to read; for l = 6, four more bytes are read.
				int l = ByteUtils.toByte(len);
				if (l < 2)
					throw new IOException("Неверная длина ответа: " + l);
				rdata = port.read(l - 2);

				
				byte[] response = new byte[l];
				response[0] = sync;
				response[1] = len;

				System.arraycopy(rdata, 0, response, 2, l - 2);

				log.debug("<<: " + ByteUtils.bytesToHexSpaced(response));

				// checkCrc16 also rejects frames shorter than 5 bytes, so the slicing below never
				// gets a negative length.
				if (!checkCrc16(response)) {
					Thread.sleep(20);
					throw new IOException("Wrong responce CRC: " + ByteUtils.bytesToHexSpaced(response));
				}
				
				// This response code reports that the device rejected the request's CRC; it is
				// thrown as IOException and so retried.
				if ((response[2] == (byte) 0x4A))
					throw new IOException("Wrong request CRC: " + ByteUtils.bytesToHexSpaced(request));
				
				if ((response[2] == (byte) 0x4B))
					throw new WrongCommandException("Wrong cmd, request: " + ByteUtils.bytesToHexSpaced(request));
				

				// This frame is written only after the checks above pass, so a rejected response
				// is never answered.
				port.write(formMessage((byte) 0x50, null));

				// Drops sync, length and the two CRC bytes; a 6-byte response leaves a 2-byte
				// result whose first byte is the response code.
				byte[] result = new byte[response.length - 4];
				System.arraycopy(response, 2, result, 0, response.length - 4);

				log.debug("<|: " + ByteUtils.bytesToHexSpaced(result));
				return result;

			} catch (InterruptedException ex) {
				// Restores the interrupt flag and closes the port; the loop then goes on to the
				// next attempt.
				Thread.currentThread().interrupt();
                port.close();
                
            } catch (IOException e) {
				lastEx = e;
				log.error("Attemp " + i + " error " + e.getMessage());
                // Between attempts it waits 300 ms and reopens the port; a failed reopen is
                // ignored, and the next attempt then meets the resulting error.
                if (i + 1 < attempts) {
                    try {
						Thread.sleep(ATTEMPT_PAUSE);
						close();
						open();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException e1) {
                    }
                }
            }
        }
        // Reached when all attempts fail or an interrupt ends the pause; the last IOException, if
        // any, is kept as the cause.
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

	/**
	 * Form message by protocol for low level operations
	 * @cmd byte command
	 * @data command data
	 * @return send message bytes <br> <i>0xFC sync byte<br />
	 * 									len - data len<br />
	 * 									cmd - command <br />
	 * 									(data)<br />
	 * 									crc16 </i>
	 */
	private byte[] formMessage(byte cmd, byte[] data) {
		// Five bytes cover sync, length, command and the CRC; for command 0x11 with two data
		// bytes, the frame is FC 07 11 d0 d1 crcLo crcHi.
		byte dataLen = (byte)5;
		if (data != null)
			dataLen += data.length;
		byte[] request = new byte[dataLen];
		request[0] = (byte) 0xFC;
		request[1] = dataLen;
		request[2] = cmd;
		if (data != null)
			System.arraycopy(data, 0, request, 3, data.length);
		signCrc16(request);
		return request;
	}
	
	/** signs crc16 to last two bytes, low byte first */
	private void signCrc16(byte[] data) {
		if (data.length < 2)
			return;
		// makeCrc16 skips the last two bytes, so the still-empty CRC slots do not affect the sum.
		int crc = makeCrc16(data);
		data[data.length - 2] = (byte) (crc & 0x0FF);
		data[data.length - 1] = (byte) ((crc >> 8) & 0x0FF);
	}
	
	/** 
	 * Проверка контрольной суммы (последние два байта)
	 * @return true если контрольная сумма совпала
	 */
	private boolean checkCrc16(byte[] data) {
		if (data.length < 5)
			return false;
		int crc = makeCrc16(data);
		byte crc1 = (byte)(crc & 0x0FF);
		byte crc2 = (byte)((crc >> 8) & 0x0FF);
		// Recomputes over all but the last two bytes and compares them low byte first, matching
		// signCrc16.
		return data[data.length - 2] == crc1 && data[data.length - 1] == crc2;
	}
	
	/**Вычисляет контрольную сумму по алгоритму 
	  по стандарту CCITT V.41 x^16 + x^12 + x^5 + 1
	 * @param data2sign Данные для которых делается подпись
	 * - все данные на входе не переделываются
	 * - не включает в себя два последних байта
  	*/	
	private int makeCrc16(byte[] data2sign) {
		int crc = 0;
		if (data2sign.length < 2)
			return crc;

		// Bitwise reflected form: each byte is XORed into the low end, then shifted right eight
		// times, XORing 0x8408 whenever a 1 bit falls out; the starting value is 0.
		for (int i = 0; i < (data2sign.length - 2); i++) {
			crc = (crc ^ (data2sign[i] & (0x0FF)));
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x01) > 0) {
					crc = (crc >> 1);
					crc = (crc ^ 0x8408);
				} else {
					crc = (crc >> 1);
				}
			}
		}
		return crc;
	}
	
	
}
