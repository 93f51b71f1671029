/*
 * Frames ccTalk requests and parses replies on a serial line. Each request is destination, data
 * length, source 1, header, data and a checksum byte. Because the line returns an echo of what was
 * sent, sendMessage skips that echo, checks the reply's address, header and checksum, and returns
 * only the data bytes. It retries up to attemptCount times with a flush before each try.
 * Destination, attempt count and timeout are mutable state; callers such as
 * CoreApi.searchDestination change them for a while and then reset them.
 */
package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Создает запросы и обрабатывает ответы
 */
public class Connection {

	private final SerialPort port;
	private final Logger log;
	/**
	 * The defaults of 3 attempts and a 1000 timeout are the values resetParams restores.
	 */
	private int attemptCount = 3;
	private int defaultTimeout = 1000;
	private int dest;

	public Connection(SerialPort port, int dest, Logger log) {
		if (port == null)
			throw new NullPointerException("SerialPort is null");
		if (log == null)
			throw new NullPointerException("Logger is null");
		this.port = port;
		this.dest = dest;
		this.log = log;
	}

	/**
	 * An attemptCount of 0 or less makes sendMessage throw at once, sending nothing, with a null
	 * cause.
	 */
	public void setParams(int attemptCount, int defaultTimeout) {
		this.attemptCount = attemptCount;
		this.defaultTimeout = defaultTimeout;
	}

	public void resetParams() {
		attemptCount = 3;
		defaultTimeout = 1000;
	}

	public byte[] sendMessage(int header) throws IOException {
		return sendMessage(header, null);
	}

	public byte[] sendMessage(int header, byte[] data) throws IOException {
		return sendMessage(header, data, false, null, null);
	}

	public byte[] sendMessage(int header, boolean checkSupport) throws IOException {
		return sendMessage(header, null, checkSupport, null, null);
	}

	public void setDestinationId(int dest) {
		this.dest = dest;
	}

	/**
	 * Sends to destination 0 with no data and a 100 timeout, in one attempt with no retry. It
	 * requires the echo to match the request byte for byte, then returns whatever tryRead yields.
	 * The 100 timeout stays on the port until the next sendMessage sets its own.
	 */
	public byte[] sendSimpleMessage(int header) throws IOException {
		byte[] request = getRequest(0x01, 0x00, header, null);
		port.setTimeout(100);
		port.write(request);
		byte[] echo = port.read(request.length);
		if (!Arrays.equals(request, echo))
			throw new IOException("Wrong echo: " + BU.toString(echo));
		return port.tryRead();
	}

	public byte[] sendMessage(int header, byte[] data, boolean checkSupport, Integer destId, Integer timeout) throws IOException {
		IOException last = null;
		// A per-call destId overrides the stored destination for this call only and does not
		// change the field.
		int realDest = destId != null ? destId : dest;
		byte[] request = getRequest(0x01, realDest, header, data);
		for (int i = 0; i < attemptCount; i++) {
			try {
				// The flush drops leftovers from a failed previous attempt, such as a partial
				// reply, so they are not parsed as this reply.
				port.flush(Flush.RxTx);
				log.debug(">>" + BU.toString(request));
				port.setTimeout(timeout == null ? defaultTimeout : timeout);
				port.write(request);
				int res = port.readByte();
				log.debug("<<" + BU.toHex(res));
				// A first byte equal to the destination is taken as the start of the echo; the
				// remaining request.length - 1 echo bytes are skipped before the reply's first
				// byte is read.
				if (res == realDest) {
					// Пропускаем эхо запроса
					log.debug("<<" + BU.toString(port.read(request.length
							- 1)));
					try {
						res = port.readByte();
						log.debug("<<" + BU.toHex(res));
					} catch (IOException ex) {
						// With checkSupport, a timeout right after the echo means the device gave
						// no reply, and null is returned at once instead of retrying.
						if (checkSupport)
							return null;
						throw ex;
					}
				}
				// A reply must be addressed to 1, the source this class sends from. Otherwise the
				// code waits a second, drains and logs whatever arrived, and fails this attempt.
				if (res != 0x01) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex1) {
						Thread.currentThread().interrupt();
					}
					log.debug("<<" + BU.toString(port.tryRead()));
					throw new IOException("Expected '1', obtained " + BU.toHex(res));
				}
				int packetSize = port.readByte();
				log.debug("packet size="+packetSize);
				// Reads packetSize + 3 bytes after the length byte: source, header, data and
				// checksum, so oth[1] is the reply header.
				byte[] oth = port.read(packetSize+3);
				if (oth[1] == 0x05)
					throw new IOException("NAK");
				if (oth[1] == 0x06)
					throw new IOException("BUSY");
				if (oth[1] != 0)
					throw new IOException("Header not equals 0. Value "+oth[1]);
				// Rebuilds the full frame so getCrc can run over it. With packetSize 2, oth has 5
				// bytes and responce has 7; data sits at indexes 4 and 5 and the checksum at 6.
				byte[] responce = new byte[packetSize+5];
				responce[0] = (byte)res;
				responce[1] = (byte)packetSize;
				System.arraycopy(oth, 0, responce, 2, oth.length);
				log.debug("<<" + BU.toString(responce));
				byte crc = getCrc(responce);
				if (crc != responce[responce.length-1])
					throw new IOException("CRC is not valid");
				byte[] result = new byte[packetSize]; 
				System.arraycopy(responce, 4, result, 0, packetSize);
				log.debug("<< data="+BU.toString(result));
				return result;
			} catch (IOException ex) {
				log.debug("IO error " + ex.getMessage());
				last = ex;
			}
		}
		throw new IOException("IO erron on " + attemptCount + " attempts", last);
	}

	private byte[] getRequest(int srcAddress, int destAddress, int header, byte[] data) {
		// Five bytes of framing surround the data. The length goes into one byte, so the data must
		// not exceed 255 bytes.
		byte[] request = new byte[5 + (data == null ? 0 : data.length)];
		request[0] = (byte) destAddress;
		request[1] = (byte) (data == null ? 0 : data.length);
		request[2] = (byte) srcAddress;
		request[3] = (byte) header;
		if (data != null && data.length > 0)
			System.arraycopy(data, 0, request, 4, data.length);
		request[request.length - 1] = getCrc(request);
		return request;
	}

	/**
	 * Sums every byte except the last and returns 256 minus the sum, so the whole frame adds to 0
	 * mod 256. For a request to address 2 with header 0xFE and no data, 02 00 01 FE sums to 1,
	 * giving checksum FF.
	 */
	private byte getCrc(byte[] data) {
		byte crc = 0;
		for (int i = 0; i < data.length - 1; i++) {
			crc += data[i];
		}
		return (byte) (256 - crc);
	}
}
