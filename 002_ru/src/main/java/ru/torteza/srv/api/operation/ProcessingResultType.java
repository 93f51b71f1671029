/*
 * Outcome of a ProcessingResult; JAXB writes these constants under their own names, Ok and Error.
 */
package ru.torteza.srv.api.operation;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ProcessingResultType {
    Ok,
    Error;
}
