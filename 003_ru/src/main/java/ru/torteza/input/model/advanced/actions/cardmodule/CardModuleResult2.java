/*
 * Holds what a card module task hands back: the maskedPan and hashPan strings, an expiry date and
 * the operation-specific CardData2. Only the constructor sets these fields, because every setter
 * is private, so outside code can only read them.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CardModuleResult2 {
	private String maskedPan;
	private String hashPan;
	private Date expirationDate;
	private CardData2 result;
	
	public CardModuleResult2(String maskedPan, String hashPan, Date expirationDate, CardData2 result) {
		this.maskedPan = maskedPan;
		this.hashPan = hashPan;
		this.expirationDate = expirationDate;
		this.result = result;
	}
	
	public final String getMaskedPan() {
		return maskedPan;
	}
	
	private void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}
	
	public final String getHashPan() {
		return hashPan;
	}
	
	private void setHashPan(String hashPan) {
		this.hashPan = hashPan;
	}
	
	public final CardData2 getResult() {
		return result;
	}
	
	private void setResult(CardData2 result) {
		this.result = result;
	}
	
	private Date getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Builds a new formatter on each call and prints the expiry as a two-digit year followed by a
	 * two-digit month in the JVM default time zone; this is the form stored under card-expiry.
	 */
	public final String formatExpiration() {
		SimpleDateFormat simpleDateFormat;
		return (simpleDateFormat = new SimpleDateFormat("yyMM")).format(expirationDate);
	}
	
	private void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	/**
	 * The expiry date is left out of this text.
	 */
	@Override
	public final String toString() {
		return "CardModuleRequestData{" +
				"maskedPan=" + maskedPan +
				", hashPan=" + hashPan +
				", result=" + result +
				'}';
	}
}
