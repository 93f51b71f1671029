/*
 * Dumps a register's table settings to the "kkm-settings" log. logTables takes key/description
 * pairs from Loggable.getTables and orders them by table, row and field through TableMap. It then
 * prints a banner for each table key and reads each field key from the device, trying up to three
 * times. The raw bytes become text through a converter chosen by the key's format part and cached
 * in ConvertsFactory. A static flag, reported by wasLogged, records that a full pass has finished.
 */
package ru.torteza.hardware.device.print.kkm.tablelogger;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.AtolCharset;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ThreadUtil;

/**
 * TableLogger предназначен для сохранения настроек ККМ в лог.
 *
 * Порядок работы
 * <ol>
 * <li>1. читаем описания таблиц ККМ из модели</li>
 * <li>2. разбираем ключи на тип значения и номер таблицы, строки, поля</li>
 * <li>3. читаем значения полей таблиц ККМ</li>
 * <li>4. выводим отсортированные значения в лог. Если произошла ошибка
 * чтения, то приводим описание</li>
 * </ol>
 */
public class TableLogger {
	/**
	 * Keys look like table.5 (type table, table 5) or field.binl.5.1.2 (type field, format binl,
	 * table 5, row 1, field 2). Both the format and the row.field pair are optional, and the
	 * anchors let only whole keys match.
	 */
	private static final Pattern PATTERN =
	    Pattern.compile("^(?<type>(table|field))" +
	                    "\\.((?<format>\\w+)\\.)?" +
	                    "(?<table>\\d+)" +
	                    "(\\.(?<row>\\d+)\\.(?<field>\\d+))?$");

	/**
	 * Static, so one flag is shared by every caller. It is set only after the loop ends, so an
	 * exception during a pass leaves it unchanged.
	 */
	private static boolean logged = false;
	private static final Logger log = Logger.getLogger("kkm-settings");

	public static void logTables(Loggable kkm) {
		// считываем из модели
		ResourceBundle res = kkm.getTables();
		// готовим таблицу логов
		TableMap tableLogs = new TableMap();

		// Copying the keys into TableMap makes the loop below follow LocalComparator's order, not
		// the bundle's order.
		for (String key : res.keySet()) {
			tableLogs.put(key, res.getString(key));
		}

		log.info("\n\n");
		log.info("Дата опроса таблиц: " + new SimpleDateFormat(
		             "dd.MM.yyyy - hh:mm:ss").format(new Date()));

		// читаем таблицы
		for (Map.Entry<String, String> log : tableLogs.entrySet()) {
			// The entry variable named log hides the static logger, so logging inside this loop
			// must go through TableLogger.log.
			Matcher m = PATTERN.matcher(log.getKey());
			String type = null, table = null, format = null,
			       row = null, field = null;
			// A key that fails the pattern leaves every part null, so neither branch below fires.
			// A header needs a bare table key, so table.binl.5 prints nothing. A field needs every
			// part, so field.5.1.2, which matches with no format, is skipped too.
			if (m.find()) {
				type = m.group("type");
				table = m.group("table");
				format = m.group("format");
				row = m.group("row");
				field = m.group("field");
			}
			// печатаем заголовок таблицы
			if ("table".equals(type) && table != null
			    && format == null && row == null && field == null) {
				TableLogger.log.info("*********************************************" +
				                     "****************************************" +
				                     "****************************************");
				TableLogger.log.info(
				    String.format("Таблица %4s (%s)", table, log.getValue()));
			}
			// печатаем поле таблицы
			if ("field".equals(type) && table != null
			    && format != null && row != null && field != null) {

				// готовим конвертер
				Converter conv;
				try {
					conv = ConvertsFactory.createConverter(format);
				} catch (IllegalArgumentException ex) {
					// An unknown format is logged and the bcd converter is used instead, so the
					// field is still printed.
					TableLogger.log.error("Неизвестный тип поля: " + format);
					conv = ConvertsFactory.createConverter("bcd");
				}

				// считываем таблицу до трёх раз,
				// если возникает ошибка ввода/вывода
				byte[] value = null;
				// Up to three attempts are made, and only IOException is retried. A 100 ms pause
				// follows every failure, including the last one, and the first success ends the
				// loop.
				for (int i = 0; i < 3; i++) {
					try {
						value = kkm.getTableValue(Integer.parseInt(table),
						                          Integer.parseInt(row),
						                          Integer.parseInt(field));
						break;
					} catch (IOException ex) {
						ThreadUtil.sleep(100);
					}
				}

				// печатаем результат в лог
				if (value != null) {
					TableLogger.log.info(
					    String.format("      %s.%s.%s. %s = %s",
					                  table, row, field, log.getValue(),
					                  conv.convert(value)));
				} else {
					// Reached only when all three attempts threw IOException, because value then
					// stays null.
					TableLogger.log.info(
					    String.format(
					        "      %s.%s.%s. %s = ОШИБКА ПРИ ЧТЕНИИ ТАБЛИЦЫ!",
					        table, row, field, log.getValue()));
				}
			}
		}
		log.info("Чтение таблиц завершено.");
		logged = true;
	}

	/**
	 * Becomes true once any logTables call has completed, and nothing in this class ever resets
	 * it.
	 */
	public static boolean wasLogged() {
		return logged;
	}

	private interface Converter {
		String convert(byte[] data);
	}

	private static class BcdConverter implements Converter {

		@Override
		public String convert(byte[] data) {
			return BU.toHexString(data);
		}

	}

	private static class BinaryBigEndianConverter implements Converter {

		@Override
		public String convert(byte[] data) {
			return String.format("%d", BU.clbe(data, 0, data.length));
		}

	}

	private static class BinaryLittleEndianConverter implements Converter {

		@Override
		public String convert(byte[] data) {
			return String.format("%d", BU.clle(data, 0, data.length));
		}

	}

	private static class CharConverter implements Converter {

		private final Charset charset;

		public CharConverter(Charset charset) {
			this.charset = charset;
		}

		@Override
		public String convert(byte[] data) {
			// In this regex \00 is the NUL character, so everything from the first NUL to the end
			// of the line is dropped. The bytes A, B, C, 0, 0 decode to ABC.
			return new String(data, charset).replaceAll("\\00.*$", "");
		}
	}

	private static class ConvertsFactory {
		/**
		 * Holds one converter per format key, created on the first request and reused after that.
		 */
		private static Map<String, Converter> convertsCache =
		    new HashMap<String, Converter>();

		private static Converter createConverter(String key) {

			// ищем конвертер в кэше
			if (convertsCache.containsKey(key)) {
				return convertsCache.get(key);
			}

			// An unknown key throws IllegalArgumentException and caches nothing. logTables catches
			// it and falls back to bcd.
			switch (key) {
			case "binb":
				return toCache(key, new BinaryBigEndianConverter());
			case "binl":
				return toCache(key, new BinaryLittleEndianConverter());
			case "char866":
				return toCache(key, new CharConverter(Charset.forName("cp866")));
			case "char1251":
				return toCache(key, new CharConverter(Charset.forName("cp1251")));
			case "bcd":
				return toCache(key, new BcdConverter());
			// специальная кодировка АТОЛ
			case "charatol":
				return toCache(key, new CharConverter(new AtolCharset()));
			default:
				throw new IllegalArgumentException("unknown type: " + key);
			}
		}

		private static Converter toCache(String key, Converter conv) {
			convertsCache.put(key, conv);
			return conv;
		}
	}

	/**
	 * Класс, упорядочивающий таблицу для вывода в логгере TableLogger.
	 */
	private static class LocalComparator
	    implements Comparator<String>, Serializable {

		private static final long serialVersionUID = 6718482595892580490L;

		@Override
		public int compare(String o1, String o2) {
			int res = 0;

			Matcher m1 = PATTERN.matcher(o1);
			Matcher m2 = PATTERN.matcher(o2);

			boolean f1 = m1.find();
			boolean f2 = m2.find();

			if (f1 && f2) {
				res = Integer.parseInt(m1.group("table"))
				      - Integer.parseInt(m2.group("table"));
				if (res == 0) {
					String r1 = m1.group("row");
					String r2 = m2.group("row");
					// заголовок таблицы идёт первым
					if (r1 == null) {
						return -1;
					} else if (r2 == null) {
						return 1;
					}
					// проверка строк
					res = Integer.parseInt(r1) - Integer.parseInt(r2);
					if (res != 0) {
						return res;
					}
					// проверяем поля
					String f11 = m1.group("field");
					String f22 = m2.group("field");
					// Fields are compared as numbers, so field 10 sorts after field 2, unlike
					// plain string order.
					res = Integer.parseInt(f11) - Integer.parseInt(f22);
				}
			} else if (f1) {
				res = 1;
			} else if (f2) {
				res = -1;
			}

			return res;
		}
	}

	/**
	 * A TreeMap ordered by LocalComparator. Keys that the comparator finds equal share one entry,
	 * and a later put replaces the value. Non-matching keys collapse this way, but they print
	 * nothing anyway.
	 */
	private static class TableMap extends TreeMap<String, String> {
		private static final long serialVersionUID = 4747803304832109078L;

		public TableMap() {
			super(new LocalComparator());
		}
	}

}
