/*
 * Drives a serial-attached device by packing plain values into little-endian byte payloads and
 * sending each as a numbered command through a CommandTransport together with a four-byte
 * password. Detection tries a list of serial settings one at a time: it opens the port, runs a
 * three-byte echo handshake and closes the port again, stopping at the first setting that answers
 * correctly. Most public methods return only the device's result code. readStatus and readCounter
 * also decode fields from the response bytes. Settings and reports use adminPassword, while
 * printing and receipt commands use operatorPassword.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayConcat;

public final class RpSystemKkmDriver implements SerialDevice {

	private SerialPort serialPort;
	/**
	 * Keyed by the preferredParams flag of detectType: TRUE holds only 115200 baud, FALSE holds
	 * five 8N1 speeds that are tried in the listed order, from 19200 down to 2400 last.
	 */
	private Map<Boolean, SerialParams[]> speedsByPreference;
	private CommandTransport exchange;
	/**
	 * Both password arrays are filled in the constructor and sent with every command; they hold
	 * the little-endian bytes of 30.
	 */
	private byte[] operatorPassword;
	private byte[] adminPassword;
	private Logger logger;

	public RpSystemKkmDriver(SerialPort port) {
		if (port == null)
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");

		serialPort = port;
		exchange = new CommandTransport(port);

		speedsByPreference = new HashMap<Boolean, SerialParams[]>();
		speedsByPreference.put(Boolean.TRUE, new SerialParams[] { new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) });
		speedsByPreference.put(Boolean.FALSE,
				new SerialParams[] { new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None) });

		// Both calls store makePassword(30), which gives the bytes 1E 00 00 00.
		resetAdminPassword(30);
		resetOperatorPassword(30);

		logger = Logger.getLogger("print");
		// With additivity off, messages sent to the "print" logger reach only its own appenders
		// and not those of parent loggers.
		logger.setAdditivity(false);
	}

	private void resetOperatorPassword(int password) {
		this.operatorPassword = makePassword(30);
	}

	private void resetAdminPassword(int password) {
		this.adminPassword = makePassword(30);
	}

	@Override
	public final SerialParams[] getSerialParams() {
		// Joins the preferred and fallback arrays, passed in that order, into one array of every
		// setting this driver may use.
		return ArrayConcat.concatenate(new SerialParams[][] { speedsByPreference.get(Boolean.TRUE), speedsByPreference.get(Boolean.FALSE) });
	}

	@Override
	public final DeviceType detectType(boolean preferredParams) throws NoSuchDeviceException {

		// Three attempts with a 100 ms delay keep probing at a wrong speed short; this method does
		// not restore the previous values afterwards.
		this.exchange.setMaxAttempts(3);
		this.exchange.setRetryDelay(100);
		
		for (SerialParams params : speedsByPreference.get(preferredParams)) {
			logger.info("Используем параметры: " + params);
			try {
				serialPort.putParams(params);
				// open() leaves an already open port as it is.
				open();
				if (handshake())
					return DeviceType.RpSystemKkm;
			} catch (IOException e) {
				// An I/O failure at one speed moves on to the next. The finally block closes the
				// port in every case, including after a successful handshake, so callers must call
				// open() again before sending commands.
				continue;
			} finally {
				close();
			}
		}

		// Reached when every listed setting either failed with IOException or answered the
		// handshake with the wrong bytes.
		throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + DeviceType.RpSystemKkm);
	}

	/**
	 * Sends the hour (0–23), minute and second in the JVM default time zone as three raw bytes;
	 * for example 14:05:09 gives 14, 5, 9. The command number 33 is decimal, which is 0x21.
	 */
	public final int setTime3(Date data) throws IOException {

		Calendar dateCalendar = new GregorianCalendar();
		dateCalendar.setTime(data);
		int hours = dateCalendar.get(Calendar.HOUR_OF_DAY);
		int minutes = dateCalendar.get(Calendar.MINUTE);
		int seconds = dateCalendar.get(Calendar.SECOND);

		byte[] params = new byte[3];
		params[0] = (byte) hours;
		params[1] = (byte) minutes;
		params[2] = (byte) seconds;

		return exchange.executeCommand(33, adminPassword, params).getCode();
	}

	public final int setDate(Date data) throws IOException {

		Calendar dateCalendar = new GregorianCalendar();
		dateCalendar.setTime(data);
		int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
		int month = dateCalendar.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, so it is sent plus one, and the year modulo 100 keeps only
		// its last two digits. Payload order is day, month, year.
		int year = dateCalendar.get(Calendar.YEAR) % 100;

		byte[] params = new byte[3];
		params[0] = (byte) day;
		params[1] = (byte) (month + 1);
		params[2] = (byte) year;

		return exchange.executeCommand(0x22, adminPassword, params).getCode();
	}

	public final int setRegistrationDate(Date data) throws IOException {

		Calendar dateCalendar = new GregorianCalendar();
		dateCalendar.setTime(data);
		int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
		int month = dateCalendar.get(Calendar.MONTH);
		int year = dateCalendar.get(Calendar.YEAR) % 100;

		byte[] params = new byte[3];
		params[0] = (byte) day;
		params[1] = (byte) (month + 1);
		params[2] = (byte) year;

		// Uses the same three-byte day, month, year layout as setDate, but with command 0x23.
		return exchange.executeCommand(0x23, adminPassword, params).getCode();
	}

	private int sendSum(int summ) throws IOException {
		byte[] params = new byte[5];
		// The amount field is five bytes: four little-endian bytes of summ followed by a zero
		// byte.
		ByteUtils.writeInt32LE(params, 0, summ);
		params[4] = (byte) 0;
		return this.exchange.executeCommand(0x51, adminPassword, params).getCode();
	}

	private Result<Long> readCounter(int counterId) throws IOException {
		ProtocolResponse response = exchange.executeCommand(0x1A, adminPassword, new byte[] { (byte) counterId });
		if (response.getCode() == 0) {
			byte[] answerData = response.getData();
			// Builds a 48-bit little-endian unsigned value from bytes 1 to 6 and skips byte 0.
			// From the 0x18 shift upward the byte is cast to long first, because an int shift by
			// 24 turns negative for bytes of 0x80 or more, and int shifts by 32 or more wrap. For
			// example, bytes 01 02 00 00 00 00 give 513.
			Long counterValue = Long.valueOf((answerData[1] & 0xFF) + ((answerData[2] & 0xFF) << 0x08) + ((answerData[3] & 0xFF) << 0x10) + ((long) (answerData[4] & 0xFF) << 0x18) + ((long) (answerData[5] & 0xFF) << 0x20) + ((long) (answerData[6] & 0xFF) << 0x28));
			return new Result<Long>(response.getCode(), counterValue);
		} else
			return new Result<Long>(response.getCode());
	}

	public final SerialPort getSerialPort() {
		return serialPort;
	}

	@Override
	public final DeviceType getType() {
		return DeviceType.RpSystemKkm;
	}

	@Override
	public final void open() throws IOException {
		if (!serialPort.isOpen())
			serialPort.open();
	}

	@Override
	public final void close() {
		serialPort.close();
	}

	public final Result<LongStatus> readStatus() throws IOException {
		ProtocolResponse response = exchange.executeCommand(0x11, operatorPassword, null);

		if (response.getCode() != 0)
			return new Result<LongStatus>(response.getCode());

		// A response shorter than 65 bytes is treated as an I/O error rather than returned as a
		// code, because the decoding below reads up to byte 33.
		if (response.getData() == null || response.getData().length < 65)
			throw new IOException("Данные ответа неверны");

		byte[] answer = response.getData();
		LongStatus status = new LongStatus();
		PrinterStatus shortStatus = new PrinterStatus();
		// Bytes 0 and 1 become "major.minor", so 3 and 12 give "3.12". The date bytes that follow
		// are day, month and a two-digit year with 2000 added.
		status.setSoftwareVersion(String.format("%d.%d", answer[0] & 0xFF, answer[1] & 0xFF));
		status.setBuildNumber(ByteUtils.readUint16LE(answer, 2));
		status.setSoftwareDate(String.format("%d.%d.%d", answer[4] & 0xFF, answer[5] & 0xFF, (answer[6] & 0xFF) + 2000));

		shortStatus.setMode(answer[12] & 0xFF);
		shortStatus.setFnLifeState(answer[13] & 0xFF);
		shortStatus.setDate(answer[15] & 0xFF, answer[16] & 0xFF, answer[17] & 0xFF);
		shortStatus.setFlags(answer[18] & 0xFF);
		shortStatus.setPrinterState(answer[19]);
		status.setShortStatus(shortStatus);
		status.setCheckNumber((answer[11] & 0xFF) + ((answer[12] & 0xFF) << 8));
		// toDate expects a zero-based month and a year offset from 2000, so the month byte is
		// decremented here. The result is in the JVM default time zone.
		status.setDate(toDate(answer[22], answer[23] - 1, answer[24], answer[25], answer[26], answer[27]));
		// Bytes 30 to 33 are read as a little-endian 32-bit number.
		status.setNumber(ByteUtils.readInt32LE(answer, 30));
		
		return new Result<LongStatus>(response.getCode(), status);
	}

	public final int printXReport() throws IOException {
		// X and Z reports go through executeWithRetries with the arguments 2000 and 10000, unlike
		// the single-attempt commands.
		return exchange.executeWithRetries(0x42, adminPassword, null, 2000, 10000).getCode();
	}

	public final int printZReport() throws IOException {
		return exchange.executeWithRetries(0x41, adminPassword, null, 2000, 10000).getCode();
	}

	public final int cutPaper(boolean fullcut) throws IOException {
		byte[] params = new byte[1];
		// A full cut sends 0 and a partial cut sends 1.
		params[0] = (byte) (fullcut ? 0 : 1);

		return exchange.executeCommand(0x25, operatorPassword, params).getCode();
	}

	public final int resetPrinter() throws IOException {
		return exchange.executeCommand(0xE0, operatorPassword, null).getCode();
	}

	public final int printText(String text, boolean bold) throws IOException {
		// A null text returns 0 without contacting the device.
		if (text == null)
			return 0;

		// The text is cut to 40 characters before encoding. cp1251 uses one byte per character, so
		// the encoded bytes fit exactly after the leading byte 2.
		text = TextUtils.truncate(text, 40);

		byte[] binary = new byte[1 + text.length()];
		binary[0] = (byte) 2;
		byte[] sb = text.getBytes("cp1251");
		System.arraycopy(sb, 0, binary, 1, sb.length);

		return exchange.executeCommand(0x17, operatorPassword, binary).getCode();
	}

	private int ping() throws IOException {
		return this.exchange.executeCommand(0x8C, operatorPassword, null).getCode();
	}

	public final int beginDocument() throws IOException {
		return this.exchange.executeCommand(0x88, operatorPassword, null).getCode();
	}

	private static final int MAX_TABLE_INDEX = 0xFF;

	private static final int MAX_KEY_INDEX = 65536;

	private static final int MAX_FIELD_INDEX = 0xFF;

	public final ProtocolResponse readInfo(int number) throws IOException {
		return exchange.executeCommand(0x1B, operatorPassword, new byte[] { (byte) number });
	}

	public final ProtocolResponse readField(int tableId, int keyId, int fieldId) throws IOException {

		if (tableId < 0 || tableId > MAX_TABLE_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до " + Integer.toString(MAX_TABLE_INDEX));
		}

		if (keyId < 0 || keyId > MAX_KEY_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до " + Integer.toString(MAX_KEY_INDEX));
		}

		if (fieldId < 0 || fieldId > MAX_FIELD_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до " + Integer.toString(MAX_FIELD_INDEX));
		}

		// The payload is the table byte, then the key as two little-endian bytes at offsets 1 and
		// 2, then the field byte at offset 3.
		byte[] data = new byte[4];
		data[0] = (byte) tableId;
		ByteUtils.writeUint16LE(data, 1, keyId);
		data[3] = (byte) fieldId;

		return exchange.executeCommand(0xAA1F, adminPassword, data);
	}

	private int writeFieldBytes(int tableId, int keyId, int fieldId, int type, byte[] value) throws IOException {
		// The value is checked against its type before the index range checks run.
		if (!isValidValue(type, value)) {
			throw new IllegalArgumentException("Некорректный тип значения");
		}

		if (tableId < 0 || tableId > MAX_TABLE_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до " + Integer.toString(MAX_TABLE_INDEX));
		}

		if (keyId < 0 || keyId > MAX_KEY_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до " + Integer.toString(MAX_KEY_INDEX));
		}

		if (fieldId < 0 || fieldId > MAX_FIELD_INDEX) {
			throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до " + Integer.toString(MAX_FIELD_INDEX));
		}

		// The payload has the same table, key and field layout as readField, followed by the type
		// byte at offset 4 and one value byte at offset 5.
		byte[] data = new byte[6];
		data[0] = (byte) tableId;
		ByteUtils.writeUint16LE(data, 1, keyId);
		data[3] = (byte) fieldId;
		data[4] = (byte) type;
		System.arraycopy(value, 0, data, 5, 1);

		return exchange.executeCommand(0xAA1E, adminPassword, data).getCode();
	}

	public final int writeFieldValue(int tableId, int keyId, int fieldId, int type, int value) throws IOException {

		// Only the low 8 bits of value survive the byte cast, so 300 becomes 44. Because
		// isValidValue accepts a one-byte array only for types 1 and 4, any other type makes
		// writeFieldBytes throw IllegalArgumentException.
		int[] valueConverted = new int[1];
		valueConverted[0] = value;
		byte[] data = new byte[1];
		for (int i = 0; i < data.length; ++i)
			data[i] = (byte) valueConverted[i];
		// Пишется однобайтовое значение в заданные таблицу, ряд и поле
		return this.writeFieldBytes(tableId, keyId, fieldId, type, data);
	}

	public final int openDrawer(int type) throws IOException {
		return this.exchange.executeCommand(0x8D, operatorPassword, new byte[] { 0 }).getCode();
	}

	public final int registerPayment(int cash, int cashbackcard) throws IOException {

		// cash and cashbackcard each fill a five-byte amount field at offsets 0 and 5. The
		// remaining 16 bytes are zero; Java arrays start zeroed, so the explicit stores only spell
		// out the layout.
		byte[] data = new byte[26];
		ByteUtils.writeInt32LE(data, 0, cash);
		data[4] = (byte) 0;
		ByteUtils.writeInt32LE(data, 5, cashbackcard);
		data[9] = (byte) 0;
		data[10] = (byte) 0;
		data[11] = (byte) 0;
		data[12] = (byte) 0;
		data[13] = (byte) 0;
		data[14] = (byte) 0;
		data[15] = (byte) 0;
		data[16] = (byte) 0;
		data[17] = (byte) 0;
		data[18] = (byte) 0;
		data[19] = (byte) 0;
		data[20] = (byte) 0;
		data[21] = (byte) 0;
		data[22] = (byte) 0;
		data[23] = (byte) 0;
		data[24] = (byte) 0;
		data[25] = (byte) 0;
		return this.exchange.executeCommand(0x85, operatorPassword, data).getCode();
	}

	public final int addItem(int type, String text, int price, int count) throws IOException {

		if (text == null || text.isEmpty()) {
			// A null or empty name is replaced with a fixed placeholder, so the name bytes are
			// never empty.
			text = "н/у";
		}

		text = TextUtils.truncate(text, 40);

		byte[] sb = null;

		// If the encoding fails, the item is still sent, but without a name, as a 15-byte payload.
		try {
			sb = text.getBytes("cp1251");
		} catch (Exception ex) {
			// Имя товара не является обязательным
		}

		byte[] data = new byte[15 + ((sb == null) ? 0 : sb.length)];
		// count and price each take a five-byte field that ends in a zero byte. Bytes 10 to 14 are
		// fixed at 1, 4, 0, 0, 0, and the name starts at offset 15. The command number is the
		// caller's type.
		ByteUtils.writeInt32LE(data, 0, count);
		data[4] = 0;
		ByteUtils.writeInt32LE(data, 5, price);
		data[9] = (byte) 0;

		data[10] = (byte) 1;
		data[11] = (byte) 4;
		data[12] = (byte) 0;
		data[13] = (byte) 0;
		data[14] = (byte) 0;
		if (sb != null) {
			System.arraycopy(sb, 0, data, 15, sb.length);
		}

		return exchange.executeCommand(type, operatorPassword, data).getCode();
	}

	private static Date toDate(int day, int month, int year, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2000 + year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar.getTime();
	}

	/**
	 * Writes password as four little-endian bytes; 30 gives 1E 00 00 00.
	 */
	private static byte[] makePassword(int password) {
		byte[] result = new byte[4];
		ByteUtils.writeInt32LE(result, 0, password);
		return result;
	}

	private boolean handshake() {
		try {
			// A correct reply repeats byte 0 (0xAA) and XORs it into the other two, which gives
			// 0x00 and 0xFF. The signed comparison still matches 0xFF, because 0xAA ^ 0x55 on
			// sign-extended bytes is -1.
			byte[] hello = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0x55 };
			ProtocolResponse response = exchange.executeCommand(0xFD, operatorPassword, hello);
			byte[] answer = response.getData();
			// The data is fetched before the code is checked. An IOException or
			// RpSystemResultException from any step makes the handshake return false.
			ErrorMessages.throwIfError(response.getCode());
			return answer[0] == hello[0] && answer[1] == (hello[0] ^ hello[1]) && answer[2] == (hello[0] ^ hello[2]);
		} catch (IOException e) {
			return false;
		} catch (RpSystemResultException e) {
			return false;
		}
	}

	private void resetLink() {
		try {
			// Sends the same 0x8C command as ping, but with the password bytes as the payload, and
			// ignores any IOException.
			exchange.executeCommand(0x8C, operatorPassword, operatorPassword);
		} catch (IOException e) {
		}
	}

	/**
	 * Types 1 and 2 need a length equal to the type number, type 3 needs four bytes, type 4
	 * accepts any non-empty array, and every other type or a null value is rejected.
	 */
	private static boolean isValidValue(int type, byte[] value) {
		if (value == null) {
			return false;
		}

		final int valueLength = value.length;
		switch (type) {
			case 0x01:
			case 0x02:
				return type == valueLength;
			case 0x03:
				return valueLength == 4;
			case 0x04:
				return value.length != 0;
			default:
				return false;
		}
	}
}
