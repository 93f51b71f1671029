package ru.torteza.gui.screen.content.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.torteza.cash.Sum;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Contact;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ServiceType;

/**
 * Параметры экрана с меню
 *
 */
public class MenuParams {

  /**
   * Само меню
   */
  private Menu menu;

  /**
   * Состояния меню
   */
  private MenuItemState[] states;

  /**
   * Диллер
   */
  private Dealer dealer;
  
  /**
   * Список контактов
   */
  private List<Contact> contacts;
  
  /**
   * Точка
   */
  private Point point;

  /**
   * Опции точки
   */
  private PointOptions pointOptions;

  /**
   * Текущая локаль
   */
  private Locale locale;

  /**
   * Сдача
   */
  private Sum change;

  /**
   * Таймаут для показа окна вывода сдачи
   */
  private int changeTimeout;

  /**
   * Группа с которой стартуем (если не передать - старт с корневой)
   */
  private ServiceType startGroup;

  /**
   * Тип интента
   */
  private Integer intentType;

  public MenuParams() {
  }

  /**
   * The states array and contacts list are shallow copies: replacing elements in the copy leaves
   * oth unchanged. Menu, dealer, point, options, locale and change are the same objects as in oth.
   */
  public MenuParams(MenuParams oth) {
    // A null source leaves every field unset, as in the no-arg constructor, with changeTimeout at
    // 0.
    if (oth != null) {
      menu = oth.menu;
      states = oth.states == null ? null : Arrays.copyOf(oth.states, oth.states.length);
      dealer = oth.dealer;
      contacts = oth.contacts == null ? null : new ArrayList<>(oth.contacts);
      point = oth.point;
      pointOptions = oth.pointOptions;
      locale = oth.locale;
      change = oth.change;
      changeTimeout = oth.changeTimeout;
      startGroup = oth.startGroup;
      intentType = oth.intentType;
    }
  }

  /**
   * Возвращает меню.
   * @return меню
   */
  public Menu getMenu() {
    return menu;
  }

  public void setMenu(Menu menu) {
    this.menu = menu;
  }

  /**
   * Массив состояний услуг
   * @return состояния услуг
   */
  public MenuItemState[] getStates() {
    // Returns the stored array itself, so changes made by the caller change this instance.
    return states;
  }

  public void setStates(MenuItemState[] states) {
    // The array is stored as given, not copied, so later changes by the caller show up here.
    this.states = states;
  }

  /**
   * Возвращает информацию о диллере
   * @return информацию о диллере
   */
  public Dealer getDealer() {
    return dealer;
  }

  public void setDealer(Dealer dealer) {
    this.dealer = dealer;
  }

  /**
   * Возвращает информацию о точке
   * @return информацию о точке
   */
  public Point getPoint() {
    return point;
  }

  public void setPoint(Point point) {
    this.point = point;
  }

  /**
   * Возвращает параметры точки
   * @return параметры точки
   */
  public PointOptions getPointOptions() {
    return pointOptions;
  }

  public void setPointOptions(PointOptions pointOptions) {
    this.pointOptions = pointOptions;
  }

  /**
   * Возвращает текущую локаль
   * @return текущую локаль
   */
  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Возвращает сдачу
   * @return сдачу
   */
  public Sum getChange() {
    return change;
  }

  public void setChange(Sum change) {
    this.change = change;
  }

  /**
   * Возвращает таймаут просмотра сдачи
   * @return таймаут просмотра сдачи
   */
  public int getChangeTimeout() {
    return changeTimeout;
  }

  public void setChangeTimeout(int changeTimeout) {
    this.changeTimeout = changeTimeout;
  }

  public ServiceType getStartGroup() {
    return startGroup;
  }

  public void setStartGroup(ServiceType startGroup) {
    this.startGroup = startGroup;
  }

  public Integer getIntentType() {
    return intentType;
  }

  public void setIntentType(Integer intentType) {
    this.intentType = intentType;
  }

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		// The list is stored as given; the copy constructor is the only place a new list is made.
		this.contacts = contacts;
	}
	
  @Override
  public String toString() {
    return "MenuParams{"
            + "menu=" + menu
            + ", states=" + Arrays.toString(states)
            + ", dealer=" + dealer
            + ", point=" + point
            + ", options=" + pointOptions
            + ", locale=" + locale
            + ", change=" + change
            + ", changeTimeout=" + changeTimeout
            + ", startGroup=" + startGroup
            + ", contacts=" + contacts
            + '}';
  }
}
