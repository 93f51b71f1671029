package ru.torteza.reference.service;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The trailing numbers are the ordinals. Reordering the constants changes them.
 */
@XmlEnum
public enum ProcessingType {

    /**
     * Только проведение платежа, минимальные суммы и проверка DB вообще не нужны.
     */
    Offline,//0

    /**
     * Проведение платежа и проверка DB online и проверка мин. сумм.
     */
    Online,//1

    /**
     * Только проверка DB online и проверка мин. сумм - без проведения платежа
     */
    HalfOnline;//2
}
