/*
 * Parses a scanned string of key=value pairs separated by "; " into a BarcodeData holding a Sum
 * built from price and the fio, city and address texts passed through AutoInfoEncoder; a missing,
 * empty or non-numeric value, a zero price or a read error yields null.
 */
package ru.torteza.gui.screen.content.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Properties;

import ru.torteza.cash.Sum;

public class AutoInfoParser implements BarcodeParser {

	@Override
	public BarcodeData parce(String data) {
		if (data==null||data.isEmpty()){
			return null;
		}
		// Заменяем все разделители '; ' на символ перевода строки
		data=data.replaceAll("; ", "\n").trim();
		// Загружаем строку в свойства
		Properties prop=new Properties();
		try {
			prop.load(new StringReader(data));
		} catch (IOException e) {
			return null;
		}
		// Получим ФИО клиента
		String fio=prop.getProperty("fio");
		if (fio==null||fio.isEmpty()){
			return null;
		}
		// Получим город клиента
		String city=prop.getProperty("city");
		if (city==null||city.isEmpty()){
			return null;
		}
		// Получим адрес клиента
		String address=prop.getProperty("adres");
		if (address==null||address.isEmpty()){
			return null;
		}
		// Получим цену
		String price=prop.getProperty("price");
		if (price==null||price.isEmpty()){
			return null;
		}
		try {
			int pr;
			// Only zero is rejected here; a non-numeric price throws NumberFormatException and
			// also ends in null.
			if ((pr=Integer.parseInt(price))==0){
				return null;
			}
			// Формируем данные для разбора
			LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
			result.put("fio", AutoInfoEncoder.process(fio));
			result.put("city", AutoInfoEncoder.process(city));
			result.put("address", AutoInfoEncoder.process(address));
			// Заполняем возврщаемый результат
			BarcodeData barcodeData = new BarcodeData();
			barcodeData.setSumTrade(new Sum(pr));
			barcodeData.setData(result);
			return barcodeData;
		} catch (NumberFormatException ex){
			return null;
		}
	}

	
}
