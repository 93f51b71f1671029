/*
 * Key names for parsed barcode data maps, such as those the AutoInfo parsers fill.
 */
package ru.torteza.gui.screen.content.barcode.parser;

public class BarcodeConsts {
  public static final String AMOUNT = "amount";
  public static final String FIO = "fio";
  public static final String CITY = "city";
  public static final String ADDRESS = "address";
}
