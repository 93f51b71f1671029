/*
 * One row of a table of check results, holding a title, a sum and its own list of data items, so
 * one check can return several entries, each with its own amount. The title is written as an XML
 * attribute and the other two as elements.
 */
package ru.torteza.srv.api.verify;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Строка табличного вывода результата проверки
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "verifyTableItem" )
public class VerifyTableItem implements Serializable {

	static final long serialVersionUID = 2440727064982518595L;

	@XmlAttribute( name = "title")
	private String title;
	@XmlElement( name = "sum" )
  private Sum sumPurchase;
  @XmlElement( name = "lines" )
  private VerifyDataItem[] dataItems;

	/**
	 * Used by JAXB, which then fills the private fields directly.
	 */
	public VerifyTableItem() {
	}

	/**
	 * Keeps the given array by reference, without copying.
	 */
	public VerifyTableItem( String title, Sum sum, VerifyDataItem[] items ) {
		this.title = title;
		this.sumPurchase = sum;
		this.dataItems = items;
	}

	public VerifyDataItem[] getDataItems() {
		return dataItems;
	}

	public Sum getSumPurchase() {
		return sumPurchase;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "VerifyTableItem[title=" + title + ",sumPurchase=" + sumPurchase
				+ ",dataItems=" + Arrays.toString( dataItems )+']';
	}
}
