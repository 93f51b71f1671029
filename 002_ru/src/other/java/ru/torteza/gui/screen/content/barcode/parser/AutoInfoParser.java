/*
 * Parses a "key=value; key=value" barcode string into BarcodeData holding a Sum built from price
 * and a fio, city and address map passed through AutoInfoEncoder. Any missing or empty field, a
 * non-integer or zero price, or a read failure yields null.
 */
package ru.torteza.gui.screen.content.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Properties;

import ru.torteza.cash.Sum;

public class AutoInfoParser implements BarcodeParser {
  @Override
  public BarcodeData parce(String dat) {
    if (dat == null || dat.isEmpty()) {
      return null;
    }
    // Turning "; " into line breaks gives Properties one pair per line, so "fio=A; city=B" becomes
    // two keys; a bare ";" is not split.
    dat = dat.replaceAll("; ", "\n").trim();
    Properties prop = new Properties();
    try {
      prop.load(new StringReader(dat));
    } catch (IOException ex) {
      return null;
    }

    String fio = prop.getProperty("fio");
    if (fio == null || fio.isEmpty()) {
      return null;
    }
    String city = prop.getProperty("city");
    if (city == null || city.isEmpty()) {
      return null;
    }
    // Read from the "adres" key but stored under ADDRESS, which is "address".
    String address = prop.getProperty("adres");
    if (address == null || address.isEmpty()) {
      return null;
    }
    String price = prop.getProperty("price");
    if (price == null || price.isEmpty()) {
      return null;
    }
    Sum sum = null;
    try {
      int pr = Integer.parseInt(price);
      if (pr == 0) {
        return null;
      }
      sum = new Sum(pr);
    } catch (NumberFormatException ex) {
      return null;
    }
    LinkedHashMap<String, String> result = new LinkedHashMap<>();
    result.put(BarcodeConsts.FIO, AutoInfoEncoder.process(fio));
    result.put(BarcodeConsts.CITY, AutoInfoEncoder.process(city));
    result.put(BarcodeConsts.ADDRESS, AutoInfoEncoder.process(address));
    BarcodeData barcodeData = new BarcodeData();
    barcodeData.setSumTrade(sum);
    barcodeData.setData(result);
    return barcodeData;
  }
}
