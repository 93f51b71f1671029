/*
 * Records the outcome of a command by id, with a result type and an optional comment, stamped with
 * the time the object was built. JAXB writes id and type as attributes and comment as an element.
 */
package ru.torteza.srv.api.command;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommandResult")
public class CommandResult implements Serializable {

    static final long serialVersionUID = -7240361196288993802L;
    @XmlAttribute(name="id")
    private int id;

    @XmlAttribute(name="type")
    private CommandResultType resultType;

    @XmlElement(name="comment")
    private String comment;
    /**
     * This field has no annotation, but field access still binds it as a createDate element. A
     * value in the incoming XML overwrites the stamp set in the constructor.
     */
    private Date createDate;
    
    /**
     * Leaves resultType null, because the null check lives only in the argument constructors.
     */
    public CommandResult() {
        this.createDate = new Date();
    }

    public CommandResult(int id, CommandResultType resultType) {
        this(id, resultType, null);
    }

    public CommandResult(int id, CommandResultType resultType, String comment) {
        if( resultType==null )
            throw new IllegalArgumentException("Нуждаюсь в CommandResultType");
        this.id = id;
        this.resultType = resultType;
        this.comment = comment;
        this.createDate = new Date();
    }

    public int getId() {
        return id;
    }

    public CommandResultType getResultType() {
        return resultType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"[id="+id+",result"+resultType+"]";
    }
}
