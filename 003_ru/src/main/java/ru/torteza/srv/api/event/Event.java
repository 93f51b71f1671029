/*
 * Records a typed event with a timestamp and an optional comment, usable both through Java
 * serialization and as JAXB XML attributes. The typed constructors require a non-null type and
 * stamp the date with the current time at construction, while the no-argument constructor leaves
 * all three fields null for JAXB. Type and date have no setters, so only the comment can change
 * after creation.
 */
package ru.torteza.srv.api.event;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Event")
public class Event implements Serializable {
    static final long serialVersionUID = -6260716917118146090L;
    @XmlAttribute(name = "type")
    private EventType type;
    @XmlAttribute(name = "date")
    private Date date;
    @XmlAttribute(name = "comment")
    private String comment;

    public Event() {
    }

    public Event(final EventType type) {
        this(type, null);
    }

    /**
     * Rejects a null type with IllegalArgumentException before assigning anything; the date is
     * taken here, so two events of one type created in different milliseconds are not equal.
     */
    public Event(final EventType type, final String comment) {
        if (type == null) {
            throw new IllegalArgumentException("Нуждаюсь в типе");
        }
        this.type = type;
        this.comment = comment;
        this.date = new Date();
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public EventType getType() {
        return type;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Compares type by reference and date by value, treating two null dates as equal; comment
     * takes no part.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Event other = (Event) obj;
        if (this.type != other.type) {
            return false;
        }
        if (this.date != other.date && (this.date == null || !this.date.equals(other.date))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 19 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 19 * hash + (this.date != null ? this.date.hashCode() : 0);
        hash = 19 * hash + (this.comment != null ? this.comment.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder("Event[")
                .append("type=").append(type)
                .append(", date=").append(date)
                .append(", comment=").append(comment)
                .append("]").toString();
    }

}
