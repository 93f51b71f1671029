/*
 * Carries the start-up values for choosing an operator: a number string, the candidate menu items,
 * the item currently chosen and a locale. All four are set once by the constructor and exposed
 * only through getters, with no setters; the list is kept and returned as the same reference the
 * caller passed.
 */
package ru.torteza.gui.screen.content.other;

import java.util.List;
import java.util.Locale;

import ru.torteza.reference.menu.MenuItem;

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

  public List<MenuItem> getCandidates() {
    return candidates;
  }

  public MenuItem getCurrent() {
    return current;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getNumber() {
    return number;
  }

  @Override
  public String toString() {
    return "OperatorSelectInit{" + "number=" + number + ", candidates=" + candidates + ", current=" + current + ", locale=" + locale + '}';
  }
  
}
