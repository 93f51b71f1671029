package ru.torteza.gui.screen.content.other;

import java.util.List;
import java.util.Locale;

import ru.torteza.reference.menu.MenuItem;

/**
 * Fields are set only in the constructor. The candidates list is stored as given, so changes made
 * by the caller stay visible.
 */
public class OperatorSelectInit {

  private String number;
  private List<MenuItem> candidates;
  private MenuItem current;
  private Locale locale;

  public OperatorSelectInit(String number, List<MenuItem> candidates, MenuItem current, Locale locale) {
    this.number = number;
    this.candidates = candidates;
    this.current = current;
    this.locale = locale;
  }

  /**
   * Возвращает кандидатов на выбор
   * @return кандидаты на выбор
   */
  public List<MenuItem> getCandidates() {
    return candidates;
  }

  /**
   * Возвращает текущее выбранное значение
   * @return текущее выбранное значение
   */
  public MenuItem getCurrent() {
    return current;
  }

  /**
   * Возвращает локаль
   * @return локаль
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Текущий введенный номер
   * @return введенный номер
   */
  public String getNumber() {
    return number;
  }

  @Override
  public String toString() {
    // Includes the list and items through their own toString.
    return "OperatorSelectInit{" + "number=" + number + ", candidates=" + candidates + ", current=" + current + ", locale=" + locale + '}';
  }

  
}
