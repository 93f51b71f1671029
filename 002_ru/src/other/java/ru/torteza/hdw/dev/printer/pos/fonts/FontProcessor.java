package ru.torteza.hdw.dev.printer.pos.fonts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import ru.torteza.hdw.dev.printer.PrinterFactory;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.utils.BundleHelper;
import ru.torteza.io.util.ByteUtils;

/**
 * Отвечает за загрузку пользовательского шрифта
 *
 */
public class FontProcessor {

	private static final int MAX_SYMBOLS_COUNT = 95;
	private static final String TAG_CUSTOM_FONT_ON = "<custom-font>";
	private static final String TAG_CUSTOM_FONT_OFF = "</custom-font>";
	private static Map<Character, CharacterBitmapEntry> bitmapMap;
	private static FontDescriptor currentFont;
	private static boolean currentFontB;
	private static int curSymbolNumber = 0;

	private static byte[] getSymbolBitmap(ResourceBundle bundle, char character) {
		try {
			// TODO symbol can be '=', replace needed
			String string = bundle.getString(Character.toString(character));
			return ByteUtils.hexToBytes(string);
		} catch (Exception ex) {
			return null;
		}
	}

	private static ResourceBundle getBundle(String printerName, FontDescriptor fontDescription) {
		// The bundle name is "WxH". For example, a 12x24 font looks up the printer-specific bundle
		// "...pos.<printer>.12x24" first, then the one in this package.
		String fileName = fontDescription.getWidth() + "x" + fontDescription.getHeight();
		ResourceBundle bundle = BundleHelper.getBundle("ru.torteza.hardware.pos." + printerName + "." + fileName);
		if (bundle != null) {
			return bundle;
		}
		return BundleHelper.getBundle(FontProcessor.class.getPackage().getName() + "." + fileName);
	}

	private static synchronized Map<Character, CharacterBitmapEntry> getAllSymbolBitmap(String printerName, FontDescriptor fontDescription) {

		// The first table built is kept and returned for every later call, whatever printer is
		// passed, until getFontSize takes another font.
		if (bitmapMap != null) {
			return bitmapMap;
		}
		ResourceBundle bundle = getBundle(printerName, fontDescription);
		if (bundle == null) {
			return null;
		}
		Map<Character, CharacterBitmapEntry> map = new HashMap<Character, CharacterBitmapEntry>();
		Enumeration<String> keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			// Only the first character of each bundle key is used as the map key.
			char key = keys.nextElement().charAt(0);
			byte[] symbolBitmap = getSymbolBitmap(bundle, key);
			// Keys whose value fails hex conversion are left out of the map.
			if (symbolBitmap != null) {
				map.put(key, new CharacterBitmapEntry(symbolBitmap));
			}
		}
		bitmapMap = map;
		return map;
	}

	/**
	 * 1. Получает размер шрифта и битовые образы символов 2. Назначает
	 * незагруженным символам коды 3. Формирует строку для печати 4. Загружает
	 * новые символы в принтер и возвращает строку.
	 *
	 */
	public static String process(PosPrinterApi printerApi, PosPrtOptions options, String printerName, String data) throws IOException {
		if (!options.isUseCustomFont() || printerApi.getLoadFontApi() == null) {
			return data;
		}
		FontDescriptor fontPropName = getFontSize(printerName, options.getFont());

		if (fontPropName == null) {
			return data;
		}
		Map<Character, CharacterBitmapEntry> allSymbolBitmap = getAllSymbolBitmap(printerName, fontPropName);
		if (allSymbolBitmap == null) {
			return data;
		}
		List<CharacterBitmapEntry> needLoad = new ArrayList<CharacterBitmapEntry>();
		Set<Integer> usedCodes = new HashSet<Integer>();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			char charAt = data.charAt(i);
			// Codes below 127 are printed by the printer's own font. Only higher characters are
			// looked up in the bitmap table.
			if (charAt < 127) {
				sb.append(charAt);
			} else {
				CharacterBitmapEntry entry = allSymbolBitmap.get(charAt);
				if (entry == null) {
					sb.append(charAt);// символ не найден - вывод как есть
				} else {
					// Codes cycle through 32..126. For example, counter 0 gives 33, 93 gives 126,
					// 94 gives 32 and 95 gives 33 again.
					char alternativeCode = (char) (32 + ((curSymbolNumber + 1) % MAX_SYMBOLS_COUNT));
					// код уже занят в этой строке - вывод как есть
					if (!entry.isLoad() && usedCodes.contains((int) alternativeCode)) {
						sb.append(charAt);
						continue;
					}
					// если массив заполнен - замену
					if (!entry.isLoad() && curSymbolNumber + 1 > MAX_SYMBOLS_COUNT) {
						for (CharacterBitmapEntry e : allSymbolBitmap.values()) {
							if (e.getAlias() == alternativeCode) {
								e.setAlias(CharacterBitmapEntry.NOT_LOAD);
								break;
							}
						}
					}
					// если символ еще не загружен - загружаем
					if (!entry.isLoad()) {
						entry.setAlias((byte) alternativeCode);
						needLoad.add(entry);
						curSymbolNumber++;
					}
					usedCodes.add((int) entry.getAlias());
					sb.append(TAG_CUSTOM_FONT_ON);
					sb.append(entry.getAliasAsString());
					sb.append(TAG_CUSTOM_FONT_OFF);
				}
			}
		}
		// Loading runs after the whole string is built, with each entry's alias as it stands at
		// that point.
		for (CharacterBitmapEntry entry : needLoad) {
			LoadFontApi fontApi = printerApi.getLoadFontApi();
			fontApi.load(fontPropName.getWidth(), fontPropName.getHeight(), entry.getAlias(), entry.getBitMap());
		}
		return sb.toString();
	}

	public static synchronized FontDescriptor getFontSize(String printerName, int font) {
		// The result is cached and taken again, with the bitmaps of its size, when the font
		// changes. After a failure it stays null, so the next call tries again.
		if (currentFont == null || currentFontB != (font == 2)) {
			currentFont = null;
			bitmapMap = null;
			currentFontB = font == 2;
			try {
				PosPrinterDescriptor desc = PrinterFactory.createPosDescriptor(printerName);
				// Font 2 selects font B. Any other value selects font A.
				if (font == 2) {
					currentFont = desc.getFontB();
				} else {
					currentFont = desc.getFontA();
				}
			} catch (Exception ex) {
			}
		}
		return currentFont;
	}
}
