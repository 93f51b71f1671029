package ru.torteza.gui.screen.content.barcode;

import java.awt.event.KeyEvent;

import ru.torteza.gui.screen.IdentityFormField;

/**
 * Поле сканирования штрих-кода
 */
public class BarcodeField extends IdentityFormField {
  /**
   * Parser name as passed to BarcodeParserFactory: "AutoInfo" or "AutoInfoTo". Any other value,
   * including null, yields DefaultParser.
   */
  private String parser;
  /**
   * Defaults to Enter; callers may set another key code.
   */
  private int stopKey = KeyEvent.VK_ENTER;

  public BarcodeField(String id) {
    super(id);
  }

  /**
   * Получаем тип парсера.
   *
   * @return parser
   */
  public String getParser() {
    return parser;
  }

  /**
   * Устанавливаем парсер, который будет обрабатывать полученные данные.
   * Все используемые парсеры можно посмотреть в BarcodeParserFactory.
   *
   * @param parser parser
   */
  public void setParser(String parser) {
    this.parser = parser;
  }

  /**
   * Клавиша завершения сеанса сканирования.
   *
   * @return stopKey
   */
  public int getStopKey() {
    return stopKey;
  }

  /**
   * Устанавливаем клавишу завершения сеанса сканирования.
   *
   * @param stopKey stopKey
   */
  public void setStopKey(int stopKey) {
    this.stopKey = stopKey;
  }

  @Override
  public String toString() {
    return "BarcodeField[id=" + id + ",stop-key=" + stopKey + ",parser=" + parser + "]";
  }
}
