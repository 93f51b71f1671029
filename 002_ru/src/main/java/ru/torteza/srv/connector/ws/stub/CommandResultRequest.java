/*
 * JAXB wrapper returning the results of server commands as repeated commands elements of
 * commandResultRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.command.CommandResult;

/**
 * Request wrapper of the results of server commands.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "commandResultRequest")
public class CommandResultRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each CommandResult is marshalled through its own JAXB mapping. An empty or null array writes
     * no commands element.
     */
    @XmlElement(name = "commands")
    private CommandResult[] commands;

    public CommandResultRequest() {
    }

    public CommandResult[] getCommands() {
        return commands;
    }

    public void setCommands(CommandResult[] commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        // Arrays.toString gives the text null for a null array instead of throwing.
        return "CommandResultRequest{" + "commands=" + java.util.Arrays.toString(commands) + '}';
    }
}
