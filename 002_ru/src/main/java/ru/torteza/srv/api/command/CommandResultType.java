/*
 * Outcome kinds for CommandResult; XML carries the constant names, so renaming one changes the
 * wire format.
 */
package ru.torteza.srv.api.command;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommandResultType {

    Ok, Timeout, BadParams, Error;
}
