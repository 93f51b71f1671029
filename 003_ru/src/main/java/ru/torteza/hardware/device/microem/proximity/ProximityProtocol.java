/*
 * Frames commands for the device, sends them over a serial port and returns the payload of the
 * matching reply. sendCommand builds a frame with a rolling sequence number and a CRC, then
 * escapes the service bytes and writes it. It then scans for a start byte and unescapes the reply.
 * Before slicing out the payload, it checks the reply's CRC, sequence and command against the
 * unescaped request. Failed exchanges are retried with the port reopened in between. The sequence
 * counter is instance state updated by every call without synchronization.
 */
package ru.torteza.hardware.device.microem.proximity;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Протокол работы с устройством
 * Заказ передается в пакете с номером и типом заказа и контрольной суммой.
 * Подтверждение выдается в пакете с номером.
 * Служебные байты (0xFD, 0xFE, 0xFF) внутри пакета передаются двумя байтами:
 * сначала 0xFF, затем номер служебного байта (0xFF - 0, 0xFE - 1, 0xFD - 2).
 *
 * Получатель интерпретирует полученные данные следующим образом:
 * При получении 0xFF с последующим номером сохраняется соответствующий служебный байт.
 * При получении нормального байта, он сохраняется в поток.
 *
 * Структура пакета (использованы нормальные байты)
 * 1. Старт-байт (обозначает начало пакета): 0xFD
 * 2. Адрес ведомого: 0x00
 * 3. Последовательный номер: от 0x00 до 0xFD
 * 4. Код команды
 * Далее следует полезная нагрузка.
 * Пустое поле свидетельствует об отсутствии полезной нагрузки:
 * 5. Байт контрольной суммы
 * 6. Старший байт контрольной суммы
 * 7. Конец пакета: 0xFE
 *
 */
public final class ProximityProtocol {
	private static final int MAX_ATTEMPTS = 3;

	/**
	 * Последовательный порт
	 */
	private SerialPort serialPort;

	private Logger log;

	/**
	 * Last sequence number sent; it starts at 0, so the first frame carries 1.
	 */
	private int sequence;

	public ProximityProtocol(SerialPort serialPort) {

		if (serialPort == null) {
			throw new NullPointerException("SerialPort");
		}
		this.serialPort = serialPort;

		log = Logger.getLogger("proximity");
		// Keeps this logger's events away from parent loggers' appenders, so frame dumps reach
		// only appenders attached to "proximity".
		log.setAdditivity(false);
	}

	public byte[] sendCommand(int command, byte[] payload) throws IOException {
		return sendCommand(command, payload, 1000);
	}

	public byte[] sendCommand(int command, byte[] payload, int timeout) throws IOException {
		// Modulo 0xFE keeps the number within 0x00..0xFD, as the packet layout requires; 0xFD plus
		// one wraps to 0.
		sequence = (sequence + 1) % 0xFE;

		// Seven fixed bytes hold start, address, sequence, command, two CRC bytes and end; a
		// 2-byte payload at index 4 gives a 9-byte frame with the CRC at indices 6 and 7.
		byte[] data = new byte[7 + (payload == null ? 0 : payload.length)];
		data[0] = (byte) 0xFD;
		data[1] = 0x00;
		data[2] = (byte) sequence;
		data[3] = (byte) command;
		if (payload != null) {
			System.arraycopy(payload, 0, data, 4, payload.length);
		}
		data[data.length - 1] = (byte) 0xFE;

		byte[] initialData = data;
		if (data.length >= 2) {
			final int crc = computeCrc(data);
			final int index = data.length - 3;
			data[index] = (byte) crc;
			data[index + 1] = (byte) (crc >> 8);
		}
		// неэкранированный пакет для сверки ответа
		final byte[] frame = data;

		// The start and end markers are not scanned; only the bytes between them, CRC included,
		// may need escaping.
		boolean hasBadBytes = false;
		for (int i = 1; i < initialData.length - 1; i++) {
			if ((initialData[i] & 0xFF) == 0xFF || (initialData[i] & 0xFF) == 0xFD || (initialData[i] & 0xFF) == 0xFE) {
				hasBadBytes = true;
				break;
			}
		}

		// Each service byte becomes 0xFF plus its number (0xFF to 00, 0xFE to 01, 0xFD to 02), so
		// sequence 0xFD goes out as FF 02.
		if(hasBadBytes) {
			List<Byte> buffer = new LinkedList<>();
			buffer.add(initialData[0]);
			for (int i = 1; i < initialData.length - 1; i++) {
				if ((initialData[i] & 0xFF) == 0xFD) {
					buffer.add((byte) 0xFF);
					buffer.add((byte) 0x02);
				} else if ((initialData[i] & 0xFF) == 0xFE) {
					buffer.add((byte) 0xFF);
					buffer.add((byte) 0x01);
				} else if ((initialData[i] & 0xFF) == 0xFF) {
					buffer.add((byte) 0xFF);
					buffer.add((byte) 0x00);
				} else {
					buffer.add(initialData[i]);
				}
			}
			buffer.add(initialData[initialData.length - 1]);
			initialData = ByteUtils2.toByteArray(buffer);
		}

		final byte[] dataToSend = initialData;

		Exception last = null;
		try {
			for (int attempt = 0; attempt < MAX_ATTEMPTS; ++attempt) {
				try {
					log.debug(">> " + ByteUtils2.toHexString(dataToSend));
					// Drops stale bytes in both directions so the read below sees only the reply
					// to this write.
					serialPort.flush(Flush.RxTx);

					serialPort.setTimeout(1000);
					serialPort.write(dataToSend);

					final int n = 100;
					// Reads up to 100 bytes looking for the start byte 0xFD; bytes before it are
					// logged with "??" and discarded.
					for(int i = 0; i < n; i++) {
						int b = serialPort.readByte();
						if (b == 0xFD) {
							List<Byte> buffer = new LinkedList<>();
							buffer.add((byte) 0xFD);
							// Reads until the end marker 0xFE, which escaping keeps out of the
							// frame body.
							while((b = serialPort.readByte()) != 0xFE) {
								buffer.add((byte)b);
							}
							buffer.add((byte) 0xFE);

							data = unescape(buffer);

							boolean crcIsNotValid = data.length < 6;
							if(!crcIsNotValid) {
								int crc = computeCrc(data);
								byte[] bytes = new byte[] {
										(byte) crc,
										(byte) (crc >> 8)
								};
								// Recomputes the CRC over the unescaped reply and compares it with
								// the stored low and high bytes.
								crcIsNotValid = !(data[data.length - 3] == bytes[0] && data[data.length - 2] == bytes[1]);
							}

							if(crcIsNotValid) {
								throw new IOException("Crc is not correct: " + ByteUtils2.toHexString(payload));
							}

							// The reply must echo the request's sequence and command bytes; the
							// address byte is not compared.
							if (frame[2] != data[2]) {
								throw new IOException("Slave sequence is wrong: " + ByteUtils2.toHexString(payload));
							}
							if (frame[3] != data[3]) {
								throw new IOException("Slave command is wrong: " + ByteUtils2.toHexString(payload));
							}

							log.debug("<< " + ByteUtils2.toHexString(data));

							// The payload lies between the four header bytes and the three
							// trailing bytes, so a 9-byte reply yields 2 payload bytes.
							byte[] result = new byte[data.length - 7];
							System.arraycopy(data, 4, result, 0, result.length);

							log.debug("<< " + ByteUtils2.toHexString(result));
							return result;
						} else {
							log.debug("?? " + String.format("%02x", b));
						}
					}
					throw new IOException("Стартовый байт не найден");
				} catch (IOException e) {
					// Any IOException, including the checks above, leads to a 100 ms pause and a
					// port reopen before the next attempt.
					log.error(e, e);
					Thread.sleep(100);
					serialPort.close();
					serialPort.open();
					last = e;
				}
			}

			throw new IOException("Can't sent packet in " + MAX_ATTEMPTS + " attempt", last);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * Applies the same framing as sendCommand: advances the shared sequence, fills the header, CRC
	 * and end marker, and returns the escaped frame.
	 */
	private byte[] buildFrame(int command, byte[] payload) {
		sequence = (sequence + 1) % 0xFE;

		byte[] data = new byte[7 + (payload == null ? 0 : payload.length)];
		data[0] = (byte) 0xFD;
		data[1] = 0x00;
		data[2] = (byte) sequence;
		data[3] = (byte) command;
		if (payload != null) {
			System.arraycopy(payload, 0, data, 4, payload.length);
		}
		data[data.length - 1] = (byte) 0xFE;
		appendCrc(data);

		return escape(data);
	}

	/**
	 * Reverses escape between the first and last elements. A 0xFF followed by a byte other than
	 * 00, 01 or 02 is kept as a literal 0xFF, and the byte after it is handled on the next pass.
	 */
	private static byte[] unescape(List<Byte> buffer) {
		List<Byte> data = new LinkedList<>();
		data.add(buffer.get(0));
		for (int i = 1; i < buffer.size() - 1; i++) {
			if ((buffer.get(i) & 0xFF) == 0xFF) {
				if ((buffer.get(i + 1) & 0xFF) == 0x00) {
					data.add((byte) 0xFF);
					i++;
				} else if ((buffer.get(i + 1) & 0xFF) == 0x01) {
					data.add((byte) 0xFE);
					i++;
				} else if ((buffer.get(i + 1) & 0xFF) == 0x02) {
					data.add((byte) 0xFD);
					i++;
				} else {
					data.add(buffer.get(i));
				}
			} else {
				data.add(buffer.get(i));
			}
		}
		data.add(buffer.get(buffer.size() - 1));
		return ByteUtils2.toByteArray(data);
	}

	/**
	 * Returns the input array itself when nothing between the markers needs escaping; otherwise it
	 * returns a new, longer array.
	 */
	private static byte[] escape(byte[] data) {
		boolean hasBadBytes = false;
		for (int i = 1; i < data.length - 1; i++) {
			if ((data[i] & 0xFF) == 0xFF || (data[i] & 0xFF) == 0xFD || (data[i] & 0xFF) == 0xFE) {
				hasBadBytes = true;
				break;
			}
		}

		if(!hasBadBytes) {
			return data;
		}

		List<Byte> buffer = new LinkedList<>();
		buffer.add(data[0]);
		for (int i = 1; i < data.length - 1; i++) {
			if ((data[i] & 0xFF) == 0xFD) {
				buffer.add((byte) 0xFF);
				buffer.add((byte) 0x02);
			} else if ((data[i] & 0xFF) == 0xFE) {
				buffer.add((byte) 0xFF);
				buffer.add((byte) 0x01);
			} else if ((data[i] & 0xFF) == 0xFF) {
				buffer.add((byte) 0xFF);
				buffer.add((byte) 0x00);
			} else {
				buffer.add(data[i]);
			}
		}
		buffer.add(data[data.length - 1]);
		return ByteUtils2.toByteArray(buffer);
	}

	private boolean isCrcValid(byte[] data) {
		if (data.length < 6) {
			return false;
		}
		int crc = computeCrc(data);
		byte[] bytes = new byte[] {
				(byte) crc,
				(byte) (crc >> 8)
		};
		return data[data.length - 3] == bytes[0] && data[data.length - 2] == bytes[1];
	}

	private void appendCrc(byte[] data) {
		if (data.length < 2) {
			return;
		}
		int crc = computeCrc(data);
		final int index = data.length - 3;
		data[index] = (byte) crc;
		data[index + 1] = (byte) (crc >> 8);
	}

	/**
	 * CRC-16 (полином 0x8408) по байтам от адреса до конца полезной нагрузки.
	 */
	private static int computeCrc(byte[] data) {
		if (data.length < 2) {
			return 0xFFFF;
		}
		int crc = 0xFFFF;
		// Covers indices 1 to length minus 4, which excludes the start byte, the CRC and the end
		// marker; for a 7-byte frame that is the address, sequence and command.
		for (int m = 1; m < data.length - 3; m++) {
			crc ^= data[m] & 0xFF;
			for(int i = 0; i < 8; i++) {
				if((crc & 1) > 0) {
					crc = (crc >> 1) ^ 0x8408;
				} else {
					crc >>= 1;
				}
			}
		}
		// Complements the result; callers keep only its low two bytes, so the upper bits, which
		// become ones, do not matter.
		return ~crc;
	}

}
