/*
 * Lists three argument directions, In, InOut and Out, for JAXB.
 */
package ru.torteza.srv.api.verify;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Тип аргумента
 */
@XmlEnum
public enum ArgumentType {
    In,
    InOut,
    Out
}
