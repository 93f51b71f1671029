/*
 * Two commission kinds; JAXB binds each one by its constant name.
 */
package ru.torteza.service.comission;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommissionType {
    Direct,
    Inverce,
}
