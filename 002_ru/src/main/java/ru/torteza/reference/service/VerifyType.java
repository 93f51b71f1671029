package ru.torteza.reference.service;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Стратегии верификации платежа
 *
 */
@XmlEnum
public enum VerifyType {

    None,           // отключена верификация
    /**
     * JAXB binds these constants by their exact names, so renaming one changes the XML values it
     * accepts.
     */
    Optional,
    HalfOnline,
    Verify          // всегда выполняется online проверка
}
