/*
 * Talks AT commands to a modem over a serial port. Each send variant lowercases the command,
 * writes it with a terminator, and then gathers reply lines from readLine until a final result or
 * a variant-specific stop line. readLine reads byte by byte, so every variant shares the port and
 * its timeout. open must run before sending; it opens the port and turns off flow control.
 * Connection settings live in a map keyed by preference, with 115200 under true and 57600 under
 * false.
 */
package ru.torteza.hardware.device.modem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;
import ru.torteza.system.util.ThreadUtil;

public class ModemConnector {
	public final static char CR = '\r';
	public final static char LF = '\n';
	public final static byte CTRL_Z = 26;
	private SerialPort port;
	private Logger log;
	/**
	 * Map from preference flag to candidate settings; the constructor fills both keys, and
	 * getAvailableParameters merges them.
	 */
	private Map<Boolean, SerialParams[]> serialParams;

	public ModemConnector(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в com порте");
		}
		this.port = port;
		serialParams = new HashMap();
		serialParams.put(Boolean.TRUE, new SerialParams[]{new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
		serialParams.put(Boolean.FALSE, new SerialParams[]{new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)});
		log = Logger.getLogger("modem");
	}
	/**
	 * Uses CR as the terminator and waits for the answer.
	 */
	public List<String> send(String cmd, int timeout) throws ModemException {
		return send(cmd, CR, timeout, true);
	}
	public List<String> send(String cmd, int timeout, boolean getAnswer) throws ModemException {
		return send(cmd, CR, timeout, getAnswer);
	}
	public List<String> send(String cmd, char end, int timeout, boolean getAnswer) throws ModemException {
		List<String> res = new LinkedList<String>();
		try {
			// The command is lowercased so the echo check below compares like with like; "AT+CSQ"
			// goes out as "at+csq\r".
			cmd = cmd.toLowerCase(Locale.US);
			String cmd1 = cmd + end;
			log.debug(">>" + cmd);
			// Stale bytes in both directions are dropped so that earlier output is not read as
			// this reply.
			port.flush(Flush.RxTx);
			port.setTimeout(timeout);
			port.write(cmd1.getBytes("UTF-8"));
			ThreadUtil.sleep(40);

			// Callers that skip the answer get null, not an empty list.
			if (!getAnswer) return null;

			String data = null;
			while ((data = readLine(timeout)) != null)
				if (cmd.equals(data)) {
					log.debug("echo present");
					continue;
				} else if ("".equals(data)) {
					log.debug("void str");
					continue;
				} else {
					res.add(data);

					// A final result code ends the read. Without one, the loop runs until readLine
					// throws on timeout, and that becomes a ModemException.
					if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
						break;
					}

				}
			log.debug("<<" + res);
			Thread.sleep(20);
			return res;
		} catch (Exception ex) {
			throw new ModemException(ex);
		}
	}
	/**
	 * USSD variant: OK does not end the read, because the network reply comes later as a +CUSD:
	 * line.
	 */
	public List<String> sendUssd(String cmd, char end, int timeout) throws ModemException {
		List<String> res = new LinkedList<String>();
		try {
			cmd = cmd.toLowerCase(Locale.US);
			String cmd1 = cmd + end;
			port.flush(Flush.RxTx);
			port.setTimeout(timeout);
			log.debug(">>" + cmd1);
			port.write(cmd1.getBytes("UTF-8"));


			String data = null;
			while ((data = readLine(timeout)) != null)
				if (cmd.equals(data)) {
					log.debug("echo present");
					continue;
				} else if ("".equals(data)) {
					log.debug("void str");
					continue;
				} else if (data.startsWith("^")) {
					log.info("Skip " + data);
					continue;
				} else {

					res.add(data);

					if (data.matches("OK")) {
						log.info("Успех, продолжаем чтение");
						continue;
					} else if (data.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
						log.error("Ошибка, выходим[" + data + "]");
						break;
					} else if (data.startsWith("+CUSD:")) {
						log.info("Ответ сети прочитан. Выходим");
						break;
					}

				}
			log.info("<<" + res);
			Thread.sleep(20);
			return res;
		} catch (Exception ex) {
			throw new ModemException(ex);
		}
	}
	/**
	 * Sends a command, and when the "> " prompt arrives, writes the message text with CR followed
	 * by Ctrl-Z (26). Reading then continues until a final result code.
	 */
	public List<String> sendSms(String cmd, String msg, int timeout) throws ModemException {
		List<String> res = new LinkedList<String>();
		try {
			cmd = cmd.toLowerCase(Locale.US) + CR;
			port.setTimeout(timeout);
			port.write(cmd.getBytes("UTF-8"));
			String data = null;
			while ((data = readLine(timeout)) != null) {
				if (cmd.equals(data)) {
					log.debug("echo present");
					continue;
				}
				res.add(data);

				if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
					log.error("Выходим");
					return res;
				} else if (data.startsWith(">")) {
					log.error("Отправляю текст");
					msg = msg + '\r';
					port.write(msg.getBytes("UTF-8"));
					port.write(CTRL_Z);
				}
			}
			return res;
		} catch (Exception ex) {
			throw new ModemException(ex);
		}
	}
	/**
	 * Reads one byte at a time until CR LF (13, 10), or until the text-entry prompt "> " that
	 * arrives without a line end. The line is trimmed and built with the default charset. The
	 * timeout covers the whole line. More than 400 bytes throws.
	 */
	private String readLine(int timeout) throws IOException {
		long start = System.currentTimeMillis();
		List<Byte> res = new LinkedList<Byte>();
		do {
			byte[] r = port.read(1);
			res.add(r[0]);
			log.debug(ByteUtils.toString(res));
			int sz = res.size();
			if ((sz >= 2 && res.get(sz - 2) == 13 && res.get(sz - 1) == 10)
					|| (sz == 2 && res.get(0) == '>' && res.get(1) == ' ')) {
				String str = new String(ByteUtils.convert(res)).trim();
				log.debug("<<" + str);
				return str;
			}
			if (res.size() > 400) throw new IOException("Too long");
		} while (System.currentTimeMillis() - start <= timeout);

		throw new IOException("Too slow");
	}

	public synchronized void open() throws IOException {
		// A setting is applied only when exactly one merged setting is available; otherwise the
		// port keeps whatever it had.
		if (getAvailableParameters().length == 1) port.putParams(getAvailableParameters()[0]);

		port.open();
		port.setFlow(Flow.None);
	}
	public synchronized void close() {
		port.close();
	}

	public SerialParams[] getAvailableParameters() {
		// Merges the true (115200) and false (57600) entries of the map.
		return (SerialParams[]) ArrayUtils.arrayMerge(serialParams.get(true), serialParams.get(false));
	}

	/**
	 * Returns the live map, so changes here affect getAvailableParameters and open.
	 */
	public Map<Boolean, SerialParams[]> getSerialParams() {
		return serialParams;
	}
}
