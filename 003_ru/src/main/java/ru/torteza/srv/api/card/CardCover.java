/*
 * Binds a card to XML: id, title and image are attributes, and the nominal is a nested "nominal"
 * element holding a Sum. Instances come either from JAXB through the no-argument constructor and
 * field access or from the four-argument constructor; toString includes all four fields.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * A card sold by a card service: its id, title, picture and nominal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardCover")
public class CardCover implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an absent "id" attribute leaves it at 0.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "title")
    private String title;

    @XmlAttribute(name = "image")
    private String image;

    @XmlElement(name = "nominal")
    private Sum nominal;

    /**
     * JAXB uses this constructor to create instances when reading XML.
     */
    public CardCover() {
    }

    public CardCover(int id, String title, String image, Sum nominal) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.nominal = nominal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    @Override
    public String toString() {
        return "CardCover{" + "id=" + id + ", title=" + title + ", image=" + image + ", nominal=" + nominal + '}';
    }
}
