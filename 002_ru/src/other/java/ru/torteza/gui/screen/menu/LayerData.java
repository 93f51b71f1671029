/*
 * Holds what a menu layer is built from: the root service type, language codes, depth in the menu
 * hierarchy and whether a back button is shown. It also wraps a MenuParams, whose dealer, locale,
 * item states, point, change, change timeout, intent type and contacts are read through delegating
 * getters. setLocale writes through to that MenuParams, so any holder of the same MenuParams
 * object sees the new locale. Apart from the locale, root is the only value that can be replaced
 * after construction.
 */
package ru.torteza.gui.screen.menu;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Contact;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ServiceType;

public class LayerData{
    private MenuParams mp;
    private ServiceType root;
    private String[] langs;
    private int deep; //глубина в иерархии меню
    private boolean canBack; //есть ли кнопка назад

    /**
     * Top-level layer: depth 0 and no back button.
     */
    public LayerData(ServiceType root, MenuParams mp, String[] langs){
        this(root, mp, langs, 0, false);
    }

    public LayerData(ServiceType root, MenuParams mp, String[] langs, int deep, boolean canBack){
        this.mp = mp;
        this.root = root;
        this.langs = langs;
        this.deep = deep;
        this.canBack = canBack;
    }

    /**
     * Each getter that reads mp needs a non-null MenuParams from construction.
     */
    public Dealer getDealer(){
        return mp.getDealer();
    }

    public Locale getLocale(){
        return mp.getLocale();
    }

    public void setLocale(Locale locale){
        mp.setLocale(locale);
    }

    public ServiceType getRoot(){
        return root;
    }

    public void setRoot(ServiceType root){
        this.root = root;
    }

    public MenuItemState[] getMenuItemStates(){
        return mp.getStates();
    }

    public String[] getLangs(){
        return langs;
    }

    public int getDeep(){
        return deep;
    }

    public boolean isCanBack(){
        return canBack;
    }

    public Point getPoint(){
        return mp.getPoint();
    }

    public Sum getChange(){
        return mp.getChange();
    }

    public int getChangeTimeout(){
        return mp.getChangeTimeout();
    }

    public Integer getIntentType(){
        return mp.getIntentType();
    }

    public List<Contact> getContacts(){
        return mp.getContacts();
    }

    @Override
	public String toString(){
        // canBack is not part of this text.
        return "LayerData{" + "root=" + root + ", mp=" + mp + ", langs=" + Arrays.toString(langs) + ", deep=" + deep + '}';
    }
}
