package ru.torteza.reference.menu;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Состояние кнопки
 */
@XmlEnum
public enum ButtonStatus {
    

    /**кнопка видима*/
    Visible, 
    /**кнопка видима, но заблокирована*/
    Blocked, 
    /**кнопка спрятана*/
    Hidden, 
    /**услуга по умолчанию*/
    DefaultService
}
