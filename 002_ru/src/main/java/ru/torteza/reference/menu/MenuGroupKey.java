/*
 * Pairs a menu item id with a hotkey position as a serializable key; both fields are primitives,
 * so a key made by the no-argument constructor reads 0 and 0 until the setters run.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;

public class MenuGroupKey implements Serializable {

    /**
     * Deserialization compares this value with the one in the stream, so changing it stops
     * previously serialized keys from being read.
     */
    static final long serialVersionUID = 2440727064982518595L;
    /**id пункта меню*/
    private int idMenuItem;

    /**позиция горячей клавиши*/
    private short hotkeyPosition;

    /**конструктор*/
    public MenuGroupKey() {
    }

    /**
     * Конструктор для установки атрибутов
     */
    public MenuGroupKey(int idMenuItem, short hotkeyPosition) {
        this.idMenuItem = idMenuItem;
        this.hotkeyPosition = hotkeyPosition;
    }

    public int getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

}
