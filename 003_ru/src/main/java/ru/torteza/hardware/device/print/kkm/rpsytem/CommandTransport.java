/*
 * Frames commands for a fiscal register and runs each exchange over a serial port. sendAndReceive
 * builds a frame of STX, LEN, command, an optional 4-byte password, data and LRC. It writes the
 * frame and waits for a single ACK byte, then readAnswer collects, verifies and acknowledges the
 * reply frame. A failed write, a missing ACK or a bad reply makes sendAndReceive resend the whole
 * frame, up to maxAttempts times, with a random pause between tries. executeWithRetries sits on
 * top, repeating the command while the register reports it is busy or waiting, and is synchronized
 * so calls on one instance never interleave on the port.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

public final class CommandTransport {

	private static final byte STX = 0x02;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;

	private final SerialPort port;
	private final Logger log;

	/**
	 * Number of sends sendAndReceive tries before giving up; zero or less means nothing is sent
	 * and the final IOException has no cause.
	 */
	private int maxAttempts = 5;
	/**
	 * Upper bound in ms of the random pause between attempts; a value of zero or less makes
	 * Random.nextInt throw, which the empty catch swallows, so retries then follow with no pause.
	 */
	private int retryDelayMs = 3000;

	public CommandTransport(SerialPort port) {
		this.port = port;
		this.log = Logger.getLogger("print");
	}

	public final void setMaxAttempts(int attempts) {
		maxAttempts = attempts;
	}

	public final void setRetryDelay(int retryDelay) {
		retryDelayMs = retryDelay;
	}

	public final ProtocolResponse executeCommand(int cmd, byte[] password, byte[] data) throws IOException {
		// Waits 1000 ms for the ACK byte and 10000 ms for the reply frame.
		return this.executeWithRetries(cmd, password, data, 1000, 10000);
	}

	public final synchronized ProtocolResponse executeWithRetries(int cmd, byte[] password, byte[] data, int enqTimeout,
			int answerTimeout) throws IOException {

		ProtocolResponse res = null;
		// At most 20 sends; if the register still answers 0x50 or 0x58 after the last one, that
		// response is returned as is rather than raised as an error.
		for (int i = 0, maxIters = 20; i < maxIters; i++) {
			res = this.sendAndReceive(cmd, password, data, enqTimeout, answerTimeout);
			switch (res.getCode()) {
			// Code 0x50, which the log reports as a previous command still running: wait 250 ms
			// and resend the same command.
			case 0x50:
				log.info("Выполняется предыдущая команда. Ожидаю завершения...");
				ThreadUtil.sleep(250);
				break;
			case 0x58:
				log.info("Ожидается команда продолжения печати");
				// Sends command 176 with the same password and no data and discards its reply; the
				// loop then resends the original command.
				this.sendAndReceive(176, password, null, enqTimeout, answerTimeout);
				break;
			default:
				return res;
			}
		}
		return res;
	}

	private ProtocolResponse sendAndReceive(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout)
			throws IOException {
		IOException last = null;

		if (password != null && password.length != 4)
			throw new IllegalArgumentException("Пароль ФР указан неверно");

		// A zero high byte gives a one-byte command and a 4-byte header (STX, LEN, CMD, LRC), e.g.
		// 0x10; any other gives two bytes and a 5-byte header, e.g. 0xFF01.
		int headerLen = ((cmd >> 8) & 0xFF) == 0 ? 4 : 5;
		byte[] message = new byte[headerLen + (password == null ? 0 : password.length)
				+ (data == null ? 0 : data.length)];

		message[0] = STX;
		// LEN counts everything except STX, LEN and LRC: a one-byte command with a 4-byte password
		// and 2 data bytes makes a 10-byte frame with LEN 7.
		message[1] = (byte) (message.length - 3);

		message[2] = (byte) cmd;

		int iter = 3;
		{
			int hcmd = cmd >> 8;
			if (hcmd != 0) {
				// Two-byte commands are sent high byte first, so the payload then starts at index
				// 4 instead of 3.
				message[2] = (byte) hcmd;
				message[3] = (byte) cmd;
				iter = 4;
			}
		}

		int i = 0;
		if (password != null) {
			for (i = 0; i < password.length; i++) {
				message[iter + i] = password[i];
			}
		}

		if (data != null && data.length > 0) {
			// Here i equals the password length, or 0 without a password, so the data follows
			// straight after it.
			System.arraycopy(data, 0, message, iter + i, data.length);
		}

		message[message.length - 1] = computeLrc(message);

		this.logBytes(">>", message);

		int attempt = 0;
		while (attempt < maxAttempts) {
			try {
				// Flushing both directions drops leftover bytes from an earlier exchange, so the
				// next byte read belongs to this command.
				this.port.flush(Flush.RxTx);
				this.port.setTimeout(enqTimeout);

				log.debug("Готов к работе, записываю команду");

				log.debug(">> " + ByteUtils2.toHex(message));
				this.port.write(message);

				log.debug("Команда записана, читаю байт подтверждения");
				int answer = this.port.readByte();
				log.debug("<< " + String.format("%02x", answer));

				// Any byte other than ACK, such as NAK, counts as a failed attempt, and the same
				// frame is sent again.
				if (answer != ACK) {
					throw new IOException("ФР не смог правильно принять команду");
				}
				// Errors while reading the reply are caught below too, so a bad reply causes the
				// whole command to be resent.
				return readAnswer(cmd, answerTimeout);

			} catch (IOException ex) {
				last = ex;
				log.error("Ошибка при работе с ФР, попытка " + (attempt + 1), ex);
			}
			// No pause follows the final attempt; the exception below is thrown at once.
			if (attempt + 1 < maxAttempts) {
				try {
					Random rnd = new Random();
					log.info("Sleep timeout=" + retryDelayMs);
					// The pause is uniform in 0 to retryDelayMs-1 ms, which is 0 to 2999 ms with
					// the default.
					int millis = rnd.nextInt(retryDelayMs);
					log.info("Sleep " + millis + " msec");
					Thread.sleep(millis);
				} catch (InterruptedException interrupted) {
					// Restores the interrupt flag and abandons the remaining attempts.
					Thread.currentThread().interrupt();
					throw new IOException(interrupted);
				} catch (Exception ignored) {
				}
			}
			attempt++;
		}

		throw new IOException("Не удается послать пакет за " + maxAttempts + " попыток", last);
	}

	private ProtocolResponse readAnswer(Integer cmd, int timeout) throws IOException {
		log.debug("Читаем ответ:");
		int data;
		this.port.setTimeout(timeout);

		int cnt = 0;
		// Skips stray bytes before the reply starts; the 150th non-STX byte ends the read with an
		// IOException.
		while ((data = this.port.readByte()) != STX) {
			log.debug("<< " + String.format("%02x", data));
			if (++cnt == 150) {
				throw new IOException("too long");
			}
		}
		log.debug("<< STX");

		int len = this.port.readByte();
		log.debug("<< LEN = " + len);

		// STX, LEN, ...DATA, LRC
		byte[] answer = new byte[len + 3];
		answer[0] = STX;
		answer[1] = (byte) len;

		// The read timeout grows with the frame: a LEN of 10 allows 750 ms for the 11 remaining
		// bytes, which are the payload plus the LRC.
		this.port.setTimeout(len * 25 + 500);

		byte[] rest = this.port.read(len + 1);
		log.debug("<< " + ByteUtils2.toHex(rest));
		System.arraycopy(rest, 0, answer, 2, rest.length);

		this.port.setTimeout(200);

		// Only a LEN of 0 gives fewer than 4 bytes. Each rejection sends NAK before throwing, and
		// sendAndReceive then resends the command.
		if (answer.length < 4) {
			log.debug(">> NAK");
			this.port.write(NAK);
			throw new IOException("Длина ответа должна быть не менее 4-х байт");
		}

		if (answer[answer.length - 1] != computeLrc(answer)) {
			log.debug(">> NAK");
			this.port.write(NAK);
			throw new IOException("Неверная контрольная сумма ответа");
		}

		int answercmd; // тэг команды
		int datapos; // начало полезных данных
		// A first byte of 0x00, 0xAA or 0xFF marks a two-byte big-endian tag; for example, FF 01
		// reads as 0xFF01, with the payload starting at index 5.
		if (Byte.compare(answer[2], (byte) 0x00) == 0 || Byte.compare(answer[2], (byte) 0xAA) == 0
				|| Byte.compare(answer[2], (byte) 0xFF) == 0) {
			answercmd = ByteUtils.readUint16BE(answer, 2);
			datapos = 5;
		} else {
			answercmd = answer[2] & 0xff;
			datapos = 4;
		}

		// A null cmd skips this check, but the only caller always passes its command.
		if (cmd != null && !cmd.equals(answercmd)) {
			log.debug(">> NAK");
			this.port.write(NAK);
			throw new IOException(
					"Получен ответ от другой команды. Ожидалось: " + cmd + ", Получено: " + answercmd);
		}

		log.debug(">> ACK");
		this.port.write(ACK);

		byte[] extra = null;
		// Copies the bytes between the result byte and the LRC. The copy is empty when nothing
		// lies between them and null when the frame ends at or before datapos.
		if (answer.length > datapos) {
			extra = new byte[answer.length - datapos - 1];
			for (int i = 0; i < answer.length - datapos - 1; i++) {
				extra[i] = answer[i + datapos];
			}
		}

		// Index datapos-1 holds the result byte right after the command tag: index 3 for one-byte
		// commands and 4 for two-byte ones. It is a signed byte, so values of 0x80 and up arrive
		// as negative ints.
		return new ProtocolResponse(answer[datapos + 3 - 4], extra);
	}

	private byte[] buildFrame(int cmd, byte[] password, byte[] data) {
		if (password != null && password.length != 4)
			throw new IllegalArgumentException("Пароль ФР указан неверно");

		int headerLen = ((cmd >> 8) & 0xFF) == 0 ? 4 : 5;
		byte[] message = new byte[headerLen + (password == null ? 0 : password.length)
				+ (data == null ? 0 : data.length)];

		message[0] = STX;
		message[1] = (byte) (message.length - 3);

		message[2] = (byte) cmd;

		int iter = 3;
		{
			int hcmd = cmd >> 8;
			if (hcmd != 0) {
				message[2] = (byte) hcmd;
				message[3] = (byte) cmd;
				iter = 4;
			}
		}

		int i = 0;
		if (password != null) {
			for (i = 0; i < password.length; i++) {
				message[iter + i] = password[i];
			}
		}

		if (data != null && data.length > 0) {
			System.arraycopy(data, 0, message, iter + i, data.length);
		}

		message[message.length - 1] = computeLrc(message);

		this.logBytes(">>", message);
		return message;
	}

	/**
	 * В расчёт контрольной суммы не включаются первый (position = 0) и последний
	 * байты (position = message.length - 1), все остальные включаются
	 */
	private static byte computeLrc(byte[] data) {
		if (data.length < 2)
			throw new IllegalArgumentException("Неверные данные для формирования LRC");

		// начинаем со второго байта
		byte result = data[1];
		// идем до последнего байта, не включая его
		for (int i = 2; i < data.length - 1; i++) {
			// For the frame STX, 01, 10, LRC, the result is 01 XOR 10, which is 11.
			result ^= data[i];
		}
		return result;
	}

	private void logBytes(String name, byte[] data) {
		// Empty arrays log nothing; other arrays are logged at debug level as 0x-prefixed hex
		// after an optional label.
		if (data.length == 0)
			return;

		StringBuilder result = new StringBuilder();
		if (!name.isEmpty()) {
			result.append(name).append(": ");
		}

		for (int i = 0; i < data.length; i++) {
			result.append(String.format("0x%02x ", data[i]));
		}
		this.log.debug(result.toString());
	}
}
