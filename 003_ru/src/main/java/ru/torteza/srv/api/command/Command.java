package ru.torteza.srv.api.command;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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

    public Command() {
    }

    public int getId() {
        return id;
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
        return "Command{id=" + id + '}';
    }
}
