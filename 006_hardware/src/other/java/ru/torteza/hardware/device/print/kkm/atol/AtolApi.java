/*
 * Drives a fiscal cash register over a serial port. Each public operation packs its arguments into
 * a byte payload, mostly two decimal digits per byte in BCD, and passes it to the shared
 * AtolConnection together with a command code and the operator password. The reply is then turned
 * into an int status or a parsed object. Replies starting with 0x55 carry the device status in
 * their second byte; getErrorCode extracts it, and most methods return it unchanged, with 0
 * meaning OK. look probes the port with each group of serial settings, opening and closing it
 * around one model query per setting.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.utils.BCDUtils;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ArrayUtils;

/**
 * ККМ Атол
 */
public class AtolApi implements SerialDeviceApi {

	public static final byte CUT_FULL = 0;
	public static final byte CUT_PART = 1;
	public static final byte OPER_EXEC = 0;
	public static final byte OPER_BUFF = 8;
	public static final byte OPER_VERIFY = 1;
	public static final byte PAY_TYPE_CASH = 1;
	public static final byte PAY_TYPE_CASHLESS = 2;
	public static final byte CHECK_TYPE_SALE = 1;
	public static final byte CHECK_TYPE_RETURN = 2;
	public static final byte CHECK_TYPE_CANCEL = 3;
	public static final byte MODE_REG = 1;
	public static final byte MODE_REP_X = 2;
	public static final byte MODE_REP_Z = 3;
	public static final byte MODE_PROG = 4;
	public static final byte MODE_FP = 5;
	public static final byte MODE_EKLZ = 6;
	public static final byte SOURCE_CPU_KKM = 1;
	public static final byte SOURCE_CPU_MEM = 2;
	public static final byte SOURCE_CPU_BOOTBLOCK = 3;
	public static final byte SOURCE_CPU_PRN = 4;
	public static final byte SOURCE_CPU_PRN_BOOTBLOCK = 5;
	/**
	 * Status value the device reports for success; every int-returning command method is compared
	 * against it.
	 */
	public static final int OK = 0x00;
	public static final byte ALIGNMENT_LEFT = 0;
	public static final byte ALIGNMENT_CENTER = 1;
	public static final byte ALIGNMENT_RIGHT = 2;
	/**
	 * Port used both to send commands through conn and to be reconfigured and reopened by look and
	 * open.
	 */
	private SerialPort serialPort;
	/**
	 * Baud-rate candidates keyed by the flag passed to look: true holds the single 115200 setting,
	 * false holds the six slower alternatives.
	 */
	private Map<Boolean, SerialParams[]> serialParams;
	private AtolConnection conn;
	/**
	 * Operator password as 2 BCD bytes; it is sent with every command.
	 */
	private byte[] password;
	/**
	 * Four BCD bytes sent by selectMode as the mode password when no explicit password is given.
	 */
	private byte[] passwordFp;
	/**
	 * Fallback mode password that selectMode tries only after the first one is rejected with 0x8C
	 * or 0x9D.
	 */
	private byte[] passwordFp1;
	/**
	 * Character width that printText fits each line to before encoding.
	 */
	private int maxLen = 42;
	private Logger log;

	/**
	 * Строим по порту
	 *
	 * @param port
	 */
	public AtolApi(SerialPort port) {
		// Every command goes through the port, so construction without one is refused at once.
		if (port == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		serialPort = port;
		conn = new AtolConnection(port);
		serialParams = new HashMap<>();
		serialParams.put(true, new SerialParams[]{
				new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
		});
		serialParams.put(false, new SerialParams[]{
				new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
		});
		log = Logger.getLogger("print");
		// The operator password 0 becomes two BCD bytes {0x00, 0x00}; the FP password 30 becomes
		// four bytes ending in 0x30.
		setPassword(0);
		setFpPassword(30);
		passwordFp1 = new byte[]{0, 0, 0, 0};
	}

	public final void setPassword(int passwd) {
		// Value is packed two decimal digits per byte into a 2-byte array, so only values up to
		// four digits fit the operator field.
		password = BCDUtils.convert(passwd, 2);
		log.info("Пароль оператора: " + ByteUtils.toString(password));
	}

	public final void setFpPassword(int passwd) {
		passwordFp = BCDUtils.convert(passwd, 4);
		log.info("Пароль ФП: " + ByteUtils.toString(passwordFp));
	}

	/**
	 * Состояние ЭКЛЗ
	 *
	 * @return
	 * @throws IOException
	 */
	public EklzState getEklzState() throws IOException {
		// Status command 0xAE; a successful reply is expected to reach at least index 22, where
		// the flag byte sits.
		byte[] data = conn.sendCommand(0xAE, password, null, null);
		log.debug("EklzStateAnswer: " + ByteUtils.toString(data));
		int error = getErrorCode(data);
		// On a device error the result carries only the code, with no flags set.
		if (error != OK) return new EklzState(error);
		EklzState res = new EklzState();
		res.setFlags(data[22]);
		return res;
	}

	/**
	 * Установка даты
	 *
	 * @param date
	 * @return
	 * @throws IOException
	 */
	public int setDate(Date date) throws IOException {
		// Day, month and two-digit year are each packed into one BCD byte by convertToByte.
		// Calendar.MONTH is zero-based, so January's 0 becomes 1, sent as 0x01. A year ending in
		// 31 sends 31 % 100 = 31 as 0x31.
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return getErrorCode(
				conn.sendCommand(
						0x64,
						password,
						new byte[]{
								convertToByte(c.get(Calendar.DATE)),
								convertToByte(c.get(Calendar.MONTH) + 1),
								convertToByte(c.get(Calendar.YEAR) % 100)
						},
						null
				)
		);
	}

	/**
	 * Установка времени
	 *
	 * @param date
	 * @return
	 * @throws IOException
	 */
	public int setTime(Date date) throws IOException {
		// Hour in 24-hour form, minute and second each become one BCD byte; for example, minute 45
		// is sent as 0x45.
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return getErrorCode(
				conn.sendCommand(
						0x4B,
						password,
						new byte[]{
								convertToByte(c.get(Calendar.HOUR_OF_DAY)),
								convertToByte(c.get(Calendar.MINUTE)),
								convertToByte(c.get(Calendar.SECOND))
						},
						null
				)
		);
	}

	/**
	 * Z отчет за период
	 *
	 * @param from начало
	 * @param to   конец
	 * @param type тип
	 * @return
	 * @throws IOException
	 */
	public int fiscalReportByDateRange(Date from, Date to, int type) throws IOException {
		// Missing bounds return -1 without contacting the device, the same value getErrorCode uses
		// for an unrecognised reply.
		if (from == null || to == null) return -1;
		byte[] data;
		Calendar c = new GregorianCalendar();
		c.setTime(from);
		// Seven-byte payload: a leading 0x00, then the start day, month and two-digit year, then
		// the same three fields for the end date, which are filled in after the calendar is moved
		// to it.
		data = new byte[]{
				0x00,
				convertToByte(c.get(Calendar.DATE)),
				convertToByte(c.get(Calendar.MONTH) + 1),
				convertToByte(c.get(Calendar.YEAR) % 100),
				0,
				0,
				0
		};
		c.setTime(to);
		data[4] = convertToByte(c.get(Calendar.DATE));
		data[5] = convertToByte(c.get(Calendar.MONTH) + 1);
		data[6] = convertToByte(c.get(Calendar.YEAR) % 100);

		// Passes 15000 as the last argument, where most commands here pass null.
		return getErrorCode(conn.sendCommand(0x65, password, data, 15000));
	}

	/**
	 * Длинный запрос состояния
	 *
	 * @return
	 * @throws IOException
	 */
	public AtolLongState getLongState() throws IOException {
		byte[] data = conn.sendCommand(0x3F, password, null, null);
		// A valid long status reply is exactly 30 bytes and starts with 0x44; anything else,
		// including null, is reported as an IOException carrying the raw bytes.
		if (data == null || data[0] != 0x44 || data.length != 30)
			throw new IOException("Неверный ответ ккм " + ByteUtils.toString(data));
		AtolLongState state = new AtolLongState();
		state.setKassir(data[1]);
		state.setKkmNumber(data[2]);
		state.setFlags(data[9]);
		// The factory number is read from four BCD bytes at indexes 10–13, and the software
		// version from two characters at indexes 15 and 16, joined by a dot.
		state.setFactoryNumber(BCDUtils.bcdToAscii(data[10], data[11], data[12], data[13]));
		state.setSoftwareVersion("" + ((char) data[15]) + "." + ((char) data[16]));
		try {
            Calendar cal = new GregorianCalendar();
            // The date fields are BCD with a two-digit year offset by 2000. Any failure while
            // building the date is swallowed and leaves the date unset rather than failing the
            // whole status read.
            cal.set(Calendar.YEAR, convertFromByte(data[3]) + 2000);
            cal.set(Calendar.MONTH, convertFromByte(data[4]) - 1);
            cal.set(Calendar.DATE, convertFromByte(data[5]));
            cal.set(Calendar.HOUR_OF_DAY, convertFromByte(data[6]));
            cal.set(Calendar.MINUTE, convertFromByte(data[7]));
            cal.set(Calendar.SECOND, convertFromByte(data[8]));
            state.setDate(cal.getTime());
        } catch (Throwable e) {
        }
		// The check number comes from the two BCD bytes 18 and 19; if they do not form a valid
		// short, it becomes 0.
		try {
            state.setCheckNumber(Short.parseShort(BCDUtils.bcdToAscii(data[18], data[19])));
		}catch(NumberFormatException ex){
            state.setCheckNumber((short) 0);
        }
		state.setCheckState(data[22]);
		return state;
	}

	/**
	 * Перейти в режим
	 *
	 * @param mode
	 * @return
	 * @throws IOException
	 */
	public int selectMode(byte mode) throws IOException {
		return selectMode(mode, null);
	}

	/**
	 * Переход в режим
	 *
	 * @param mode
	 * @param pwd  пароль оператора
	 * @return
	 * @throws IOException
	 */
	public int selectMode(byte mode, String pwd) throws IOException {
		int res;
		if(pwd != null && !pwd.isEmpty()){
			// An explicit password must be digits only; otherwise 1000 is returned, a value
			// outside the one-byte device status range, and nothing is sent.
			if(!pwd.matches("^\\d+$")) return 1000;
			log.info("Try select mode with password: "+pwd);
			// The digits are parsed as an int and packed into 4 BCD bytes; "1234" becomes {0x00,
			// 0x00, 0x12, 0x34}.
			byte[] pwdb = BCDUtils.convert(Integer.parseInt(pwd),4);
			res = getErrorCode(
					conn.sendCommand(
							0x56, password, new byte[]{mode, pwdb[0], pwdb[1], pwdb[2], pwdb[3]}, null
					)
			);
			log.info("Select mode with password "+ ru.torteza.io.util.ByteUtils.bytesToHexSpaced(pwdb)+" failed with error: "+res);
			return res;
		}
		// Command 0x56 takes the mode byte followed by the four-byte mode password.
		res = getErrorCode(
				conn.sendCommand(
						0x56,
						password,
						new byte[]{
								mode,
								passwordFp[0],
								passwordFp[1],
								passwordFp[2],
								passwordFp[3]
						},
						null
				)
		);
		if(res != OK){
			log.info("Select mode with password "+ru.torteza.io.util.ByteUtils.bytesToHexSpaced(passwordFp)+" failed with error: "+res);
		}
		// Only these two device codes trigger a second attempt with passwordFp1; any other failure
		// is returned from the first attempt.
		if (res == 0x8C || res == 0x9D) {
			res = getErrorCode(
					conn.sendCommand(
							0x56,
							password,
							new byte[]{
									mode,
									passwordFp1[0],
									passwordFp1[1],
									passwordFp1[2],
									passwordFp1[3]
							},
							null
					)
			);
		}
        if(res != OK){
            log.info("Select mode with password "+ru.torteza.io.util.ByteUtils.bytesToHexSpaced(passwordFp1)+" failed with error: "+res);
        }
		return res;
	}

	/**
	 * Прочитать регистр
	 *
	 * @param register
	 * @param parm1
	 * @param parm2
	 * @return
	 * @throws IOException
	 */
	public AtolResult<byte[]> readRegistry(int register, int parm1, int parm2) throws IOException {
		// Register number is limited to 0–30 and both parameters to one unsigned byte, since each
		// is sent as a single byte.
		if (register < 0 || register > 30) {
			throw new IllegalArgumentException("Неверное значение номера регистра");
		}
		if (parm1 < 0 || parm1 > 255) {
			throw new IllegalArgumentException("Неверное значение p1");
		}
		if (parm2 < 0 || parm2 > 255) {
			throw new IllegalArgumentException("Неверное значение p2");
		}
		byte[] response = conn.sendCommand(
				0x91, password, new byte[]{(byte) register, (byte) parm1, (byte) parm2}, null
		);
		int error = getErrorCode(response);
		if (error != OK) {
			return new AtolResult<>(error);
		}
		// The first two reply bytes are the 0x55 marker and status checked by getErrorCode, so
		// only what follows is returned as register data.
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 2, data, 0, data.length);
		return new AtolResult<>(error, data);
	}

	/**
	 * Запрос оставшихся заголовков (сессий ЭКЛЗ)
	 *
	 * @return
	 * @throws IOException
	 */
	public AtolResult<Integer> getRestSessions() throws IOException {
		AtolResult<byte[]> response = readRegistry(16, 0, 0);
		if (response.getError() == OK) {
			// Register 16 holds BCD digits, which are turned into an ASCII digit string and
			// parsed; bytes {0x01, 0x23} give "0123", which parses to 123.
			return new AtolResult<>(response.getError(), Integer.parseInt(BCDUtils.bcdToAscii(response.getData())));
		} else {
			return new AtolResult<>(response.getError());
		}
	}

	/**
	 * Сохранение отчетов в памяти ККМ с подключенным ЭКЛЗ
	 * @return
	 * @throws IOException
	 */
	public int putReportsToMemory() throws IOException {
		// Sends command 0xB4 with an empty payload and returns its status.
		return getErrorCode(
				conn.sendCommand(0xB4,password, new byte[0],null)
		);
	}

	/**
	 * Печать отчетов, сохраненных в памяти ККМ с подключенным ЭКЛЗ
	 * @return
	 * @throws IOException
	 */
	public int printReportsFromMemory() throws IOException {
		// Passes 60000 as the last argument, the largest value given to any command here.
		return getErrorCode(
				conn.sendCommand(0xB5,password, new byte[0],60000)
		);
	}

	/**
	 * Выйти из режима
	 *
	 * @return
	 * @throws IOException
	 */
	public int exitMode() throws IOException {
		return getErrorCode(conn.sendCommand(0x48, password, null, 5000));
	}

	/**
	 * Сбросить состояние, закрыть документ
	 *
	 * @return
	 * @throws IOException
	 */
	public int reset() throws IOException {
		return getErrorCode(conn.sendCommand(0xB6, password, null, null));
	}

	/**
	 * Сброс таблиц
	 *
	 * @return
	 * @throws IOException
	 */
	public int resetTables() throws IOException {
		return getErrorCode(conn.sendCommand(0x71, password, null, null));
	}

	/**
	 * Открыть чек
	 *
	 * @param oper тип операции см Константы
	 * @param type тип чека см Константы
	 * @return
	 * @throws IOException
	 */
	public int openCheck(byte oper, byte type) throws IOException {
		return getErrorCode(
				conn.sendCommand(0x92, password, new byte[]{oper, type}, null)
		);
	}

	/**
	 * Промежуточный итог
	 *
	 * @param oper тип операции см Константы
	 * @param type тип оплаты см Константы
	 * @param sum  сумма
	 * @return
	 * @throws IOException
	 */
	public int calculationCheck(byte oper, byte type, int sum) throws IOException {
		// Payload is seven bytes: operation, payment type, then the sum as 5 BCD bytes, so up to
		// ten decimal digits. A sum of 12345 becomes {0x00, 0x00, 0x01, 0x23, 0x45}.
		byte[] bsum = BCDUtils.convert(sum, 5);
		byte[] data = new byte[7];
		data[0] = oper;
		data[1] = type;
		System.arraycopy(bsum, 0, data, 2, 5);
		return getErrorCode(conn.sendCommand(0x99, password, data, null));
	}

	/**
	 * Закрыть чек
	 *
	 * @param oper тип операции см Константы
	 * @param type тип оплаты см Константы
	 * @param sum  сумма
	 * @return
	 * @throws IOException
	 */
	public int closeCheck(byte oper, byte type, int sum) throws IOException {
		// Same seven-byte layout as calculationCheck, sent with command 0x4A.
		byte[] bsum = BCDUtils.convert(sum, 5);
		byte[] data = new byte[7];
		data[0] = oper;
		data[1] = type;
		System.arraycopy(bsum, 0, data, 2, 5);
		return getErrorCode(conn.sendCommand(0x4A, password, data, null));
	}

	/**
	 * Добавить позицию
	 *
	 * @param oper    тип операции см Константы
	 * @param price   цена
	 * @param count   количество
	 * @param section номер отдела
	 * @return
	 * @throws IOException
	 */
	public int addOperation(byte oper, int price, int count, byte section) throws IOException {
		// Twelve-byte payload: operation at 0, price BCD at 1–5, quantity BCD at 6–10, section at
		// 11. The loop interleaves both copies by index.
		byte[] bprice = BCDUtils.convert(price, 5);
		byte[] bcount = BCDUtils.convert(count, 5);
		byte[] data = new byte[12];
		data[0] = oper;
		for (int i = 0; i < 5; i++) {
			data[i + 1] = bprice[i];
			data[i + 6] = bcount[i];
		}
		data[11] = section;
		return getErrorCode(conn.sendCommand(0x52, password, data, null));
	}

	/**
	 * Добавить внесение
	 *
	 * @param oper тип операции см Константы
	 * @param sum  сумма
	 * @return
	 * @throws IOException
	 */
	public int addCash(byte oper, int sum) throws IOException {
		byte[] bsum = BCDUtils.convert(sum, 5);
		// Operation byte followed by the 5-byte BCD sum, six bytes in all.
		byte[] data = new byte[1 + bsum.length];
		data[0] = oper;
		System.arraycopy(bsum, 0, data, 1, bsum.length);
		return getErrorCode(conn.sendCommand(0x49, password, data, null));
	}

	/**
	 * Открыть сессию ЭКЛЗ
	 *
	 * @return
	 * @throws IOException
	 */
	public int openSession() throws IOException {
		// Command 0x9A with a single zero byte as its payload.
		return getErrorCode(
				conn.sendCommand(0x9A, password, new byte[]{0}, null)
		);
	}

	public int cancelCheck() throws IOException {
		// Command 0x59 with no payload.
		return getErrorCode(
				conn.sendCommand(0x59, password, null, null)
		);
	}

	/**
	 * Короткий запрос состояния
	 *
	 * @return
	 * @throws IOException
	 */
	public AtolShortState getShortState() throws IOException {
		// The short status reply must be exactly three bytes starting with 0x55. The second byte
		// holds two 4-bit fields: 0x23 gives mode 3 and submode 2.
		byte[] data = conn.sendCommand(0x45, password, null, 10000);
		if (data == null || data[0] != 0x55 || data.length != 3)
			throw new IOException("Неверный ответ ккм");
		AtolShortState res = new AtolShortState();
		res.setMode(data[1] & 0x0F);
		res.setSubmode((data[1] & 0xF0) >> 4);
		res.setStatus(data[2]);
		return res;
	}

	/**
	 * Версия ККМ
	 *
	 * @param source см Константы
	 * @return
	 * @throws IOException
	 */
	public AtolVersion getVersion(byte source) throws IOException {
		byte[] data = conn.sendCommand(0x9D, password, new byte[]{source}, null);
		// A full version reply is seven bytes starting with 0x55. The build number is two BCD
		// bytes at indexes 5–6, and if they fail to parse, the build stays unset.
		if (data != null && data[0] == 0x55 && data.length == 7) {
			AtolVersion version = new AtolVersion();
			version.setVersion(data[2]);
			version.setSubVersion(data[3]);
			try {
				version.setBuild(Integer.parseInt(BCDUtils.bcdToAscii(Arrays.copyOfRange(data, 5, 7))));
			} catch (Throwable ignore) {
			}
			return version;
		} else if (data != null && data[0] == 0x55 && data[1] == 0x6D) {
			return null;
		}
		throw new IOException("Неверный ответ ккм");
	}

	/**
	 * Запрос модели и режима
	 *
	 * @return
	 * @throws IOException
	 */
	public AtolResult<AtolType> getKkmType() throws IOException {
		byte[] data = conn.sendCommand(0xA5, password, null, null);
		if (data == null) throw new IOException("No Data recived.");
		// Unlike the other queries, success here is signalled by a first byte of 0 and at least 11
		// bytes. Otherwise the first byte, read unsigned, becomes the error code.
		if (data[0] == OK && data.length >= 11) {
			AtolType atolType = new AtolType();
			atolType.setProto(data[1]);
			atolType.setType(data[2]);
			atolType.setModel(data[3]);
			atolType.setMode((data[4] << 8) + data[5]);
			// Four BCD bytes at indexes 6–9 form the version string, and the name is everything
			// from index 11 on.
			atolType.setVersion((BCDUtils.bcdToAscii(Arrays.copyOfRange(data, 6, 10))));
			try {
				// The name is decoded with the 866 code page; any failure, including an
				// unsupported charset, yields "Unknown".
				atolType.setName(new String(data, 11, data.length - 11, "866"));
			} catch (Throwable e) {
				atolType.setName("Unknown");
			}
			return new AtolResult<>(OK, atolType);
		} else {
			return new AtolResult<>(data[0] & 0xFF);
		}
	}

	/**
	 * Печать текстовой строки
	 *
	 * @param text
	 * @return
	 * @throws IOException
	 */
	public int printText(String text) throws IOException {
		// The line is fitted to maxLen by StringUtils.getStringByLen and encoded with the 866 code
		// page before being sent with command 0x4C.
		text = StringUtils.getStringByLen(text, maxLen);
		return getErrorCode(conn.sendCommand(0x4C, password, text.getBytes("866"), null));
	}

	/**
	 * Печать текстовой строки
	 *
	 * @param text
	 * @param sourceNumber номер шрифта
	 * @param charSize     межстрочный интервал
	 * @param brightness   яркость
	 * @return
	 * @throws IOException
	 */
	public int printText(String text, int sourceNumber, int charSize, int brightness) throws IOException {
		// Builds an 11-byte header with font, line spacing and brightness at indexes 2, 4 and 5,
		// followed by the encoded text.
		text = StringUtils.getStringByLen(text, maxLen);
		byte[] data = new byte[11 + text.length()];
		data[0] = 0x00;
		data[1] = 0x01;
		data[2] = (byte) sourceNumber;
		data[3] = 0x03;
		data[4] = (byte) charSize;
		data[5] = (byte) brightness;
		data[6] = 0x01;
		data[7] = 0x01;
		data[8] = 0x00;
		data[9] = 0x00;
		data[10] = 0x00;
		byte[] txt = text.getBytes("866");
		System.arraycopy(txt, 0, data, 11, txt.length);
		return getErrorCode(conn.sendCommand(0x4C, password, txt, null));
	}

	/**
	 * Отрезка чека
	 *
	 * @param type
	 * @return
	 * @throws IOException
	 */
	public int cutPaper(byte type) throws IOException {
		// The single type byte is CUT_FULL or CUT_PART.
		return getErrorCode(conn.sendCommand(0x75, password, new byte[]{type}, null));
	}

	/**
	 * Суточный отчет без гашения
	 *
	 * @return
	 * @throws IOException
	 */
	public int reportX() throws IOException {
		// X report uses command 0x67 with payload {0x01}, while the Z report uses 0x5A with an
		// empty payload; both pass 20000 as the last argument.
		return getErrorCode(
				conn.sendCommand(0x67, password, new byte[]{0x01}, 20000)
		);
	}

	/**
	 * Суточный отчет с гашением
	 *
	 * @return
	 * @throws IOException
	 */
	public int reportZ() throws IOException {
		return getErrorCode(
				conn.sendCommand(0x5A, password, new byte[]{}, 20000)
		);
	}

	/**
	 * Чтение z отчета
	 *
	 * @return
	 */
	public ZReportInfo readZReportInfo() {
		// Collects report fields from a series of register reads. A field is set only when its
		// read returns OK with data, so a failing register leaves that field empty without
		// stopping the rest. Any exception is logged, and the method returns null instead of
		// throwing.
		try {
			ZReportInfo res = new ZReportInfo();

			res.setKkmId("atol");

			// Most registers are decoded by convertLongFromBytes, which reads every byte as two
			// decimal digits.
			AtolResult<byte[]> tmp = readRegistry(1, 1, 0);

			if (tmp.getError() == OK && tmp.getData() != null) {
				res.setRegSum(convertLongFromBytes(tmp.getData()));
			}

			tmp = readRegistry(3, 1, 1);
			if (tmp.getError() == OK && tmp.getData() != null) {
				res.setCashSum(convertLongFromBytes(tmp.getData()));
			}

			tmp = readRegistry(6, 1, 0);

			if (tmp.getError() == OK && tmp.getData() != null) {
				res.setSaleCount(convertLongFromBytes(tmp.getData()));
			}

			tmp = readRegistry(10, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				res.setInkass(convertLongFromBytes(tmp.getData()));
			}


			tmp = readRegistry(11, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				// Register 11 carries a leading sign byte, so it is decoded with
				// convertDigitDoubleFromBytes and may be negative.
				res.setRevenue(convertDigitDoubleFromBytes(tmp.getData()));
			}


			tmp = readRegistry(12, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				res.setTotal(convertLongFromBytes(tmp.getData()));
			}


			tmp = readRegistry(17, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				// Register 17 holds day, month, year, hour, minute and second in BCD, decoded by
				// convertDate.
				res.setDate(convertDate(tmp.getData()));
			}


			tmp = readRegistry(19, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				try {
					byte[] data = tmp.getData();
					// Only bytes 4–7 of register 19 are used as the document number. Data shorter
					// than eight bytes throws inside the try and leaves the number unset.
					data = new byte[]{data[4], data[5], data[6], data[7]};
					res.setDoc(convertLongFromBytes(data));
				} catch (Exception e) {
                    /* document number is left unset */
				}
			}

			tmp = readRegistry(22, 0, 0);
			if (tmp.getError() == OK && tmp.getData() != null) {
				// The serial is decoded as a BCD number, turned to text and passed through
				// KKMUtil.escape.
				res.setKkmSerial(KKMUtil.escape(String.valueOf(convertLongFromBytes(tmp.getData()))));
			}

			return res;
		} catch (Throwable ex) {
			log.error(ex, ex);
		}
		return null;
	}

	/**
	 * Выравнивание
	 *
	 * @param align
	 * @return
	 * @throws IOException
	 */
	public int setAlignment(int align) throws IOException {
		// Only the three ALIGNMENT constants, 0–2, are accepted. The value ends a payload that
		// starts with 0x8F followed by ESC a (0x1B 0x61), sent under command 0x8F.
		if (align < 0 || align > 2) throw new IllegalArgumentException("Выравнивание неверно");
		return getErrorCode(conn.sendCommand(
				0x8F,
				password,
				new byte[]{
						(byte) 0x8F,
						0x1B,
						0x61,
						(byte) align
				},
				null
		));
	}

	public byte[] getRegister() {
		return null;
	}

	/**
	 * Прочитать таблицу
	 *
	 * @param num номер таблицы
	 * @param row номер ряда
	 * @param fld номер поля
	 * @return байты результата
	 * @throws IOException
	 */
	public AtolResult<byte[]> readTable(int num, int row, int fld) throws IOException {
		if (num < 1 || num > 255) {
			throw new IllegalArgumentException("Неверный номер таблицы");
		}
		if (num < 1 || num > 16000) {
			throw new IllegalArgumentException("Неверный номер ряда");
		}
		if (fld < 1 || fld > 255) {
			throw new IllegalArgumentException("Неверный номер поля");
		}

		// Row is split into a high and a low byte: row 300 is sent as 0x01, 0x2C.
		byte[] data = new byte[4];
		data[0] = (byte) num;
		data[1] = (byte) ((row >> 8) & 0xFF);
		data[2] = (byte) (row & 0xFF);
		data[3] = (byte) fld;


		byte[] res = conn.sendCommand(0x46, password, data, null);
		// Here the status is read directly from the second reply byte, and on success the first
		// two bytes are stripped like in readRegistry.
		if (res[1] == (byte) 0x00) {
			byte[] ret = new byte[res.length - 2];
			System.arraycopy(res, 2, ret, 0, ret.length);
			return new AtolResult<>(OK, ret);
		} else {
			return new AtolResult<byte[]>(res[1] & 0xFF);
		}
	}

	/**
	 * Запись таблицы
	 *
	 * @param num   номер таблицы
	 * @param row   номер ряда
	 * @param fld   номер поля
	 * @param value значение
	 * @return
	 * @throws IOException
	 */
	public int writeTable(int num, int row, int fld, byte[] value) throws IOException {
		if (num < 1 || num > 255) {
			throw new IllegalArgumentException("Неверный номер таблицы");
		}
		if (num < 1 || num > 16000) {
			throw new IllegalArgumentException("Неверный номер ряда");
		}
		if (fld < 1 || fld > 255) {
			throw new IllegalArgumentException("Неверный номер поля");
		}
		if (value == null || value.length == 0) {
			throw new IllegalArgumentException("Неверное значение поля");
		}
		// Payload is the 4-byte table, row and field address followed by the raw value bytes.
		byte[] data = new byte[4 + value.length];
		data[0] = (byte) num;
        data[1] = (byte) ((row >> 8) & 0xFF);
        data[2] = (byte) (row & 0xFF);
		data[3] = (byte) fld;

		System.arraycopy(value, 0, data, 4, value.length);

		return getErrorCode(conn.sendCommand(
				0x50,
				password,
				data,
				null
		));
	}

	/**
	 * Only replies longer than two bytes that start with 0x55 yield a status, taken unsigned from
	 * byte 1, so 0x9D gives 157. Anything else becomes -1.
	 */
	private int getErrorCode(byte[] answer) {
		if (answer.length > 2 && answer[0] == 0x55) return (answer[1] & 0xFF);
		else return -1;
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		// The faster setting comes first, followed by the six alternatives.
		return ArrayUtils.arrayMerge(
				serialParams.get(true),
				serialParams.get(false)
		);
	}

	@Override
	public DeviceType look(boolean good) throws NoSuchDeviceException {
		// One attempt per stage keeps each probe short, since a wrong baud rate is expected to
		// fail.
		conn.setAttempts((short)1);
		conn.setReadAttempts((short)1);
		// Each candidate is applied to the port before opening. An IOException moves on to the
		// next setting, and the finally block closes the port after every try, including a
		// successful one.
		for (SerialParams params : serialParams.get(good)) {
			try {
				serialPort.putParams(params);
				open();
				AtolType type = getKkmType().getData();
				// A non-OK model reply has no data, so the next setting is tried.
				if(type == null) continue;
				// Model 0x4C is reported as TreasurerKkm; every other model that answers counts as
				// AtolKkm.
				if(type.getModel() == 0x4C) return DeviceType.TreasurerKkm;
				else return DeviceType.AtolKkm;
			} catch (IOException ex) {
				/* no answer with these params, try the next ones */
			} finally {
				close();
			}
		}
		// Reached only when no setting in the chosen group produced a model reply.
		throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.AtolKkm;
	}

	@Override
	public void open() throws IOException {
		// Flow control is set to None after the port is opened.
		serialPort.open();
		serialPort.setFlow(Flow.None);
	}

	@Override
	public void close() {
		serialPort.close();
	}

	public SerialPort getPort() {
		return serialPort;
	}

	//###################	Функции конвертации данных #######################

	private byte convertToByte(int value) {
		// Packs a two-digit decimal into BCD: 47 becomes 7 + (4 << 4) = 0x47. Values above 99 do
		// not fit one byte.
		return (byte) ((value % 10) + ((value / 10) << 4));
	}

	private int convertFromByte(byte value) {
		// Reverse of convertToByte: 0x47 gives 7 + 4 * 10 = 47.
		return ((value & 0x0F) + (((value >> 4) & 0x0F) * 10));
	}

	/**
	 * Each byte adds two decimal digits, and the running total is multiplied by 100 before every
	 * byte except the last. {0x12, 0x34, 0x56} gives 12, then 1234, then 123456.
	 */
	private long convertLongFromBytes(byte[] value) {
		long res = 0;
		for (int i = 0; i < value.length; i++) {
			res += convertFromByte(value[i]);
			if (i != (value.length - 1))
				res *= 100;
		}
		return res;
	}

	// first byte is the sign, the rest is the BCD value
	private long convertDigitDoubleFromBytes(byte[] value) {
		// Any non-zero first byte makes the value negative; the remaining bytes are decoded as
		// BCD.
		byte[] data = new byte[value.length - 1];
		System.arraycopy(value, 1, data, 0, data.length);
		if (value[0] != 0) {
			return (-1 * convertLongFromBytes(data));
		} else {
			return convertLongFromBytes(data);
		}
	}

	/**
	 * Expects six BCD bytes in day, month, two-digit year, hour, minute, second order. Any
	 * failure, such as a short array, is logged and returns the current time instead.
	 */
	private Date convertDate(byte[] data) {
		try {
			Calendar c = new GregorianCalendar();
			c.set(Calendar.DATE, convertFromByte(data[0]));
			c.set(Calendar.MONTH, convertFromByte(data[1]) - 1);
			c.set(Calendar.YEAR, convertFromByte(data[2]) + 2000);
			c.set(Calendar.HOUR_OF_DAY, convertFromByte(data[3]));
			c.set(Calendar.MINUTE, convertFromByte(data[4]));
			c.set(Calendar.SECOND, convertFromByte(data[5]));
			return c.getTime();
		} catch (Throwable e) {
			log.error(e, e);
			return new Date();
		}
	}

	public int getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	/**
	 * Sends up to 60 bytes of image data, prefixed with 0x8F, under command 0x8F. Longer input is
	 * rejected with an IOException.
	 */
	public void loadImagePart(byte[] image) throws IOException {
        byte[] data = new byte[image.length + 1];
        data[0] = ru.torteza.io.util.ByteUtils.toByte(0x8F);
        if(image.length > 60) throw new IOException("Wrong size of image part");
        System.arraycopy(image, 0, data, 1, image.length);

		getErrorCode(
				conn.sendCommand(
						0x8F,
						password,
						data,
						null
				)
		);
	}

	/**
	 * Sends 0x8F, GS * (0x1D 0x2A), then width and height as one byte each, padded with zeros to
	 * nine bytes.
	 */
	public void initLoadingImage(int width, int heigth) throws IOException {
		byte[] data = new byte[9];
		data[0] = ru.torteza.io.util.ByteUtils.toByte(0x8F);
		data[1] = ru.torteza.io.util.ByteUtils.toByte(0x1D);
		data[2] = ru.torteza.io.util.ByteUtils.toByte(0x2A);
		data[3] = ru.torteza.io.util.ByteUtils.toByte(width);
		data[4] = ru.torteza.io.util.ByteUtils.toByte(heigth);
		getErrorCode(conn.sendCommand(0x8F, password, data, null));
	}

	/**
	 * Sends 0x8F, GS v 0 (0x1D 0x76 0x30), then the mode byte. Width and height each take one byte
	 * followed by a zero byte.
	 */
	public void initPrintingImage(int mode, int width, int height) throws IOException{
		byte[] data = new byte[9];
		data[0] = ru.torteza.io.util.ByteUtils.toByte(0x8F);
		data[1] = ru.torteza.io.util.ByteUtils.toByte(0x1D);
		data[2] = ru.torteza.io.util.ByteUtils.toByte(0x76);
		data[3] = ru.torteza.io.util.ByteUtils.toByte(0x30);
		data[4] = ru.torteza.io.util.ByteUtils.toByte(mode);
		data[5] = ru.torteza.io.util.ByteUtils.toByte(width);
		data[6] = ru.torteza.io.util.ByteUtils.toByte(0);
		data[7] = ru.torteza.io.util.ByteUtils.toByte(height);
		data[8] = ru.torteza.io.util.ByteUtils.toByte(0);
		getErrorCode(conn.sendCommand(0x8F,password,data,null));
	}

	/**
	 * Uses the same ESC a sequence as setAlignment, but without range checking the value.
	 */
	public void imageAlign(int align) throws IOException {
		byte[] data = new byte[4];
		data[0] = ru.torteza.io.util.ByteUtils.toByte(0x8F);
		data[1] = ru.torteza.io.util.ByteUtils.toByte(0x1B);
		data[2] = ru.torteza.io.util.ByteUtils.toByte(0x61);
		data[3] = ru.torteza.io.util.ByteUtils.toByte(align);//0 -left, 1 - center, 2 - right
		getErrorCode(conn.sendCommand(0x8f,password,data,null));
	}

	/**
	 * Sends 0x8F followed by GS / (0x1D 0x2F) with a zero parameter byte under command 0x8F.
	 */
	public void printImageFromMem() throws IOException {
		byte[] data = new byte[4];
		data[0] = ru.torteza.io.util.ByteUtils.toByte(0x8F);
		data[1] = ru.torteza.io.util.ByteUtils.toByte(0x1D);
		data[2] = ru.torteza.io.util.ByteUtils.toByte(0x2F);
		data[3] = ru.torteza.io.util.ByteUtils.toByte(0x00);
		getErrorCode(conn.sendCommand(0x8f,password,data,null));
	}
}
