/*
 * JAXB enum whose XML values are the constant names exactly as written.
 */
package ru.torteza.reference.point;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Возможные способы связи
 */
@XmlEnum
public enum TransportType {
    Https, Http, HttpWithoutOperations;
}
