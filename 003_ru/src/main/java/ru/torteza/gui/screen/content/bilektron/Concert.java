/*
 * Plain data holder for one concert: its id, place, address, date, seat flag, descriptions and
 * ticket types, stored as given with no checks; toString prints every field.
 */
package ru.torteza.gui.screen.content.bilektron;

public class Concert {
	private long id;
	private String place;
	private String address;
	/**
	 * Kept as text; no date parsing or validation happens here.
	 */
	private String date;
	/**
	 * Stays false until setHaveSeats is called.
	 */
	private boolean haveSeats;
	private String desc;
	private String descName;
	/**
	 * A single String; nothing here splits it into separate types.
	 */
	private String ticketTypes;

	public String getAddress() {
		return address;
	}

	public String getDate() {
		return date;
	}

	public String getDesc() {
		return desc;
	}

	public String getDescName() {
		return descName;
	}

	public boolean isHaveSeats() {
		return haveSeats;
	}

	public long getId() {
		return id;
	}

	public String getPlace() {
		return place;
	}

	public String getTicketTypes() {
		return ticketTypes;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDescName(String descName) {
		this.descName = descName;
	}

	public void setHaveSeats(boolean haveSeats) {
		this.haveSeats = haveSeats;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setTicketTypes(String ticketTypes) {
		this.ticketTypes = ticketTypes;
	}

	/**
	 * Fields are printed in declaration order, with null strings shown as "null".
	 */
	@Override
	public String toString() {
		return "Concert{" + "id=" + id + ", place=" + place + ", address="
				+ address + ", date=" + date + ", haveSeats=" + haveSeats
				+ ", desc=" + desc + ", descName=" + descName
				+ ", ticketTypes=" + ticketTypes + '}';
	}

}
