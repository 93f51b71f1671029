/*
 * Pairs a Concert with a display name; all fields can be replaced through the setters after
 * construction.
 */
package ru.torteza.gui.screen.content.bilektron;

public class ConcertListItem {
	private Concert concert;
	private String  name;

	public Concert getConcert() {
		return concert;
	}

	public String getName() {
		return name;
	}

	public void setConcert(Concert concert) {
		this.concert = concert;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConcertListItem(Concert concert, String name){
		this.concert = concert;
		this.name    = name;
	}

	/**
	 * Returns only the name, so Swing lists and combo boxes that render items by toString show the
	 * name; a null name gives null.
	 */
	public String toString(){
		return name;
	}
}
