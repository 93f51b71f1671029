/*
 * JAXB enum; each option is bound to XML by its constant name.
 */
package ru.torteza.reference.point;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum VariantDoc {

    NotUse, Email, SMS, EmailOrSMS;
}
