/*
 * Immutable, serializable description of one bill or coin: an id, a type of TYPE_NOTE or
 * TYPE_COIN, a positive nominal and a three-character currency code, all checked in the
 * constructor. Equality and hashing use all four fields, so two objects with the same nominal and
 * currency but different ids are separate map keys.
 */
package ru.torteza.hardware.currency;

import java.io.Serializable;

/**
 * Класс, описывающий банкноту или монету
 *
 */

public class Denomination implements Serializable {
	
	/**
	 * Номинал банкноты
	 */
	public static final int TYPE_NOTE = 0;
	/**
	 * Номинал монеты
	 */
	public static final int TYPE_COIN = 1;
	
	private static final long serialVersionUID = -2809549228195542436L;
	
	private final int id;
	private final int type;
	private final int nominal;
	private final String currency;
	
	/**
	 * Создает объект-описатель номинала
	 * 
	 * @param id Код номинала
	 * @param type Тип номинала
	 * @param nominal Номинал
	 * @param currency Код валюты
	 */
	public Denomination(int id, int type, int nominal, String currency) {
		// Any type other than the two constants is rejected, which lets toString label every
		// non-note as a coin.
		if(type != TYPE_COIN && type != TYPE_NOTE)
			throw new IllegalArgumentException("Type is wrong");
		if (nominal <= 0) {
			throw new IllegalArgumentException("Nominal must be positive");
		}
		if (currency == null) {
			throw new NullPointerException("Currency is null");
		}
		// Only the length is checked here; the uppercase-letter pattern of
		// CurrencyHelper.checkCurrency is not applied.
		if (currency.length() != 3)
			throw new IllegalArgumentException("Wrong currency code: "
					+ currency);
		this.id = id;
		this.type = type;
		this.nominal = nominal;
		this.currency = currency;
	}
	
	/**
	 * @return Код номинала
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * @return Номинал
	 */
	public int getNominal() {
		return nominal;
	}
	
	/**
	 * @return Код валюты
	 */
	public String getCurrency() {
		return currency;
	}
	
	public boolean isCurrencyMatch(String currency) {
		// A null argument gives false rather than an exception, because String.equals accepts
		// null.
		return this.currency.equals(currency);
	}
	
	/**
	 * @return Тип номинала
	 */
	public int getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return "Denomination{" + 
				"id=" + id + 
				", type=" + (type == TYPE_NOTE ? "NOTE" : "COIN") + 
				", nominal=" + nominal + 
				", currency=" + currency + 
				'}';
	}
	
	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, using multiplier 43, so equal
		// objects always get equal hashes.
		int hash = 3;
		hash = 43 * hash + this.id;
		hash = 43 * hash + this.type;
		hash = 43 * hash + this.nominal;
		hash = 43 * hash + (this.currency != null ? this.currency.hashCode() : 0);
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass())
			return false;
		final Denomination other = (Denomination) obj;
		if( this.id != other.id)
			return false;
		if( this.type != other.type)
			return false;
		if( this.nominal != other. nominal)
			return false;
		if( this.currency == null ? other.currency != null : !this. currency.equals(other.currency))
			return false;
		return true;
	}
	
}
