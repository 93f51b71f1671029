/*
 * Exchanges line-based commands with a modem over a serial port. Each send method lowercases the
 * command, appends a carriage return and writes it as UTF-8. It then gathers reply lines from
 * readLine, dropping the command echo and sometimes empty lines, until a terminating line. open()
 * must be called first; it opens the port with flow control off. Speed settings sit in a map keyed
 * true for 115200 baud and false for 57600 baud.
 */
package ru.torteza.hardware.device.modem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;
import ru.torteza.system.util.ThreadUtil;

public final class SerialModem {
    private final static char	CARRIAGE_RETURN	= '\r';
    private final static char	LINE_FEED	= '\n';
    private final static byte	CTRL_Z		= 0x1a;

    private SerialPort port;
    private Logger log;
    private Map<Boolean, SerialParams[]> speedParams;

    public SerialModem(final SerialPort port) {
	if (port == null)
	    throw new IllegalArgumentException("Нуждаюсь в com порте");
	this.port = port;
	this.speedParams = new HashMap<>();
	this.speedParams.put(true, new SerialParams[] { new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) });
	this.speedParams.put(false, new SerialParams[] { new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None) });

	this.log = Logger.getLogger("modem");
    }

    /**
     * Returns the reply lines with the terminating line included, so a reply line followed by OK
     * yields both.
     */
    public final List<String> sendCommand(final String cmd, final int timeout) throws ModemException {
	return this.sendCommandRaw(cmd, '\r', timeout, true);
    }

    /**
     * Passes answer false, so it writes the command and returns null without reading any reply.
     */
    public final List<String> sendCommandAnswer(final String cmd, final int timeout, final boolean accept) throws ModemException {
	return this.sendCommandRaw(cmd, '\r', timeout, false);
    }

    private List<String> sendCommandRaw(String cmd, char end, final int timeout, final boolean answer) throws ModemException {
	List<String> res = new LinkedList<>();
	try {
	    // The lowercased command is also the string the echo check below compares reply lines
	    // against.
	    cmd = cmd.toLowerCase(Locale.US);
	    final String cmd1 = cmd + CARRIAGE_RETURN;

	    this.log.debug(">>" + cmd);

	    // Discards bytes still buffered in both directions, so the lines read next belong to this
	    // command.
	    this.port.flush(Flush.RxTx);
	    this.port.setTimeout(timeout);
	    this.port.write(cmd1.getBytes("UTF-8"));
	    ThreadUtil.sleep(40);

	    if (!answer) return null;

	    String data = null;
	    // readLine never returns null; it throws on timeout, so the loop ends at a terminating
	    // line or through ModemException.
	    while ((data = readLine(timeout)) != null) {
		if (cmd.equals(data)) {
		    this.log.debug("echo present");
		    continue;
		}
		if ("".equals(data)) {
		    this.log.debug("void str");
		    continue;
		}
		res.add(data);
		// Full-string match on a trimmed line; the terminating line stays in the result.
		if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) break;
	    }
	    this.log.debug("<<" + res);
	    Thread.sleep(20);
	} catch (final Exception ex) {
	    throw new ModemException(ex);
	}

	return res;
    }

    public final List<String> sendCommandUssd(String cmd, final char end, final int timeout) throws ModemException {
	final List<String> res = new LinkedList<>();
	try {
	    cmd = cmd.toLowerCase(Locale.US);
	    final String cmd1 = cmd + CARRIAGE_RETURN;
	    this.port.flush(Flush.RxTx);
	    this.port.setTimeout(timeout);
	    this.log.debug(">>" + cmd1);
	    this.port.write(cmd1.getBytes("UTF-8"));

	    String data = null;
	    while ((data = readLine(timeout)) != null) {
		if (cmd.equals(data)) {
		    this.log.debug("echo present");
		    continue;
		}
		if ("".equals(data)) {
		    this.log.debug("void str");
		    continue;
		}
		// Lines starting with ^ are logged and left out of the result.
		if (data.startsWith("^")) {
		    this.log.info("Skip " + data);
		    continue;
		}
		res.add(data);
		// OK does not end the read here; only an error line or the +CUSD: network answer does.
		if (data.matches("OK")) {
		    this.log.info("Успех, продолжаем чтение");
		} else if (data.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
		    this.log.error("Ошибка, выходим[" + data + "]");
		    break;
		} else if (data.startsWith("+CUSD:")) {
		    this.log.info("Ответ сети прочитан. Выходим");
		    break;
		}
	    }
	    this.log.info("<<" + res);
	    Thread.sleep(20);
	} catch (final Exception ex) {
	    throw new ModemException(ex);
	}

	return res;
    }

    public final List<String> sendSmsText(String cmd, final String msg, final int timeout) throws ModemException {
	final List<String> res = new LinkedList<>();
	try {
	    cmd = cmd.toLowerCase(Locale.US) + CARRIAGE_RETURN;
	    // Uses a fixed 10000 ms for the port and for each line, whatever timeout is passed, and
	    // does not flush first.
	    this.port.setTimeout(10000);
	    this.port.write(cmd.getBytes("UTF-8"));

	    String data = null;
	    while ((data = readLine(10000)) != null) {
		if (cmd.equals(data)) {
		    this.log.debug("echo present");
		    continue;
		}
		res.add(data);
		if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
		    this.log.error("Выходим");
		    return res;
		} else if (data.startsWith(">")) {
		    this.log.error("Отправляю текст");
		    final String out = msg + CARRIAGE_RETURN;
		    this.port.write(out.getBytes("UTF-8"));
		    this.port.write(CTRL_Z);
		}
	    }
	} catch (final Exception ex) {
	    throw new ModemException(ex);
	}

	return res;
    }

    /**
     * Reads byte by byte until CR LF, or until the text-entry prompt "> " that arrives without a
     * line end, and returns the trimmed line, so an empty line comes back as "". Throws once more
     * than 400 bytes have arrived, or once the timeout has elapsed between reads.
     */
    private String readLine(final int timeout) throws IOException {
	final long start = System.currentTimeMillis();
	final List<Byte> res = new LinkedList<>();
	do {
	    final byte[] r = this.port.read(1);
	    res.add(r[0]);
	    this.log.debug(ByteUtils2.listToHex(res));
	    int sz = 0;
	    if ((sz = res.size()) >= 2) {
		if ((res.get(sz - 2) == CARRIAGE_RETURN && res.get(sz - 1) == LINE_FEED)
			|| (sz == 2 && res.get(0) == '>' && res.get(1) == ' ')) {
		    // The bytes become text in the platform default charset, and trimming then strips the
		    // CR LF or the space after >.
		    final String str = new String(ByteUtils2.toByteArray(res)).trim();
		    this.log.debug("<<" + str);
		    return str;
		}
	    }
	    if (res.size() > 400) throw new IOException("Too long");
	} while ((System.currentTimeMillis() - start) <= timeout);

	throw new IOException("Too slow");
    }

    public final synchronized void open() throws IOException {
	// Applies a setting only when getSerialParams yields exactly one; otherwise the port keeps its
	// current parameters.
	if (this.getSerialParams().length == 1) this.port.putParams(this.getSerialParams()[0]);
	this.port.open();
	this.port.setFlow(Flow.None);
    }

    public final synchronized void close() {
	this.port.close();
    }

    /**
     * Joins the true-keyed sets and then the false-keyed sets into one array.
     */
    public final SerialParams[] getSerialParams() {
	return ArrayConcat.concatenate(new SerialParams[][] { this.speedParams.get(true), this.speedParams.get(false) });
    }

    /**
     * Returns the map itself, so changes made through it alter what getSerialParams and open see.
     */
    public final Map<Boolean, SerialParams[]> getParamMap() {
	return this.speedParams;
    }
}
