package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Организует транспорт ЕВДС. Позволяет отправлять в последовательный порт
 * пакеты ЕВДС, обрабатывать ответы, валидировать их, строить запросы.
 */
public class EbdsConnection {

	/**
	 * Control bases keep bit 0 clear, so adding sequenceBit sets the alternating bit: ctlPoll with
	 * bit 1 gives 0x61.
	 */
	private static int ctlInit = 0x10;
	private static int ctlStatus = 0x50;
	private static int ctlPoll = 0x60;
	private static int ctlReset = 0x70;

	/** start of frame */
	private static final byte STX = 0x02;
	/** end of frame */
	private static final byte ETX = 0x03;

	/** максимально дочитываться до этого количества байт в сканировании */
	private static final int MAX_SCAN_BYTES = 20;
	/** Таймаут ответа */
	private static final int DEFAULT_TIMEOUT = 400;

	/** Количество попыток, если ошибка при связи с устройством */
	private int attempts = 5;

	/** Верхняя граница случайной задержки перед повторной попыткой связи с устр-ом */
	private int backoffMillis = 2000;

	private SerialPort port;

	private Logger log;

	/** 0 или 1 */
	private int sequenceBit = 0;

	public final void toggleSequence() {
		// Flips the alternating bit between 0 and 1. It is sent in bit 0 of the control byte.
		sequenceBit ^= 1;
	}

	/**
	 * Конструктор
	 * 
	 * @param port
	 *            com-порт, через который происходит общение с устройством
	 */
	public EbdsConnection(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		log = Logger.getLogger("cashin");
		// With additivity off, records from the "cashin" logger do not reach parent appenders.
		log.setAdditivity(false);
	}

	private int getAttempts() {
		return attempts;
	}

	public final void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	private int getBackoffMillis() {
		return backoffMillis;
	}

	public final void setBackoffMillis(int attemptsTimeout) {
		this.backoffMillis = 500;
	}

	// ////////////////////////////////////////////////////////////////////////
	// ПРОТОКОЛЬНЫЕ КОМАНДЫ ЕВДС
	// ////////////////////////////////////////////////////////////////////////

	// Попытаться вернуть в порядок последовательность чередования, тем самым
	// синхронизировав хост и устройство. Если эхо на первый пакет не пришло,
	// выходим.
	public final void resync() throws IOException {
		// The flush comes before sending so that stale bytes are not read as the echo.
		port.flush(Flush.RxTx);

		byte[] request = buildFrame(ctlPoll + sequenceBit, new byte[] { 0x7F,
				0x7F, 0x7F });
		port.setTimeout(200);
		port.write(request);
		log.debug(">>" + ByteUtils2.toHexString(request));
		// Пока что делаем вид, что отправка пакета прошла успешно.
		sequenceBit ^= 1;

		// sequenceBit was already flipped before any reply arrived, so the next frame uses the
		// other bit even if nothing answers.
		int b;
		// Попытаться дочитать эхо
		port.setTimeout(DEFAULT_TIMEOUT);
		try {
			// A timeout on the first byte ends resync quietly, and no second frame is sent.
			b = port.readByte();
			log.debug("Byte: " + String.format("0x%02x", b));
		} catch (IOException e) {
			return;
		}

		port.flush(Flush.RxTx); // сбрасываем остатки в буфере

		// A timeout here is ignored, and the second frame is still sent.
		try {
			b = port.readByte();
			log.debug("Byte: " + String.format("0x%02x", b));
		} catch (IOException e) {
		}

		// TODO: теоретически, на этом этапе в буфере не должно быть эхо.

		// Ну и пошлем еще пакет
		port.setTimeout(200);
		request = buildFrame(ctlPoll + sequenceBit, new byte[] { 0x7F, 0x7F,
				0x7F });
		port.write(request);
		log.debug(">>" + ByteUtils2.toHexString(request));

		// The reply to the second poll is only logged. A timeout is ignored, and sequenceBit is
		// not flipped for this frame.
		try {
			b = port.readByte();
			log.debug("Byte: " + String.format("0x%02x", b));
		} catch (IOException e) {
		}
	}

	/**
	 * exchange без числа попыток (используется число попыток по умолчанию,
	 * заданное для конкретного объекта)
	 * 
	 * @param ctl
	 * @param data
	 * @param timeout
	 * @return
	 * @throws IOException
	 */
	public final byte[] exchange(int ctl, byte[] data, Integer timeout)
			throws IOException {
		// Uses this object's attempts count.
		return exchange(ctl, data, timeout, attempts);
	}

	/**
	 * Послать одну команду на устройство ЕВДС.
	 * 
	 * @param ctl
	 * @param data
	 * @param timeout
	 * @param attempts2
	 */
	public final byte[] exchange(int ctl, byte[] data, Integer timeout,
			int attempts2) throws IOException {
		int to;
		// A null timeout means 400 ms.
		to = timeout == null ? DEFAULT_TIMEOUT : timeout;
		// sequenceBit flips only when a reply is accepted. Any exception, NAK included, leaves it
		// unchanged, so the next call reuses the same bit.
		final byte[] responce = exchangeWithRetry(ctl + sequenceBit, data, to,
				attempts2);
		// Если получилось обменяться пакетами, сдвигаем очередность
		sequenceBit = sequenceBit ^ 1;
		return responce;
	}

	private byte[] exchangeWithRetry(int ctl, byte[] data, int timeout,
			int attempts) throws IOException {
		IOException lastEx = null;
		// With attempts of 0 or less the loop is skipped and the IOException below has a null
		// cause.
		for (int i = 0; i < attempts; i++) {
			try {
				return exchangeOnce(ctl, data, timeout);
			} catch (NAKException ex) {
				// A NAK is rethrown at once without retrying, since the device did answer.
				throw ex;
			} catch (IOException ex) {
				lastEx = ex;
				log.error("Ошибка при работе с устройством", ex);
				if (i + 1 < attempts) {
					try {
						// Generate random wait period
						Random r = new Random();
						// Pauses a random time in [0, backoffMillis) between tries, never after
						// the last one. Random.nextInt throws IllegalArgumentException if
						// backoffMillis is 0 or less.
						final int sleepPeriod = r.nextInt(backoffMillis);
						log.info("Sleep " + sleepPeriod + " msec");
						Thread.sleep(sleepPeriod);
						// A failed flush is ignored so that the next try still runs.
						port.flush(Flush.RxTx);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before giving up.
						Thread.currentThread().interrupt();
						throw new IOException(e);
					} catch (IOException e) {
					}
				}
			}
		}
		throw new IOException("Невозможно послать пакет!", lastEx);
	}

	private byte[] exchangeOnce(int ctl, byte[] data, int timeout)
			throws IOException {

		final byte[] request = buildFrame(ctl, data);
		// Sending uses a short 200 ms timeout, and the reply is then read with the caller's
		// timeout.
		port.setTimeout(200);
		log.debug(">>" + ByteUtils2.toHexString(request));
		port.write(request);
		// Начали отправлять пакет. Считаем, что отправили

		byte[] res;
		byte[] rdata;
		int len;

		int scanCount = 0; // чтобы не зависнуть
		port.setTimeout(timeout);
		// Ищем стартовый байт.
		do {
			// At most 20 bytes are read while looking for STX. The 21st check throws.
			if (++scanCount > MAX_SCAN_BYTES) {
				throw new IOException("Стартовый байт не найден");
			}
		} while (port.readByte() != STX);

		// Длина ответа
		if ((len = port.readByte()) < 2 || len > 250) {
			throw new IOException("Wrong answer len: " + len);
		}
		// len counts the STX and length bytes too, so len - 2 more bytes follow. Only 2 to 250 is
		// accepted.
		rdata = port.read(len - 2);

		res = new byte[len];
		res[0] = STX;
		res[1] = (byte) len;
		System.arraycopy(rdata, 0, res, 2, rdata.length);

		log.debug("<<" + ByteUtils2.toHexString(res));

		// Проверяем закрывающий байт
		if (res[len - 2] != ETX) {
			throw new IOException("В ответе не найден ETX");
		}
		// Проверяем контрольную сумму
		if (res[len - 1] != checksum(res)) {
			throw new IOException("Неверная контрольная сумма ответа");
		}

		// Если номер последовательности не совпал с тем, что отправили, надо
		// разобраться, в чем там дело
		if ((res[2] & 1) != (request[2] & 1)) {
			// The reply's sequence bit differs from the request's. The NAK carries rdata, which
			// begins with the control byte and ends with ETX and the checksum.
			throw new NAKException(rdata);
		}

		// Если почему-то не с нашим типом устройства - пока что тоже грустим
		if ((res[2] & 0x0E) != 0) {
			// Bits 1 to 3 of the reply's control byte must be zero.
			throw new IOException("Неверный DeviceType");
		}

		// Проверяем, не эхо ли пришло
		if (java.util.Arrays.equals(request, res)) {
			// A reply equal to the request is treated as an echo and rejected. The exception is a
			// 6-byte frame whose control byte has high nibble 0x5, the ctlStatus base, which is
			// accepted as a reply.
			boolean expectingResponse = (request[0] == STX)
					&& (request[1] == 0x06) && ((request[2] & 0xF0) == 0x50);
			if (!expectingResponse) {
				throw new IOException("Распознано echo");
			}
		}

		// Drops ETX and the checksum, so the result starts with the control byte.
		byte[] res2 = new byte[rdata.length - 2];
		System.arraycopy(rdata, 0, res2, 0, res2.length);
		return res2;
	}

	private byte[] buildFrame(int ctl, byte[] data) {
		byte[] res;
		// The frame is the data plus 5 bytes: STX, length, control, ETX and checksum. Three data
		// bytes give 8, and the length byte holds that full size.
		res = new byte[(data == null) ? 5 : data.length + 5];
		res[0] = STX;
		// len на 1 больше вектора, поскольку в конце имеется,
		// во-первых, закрывающий байт, а во-вторых, байт контрольной
		// суммы, который не участвует в самом себе
		res[1] = (byte) res.length;
		// Only the low 8 bits of ctl are sent.
		res[2] = (byte) ctl;
		if (data != null) {
			System.arraycopy(data, 0, res, 3, data.length);
		}
		res[res.length - 2] = ETX;
		res[res.length - 1] = checksum(res);
		return res;
	}

	/**
	 * Рассчитать контрольную сумму.
	 * 
	 * @param res
	 * @return
	 */
	private static byte checksum(byte[] res) {
		byte crc = 0;
		// XORs the length, control and data bytes. STX, ETX and the checksum itself are left out.
		// For example, 02 05 60 03 gives 05 ^ 60 = 0x65.
		for (int i = 1; i < res.length - 2; i++) {
			crc ^= (res[i] & 0xFF);
		}
		return crc;
	}

	/**
	 * Signals a reply whose sequence bit did not match. getReply returns the bytes after the
	 * length byte.
	 */
	class NAKException extends IOException {
		private final byte[] reply;

		public NAKException(byte[] reply) {
			this.reply = reply;
		}

		public byte[] getReply() {
			return reply;
		}
	}

}
