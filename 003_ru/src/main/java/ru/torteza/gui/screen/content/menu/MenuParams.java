/*
 * Mutable holder for the parameters of a menu: the menu and its per-item states, dealer, point and
 * point options, contacts, locale, a change amount with its timeout, a start group and an intent
 * type. It does no validation, so every reference field may be null and changeTimeout defaults to
 * 0. The copy constructor gives a new object whose states array and contacts list are fresh
 * containers, while all other references are shared with the source.
 */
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

public class MenuParams {
    private Menu menu;
    private MenuItemState[] states;
    private Dealer dealer;
    private List<Contact> contacts;
    private Point point;
    private PointOptions pointOptions;
    private Locale locale;
    private Sum change;
    private int changeTimeout;
    private ServiceType startGroup;
    private Integer intentType;

    public MenuParams() {
    }

    /**
     * A null source leaves every field at its default. The array and list are copied so replacing
     * or adding an entry in one does not affect the other, but their elements, like every other
     * field, are the same objects as in the source.
     */
    public MenuParams(MenuParams oth) {
        if (oth != null) {
            menu = oth.menu;
            states = oth.states == null ? null : Arrays.copyOf(oth.states, oth.states.length);
            dealer = oth.dealer;
            contacts = oth.contacts == null ? null : new ArrayList<Contact>(oth.contacts);
            point = oth.point;
            pointOptions = oth.pointOptions;
            locale = oth.locale;
            change = oth.change;
            changeTimeout = oth.changeTimeout;
            startGroup = oth.startGroup;
            intentType = oth.intentType;
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Returns the internal array itself, so changes made to it are seen by this object; only the
     * copy constructor makes a copy.
     */
    public MenuItemState[] getStates() {
        return states;
    }

    /**
     * Stores the given array without copying it, so the caller and this object share it.
     */
    public void setStates(MenuItemState[] states) {
        this.states = states;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public PointOptions getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptions pointOptions) {
        this.pointOptions = pointOptions;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Sum getChange() {
        return change;
    }

    public void setChange(Sum change) {
        this.change = change;
    }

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

    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Stores the given list without copying it, so later changes by the caller show through
     * getContacts.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * States are printed element by element via Arrays.toString; other fields use their own
     * toString.
     */
    @Override
    public String toString() {
        return "MenuParams{" +
                "menu=" + menu +
                ", states=" + Arrays.toString(states) +
                ", dealer=" + dealer +
                ", point=" + point +
                ", options=" + pointOptions +
                ", locale=" + locale +
                ", change=" + change +
                ", changeTimeout=" + changeTimeout +
                ", startGroup=" + startGroup +
                ", contacts=" + contacts +
                '}';
    }
}
