package ru.torteza.reference.bwlist;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Тип списка
 */
@XmlEnum
public enum PersonalNumberType {
    /**
     * черный список
     */
    Black,
    /**
     * белый список
     */
    White
}
