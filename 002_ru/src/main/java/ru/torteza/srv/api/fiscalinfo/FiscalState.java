/*
 * Enumerates three health levels serialized as XML enum values.
 */
package ru.torteza.srv.api.fiscalinfo;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum FiscalState {
	OK,
	WARNING,
	ERROR
}
