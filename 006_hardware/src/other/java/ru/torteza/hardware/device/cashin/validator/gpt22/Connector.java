/*
 * Frames commands for a serial validator and exchanges them with retries. getMessage builds STX,
 * total length, command, payload and a checksum byte. sendMessage writes that frame and waits for
 * the reply, and open must be called before it. Each attempt flushes both directions, sets the
 * timeout and skips up to 100 stray bytes looking for STX. It then reads the length-prefixed
 * reply, checks its checksum and command code, and returns only the payload. A failed attempt
 * sleeps a random pause below two seconds, for up to attemptCount tries.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Connector {
	private static final int STX = 2; // Start of message

	private static final int ACK = 0; // Command accepted
	private static final int NAK = 255;// Invalid answer, repeat message
	private static final int IRQ = 85;// Device has reseted by power or ROM
										// updated
	private static final byte[] EMPTY_ANS = new byte[0];

	private final SerialPort port;
	private final Logger log;
	private int attemptCount = 5;
	private int defaultTimeout = 1000;
	private static final int ATTEMPTS_PAUSE = 2000;

	public Connector(SerialPort port, Logger log) {
		this.port = port;
		this.log = log;
	}

	public void open() throws IOException {
		port.open();
	}

	public void close() {
		port.close();
	}

	public void setParams(int attemptCount, int defaultTimeout) {
		this.attemptCount = attemptCount;
		this.defaultTimeout = defaultTimeout;
	}

	public byte[] sendMessage(int cmd) throws IOException {
		return sendMessage(cmd, null, null);
	}

	public byte[] sendMessage(int cmd, byte[] data) throws IOException {
		return sendMessage(cmd, data, null);
	}

	public byte[] sendMessage(int cmd, byte[] data, Integer timeout) throws IOException {
		IOException last = null;
		byte[] request = getMessage(cmd, data);
		for (int i = 0; i < attemptCount; i++) {
			try {
				port.flush(Flush.RxTx);
				log.debug(">>" + ByteUtils.bytesToHexSpaced(request));
				// A null timeout falls back to defaultTimeout, which setParams can change.
				port.setTimeout(timeout == null ? defaultTimeout : timeout);
				port.write(request);
				// If 100 bytes arrive without an STX, the attempt ends without an exception, so
				// the next attempt starts at once with no pause and last is not updated.
				for(int j =0;j<100;j++) {
    				int res = port.readByte();
    				if (res == STX) { // Start of massage accepted
    					int len = port.readByte();
    					log.debug("answer len=" + len);
    					// len counts the whole frame, so 4 is the minimum: STX, length, code and
    					// checksum.
    					if (len < 4) {
    						throw new IOException("Wrong answer length: " + len);
    					}
    					// STX and length are already consumed, so len - 2 bytes remain; for len 6
    					// that is 4 bytes.
    					byte[] ans = port.read(len - 2);
    					byte[] full = new byte[len];
    					full[0] = STX;
    					full[1] = ByteUtils.toByte(len);
    					System.arraycopy(ans, 0, full, 2, ans.length);
    					log.debug("<< " + ByteUtils.bytesToHexSpaced(full));
    					if (getCrc(full) != full[full.length - 1])
    						throw new IOException("CRC is not valid: " + ByteUtils.bytesToHexSpaced(full));
    					// The first byte after the length is the command code, read as unsigned so
    					// that 255 matches NAK.
    					int code = full[2] & 0xFF;
    					if (code == NAK || code == IRQ) { // Message was not correctly
    														// received. Command will be
    														// ignored
    						throw new IOException("Message was not correctly received. Command will be ignored");
    					}
    					// A reply must carry either ACK or the echo of the sent command.
    					if (code != ACK && code != cmd) // Command was not accepted.
    													// Answered command differs
    													// from requested one.
    						throw new IOException("Wrong answer: " + ByteUtils.bytesToHexSpaced(full));
    					// Drops STX, length, code and checksum; a reply with len 7 yields the 3
    					// bytes at indexes 3 to 5.
    					byte[] result = new byte[full.length - 4];
    					System.arraycopy(full, 3, result, 0, result.length);
    					log.debug("<< data=" + ByteUtils.bytesToHexSpaced(result));
    					return result;
    				}
    				log.debug("<< SPAM "+ByteUtils.intToHexByte(res));
        		}
			} catch (IOException ex) {
				log.info("IO error " + ex.getMessage());
				last = ex;
				// No pause follows the final attempt; the loop ends and throws with the last error
				// as its cause.
				if (i + 1 < attemptCount)
					try {
						Random rnd = new Random();
						int r = rnd.nextInt(ATTEMPTS_PAUSE);
						log.info("Sleep " + r + " msec");
						Thread.sleep(r);
					} catch (InterruptedException e) {
						// An interrupt during the pause restores the flag and aborts all remaining
						// attempts.
						Thread.currentThread().interrupt();
						throw new IOException(e);
					}
			}
		}
		throw new IOException("IO erron on " + attemptCount + " attempts", last);
	}

	public byte[] getMessage(int cmd, byte[] data) {
		byte[] req = new byte[4 + (data == null ? 0 : data.length)];
		req[0] = ByteUtils.toByte(STX);
		// The length byte is the total frame size, so a command without data has length 4.
		req[1] = ByteUtils.toByte(req.length);
		req[2] = ByteUtils.toByte(cmd);
		if (data != null)
			System.arraycopy(data, 0, req, 3, data.length);
		req[req.length - 1] = getCrc(req);
		return req;
	}

	/**
	 * Sums every byte but the last with byte wraparound and returns its negation, so the whole
	 * frame sums to 0 mod 256; for 02 04 36 the sum is 0x3C and the checksum is 0xC4.
	 */
	private byte getCrc(byte[] packet) {
		byte crc = 0;
		for (int i = 0; i < packet.length - 1; i++)
			crc += packet[i];
		return (byte) (256 - crc);
	}

}
