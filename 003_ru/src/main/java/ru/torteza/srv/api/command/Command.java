package ru.torteza.srv.api.command;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A command the server sends to the terminal with its references; its result goes back as a
 * CommandResult with the same id. Two commands with the same id are the same command.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Command")
public class Command implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "type")
    private CommandType type;

    @XmlElement(name = "params")
    private String params;

    public Command() {
    }

    public int getId() {
        return id;
    }

    /**
     * Null when the server sent a type this terminal does not know.
     */
    public CommandType getType() {
        return type;
    }

    public String getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Command && ((Command) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Command{id=" + id + ", type=" + type + '}';
    }
}
