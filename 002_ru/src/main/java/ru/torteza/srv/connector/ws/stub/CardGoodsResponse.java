/*
 * JAXB reply type holding the card covers on offer, each unmarshalled from a repeated goods
 * element into the array.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.card.CardCover;

/**
 * Reply listing the cards (goods) a card service sells.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cardGoodsResponse")
public class CardGoodsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "goods")
    private CardCover[] goods;

    public CardGoodsResponse() {
    }

    public CardCover[] getGoods() {
        return goods;
    }

    public void setGoods(CardCover[] goods) {
        this.goods = goods;
    }

    @Override
    public String toString() {
        // Readable output depends on each CardCover's own toString. A null array prints as null
        // rather than throwing.
        return "CardGoodsResponse{" + "goods=" + java.util.Arrays.toString(goods) + '}';
    }
}
