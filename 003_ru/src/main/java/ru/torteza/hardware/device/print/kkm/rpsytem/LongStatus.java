/*
 * Holds the extended register status that callers fill in through the setters, covering the fields
 * named in the comments below. It is a plain mutable value with no checks on what is stored.
 * equals and hashCode use all eight fields, so equal objects hash alike, while toString shows only
 * five of them.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Date;
import java.util.Objects;

/**
 * Расширенная информация о состоянии ФР
 */
public final class LongStatus {
	// ASCII строка с номером версии ПО
	private String softwareVersion;
	// Номер сборки ПО
	private int buildNumber;
	// Дата ПО ФР в текстовом виде
	private String softwareDate;
	// Номер текущего документа
	private int checkNumber;
	// Порядковый номер ФР
	private int number;
	// ИНН ФР
	private long inn;
	// Краткое состояние ФР
	private PrinterStatus shortStatus;
	// Время ФР
	private Date date;

	private int getCheckNumber() {
		return checkNumber;
	}

	public final void setCheckNumber(int checkNumber) {
		this.checkNumber = checkNumber;
	}

	public final int getNumber() {
		return number;
	}

	public final void setNumber(int number) {
		this.number = number;
	}

	public final PrinterStatus getShortStatus() {
		return shortStatus;
	}

	public final void setShortStatus(PrinterStatus shortStatus) {
		this.shortStatus = shortStatus;
	}

	public final int getBuildNumber() {
		return buildNumber;
	}

	public final void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public final String getSoftwareVersion() {
		return softwareVersion;
	}

	public final void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	private long getInn() {
		return inn;
	}

	private void setInn(long inn) {
		this.inn = inn;
	}

	private String getSoftwareDate() {
		return softwareDate;
	}

	public final void setSoftwareDate(String softwareDate) {
		this.softwareDate = softwareDate;
	}

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	@Override
	public final boolean equals(Object obj) {
		// Anything that is not a LongStatus, including null, is unequal; object fields are
		// compared with Objects.equals, so two nulls match.
		if (obj instanceof LongStatus) {
			LongStatus other = (LongStatus) obj;
			return Objects.equals(this.date, other.date) && Objects.equals(this.shortStatus, other.shortStatus)
					&& Objects.equals(this.softwareDate, other.softwareDate)
					&& Objects.equals(this.softwareVersion, other.softwareVersion)
					&& this.checkNumber == other.checkNumber && this.inn == other.inn
					&& this.buildNumber == other.buildNumber && this.number == other.number;
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Starts at 3 and folds in each field with multiplier 79, counting nulls as 0, over the
		// same fields equals compares.
		int hash = 3;
		hash = 79 * hash + (this.softwareVersion != null ? this.softwareVersion.hashCode() : 0);
		hash = 79 * hash + this.buildNumber;
		hash = 79 * hash + (this.softwareDate != null ? this.softwareDate.hashCode() : 0);
		hash = 79 * hash + this.checkNumber;
		hash = 79 * hash + this.number;
		// Folds the 64-bit value into an int by XOR of its high and low halves, the same way
		// Long.hashCode does.
		hash = 79 * hash + (int) (this.inn ^ (this.inn >>> 32));
		hash = 79 * hash + (this.shortStatus != null ? this.shortStatus.hashCode() : 0);
		hash = 79 * hash + (this.date != null ? this.date.hashCode() : 0);
		return hash;
	}

	@Override
	public final String toString() {
		// Leaves out softwareDate, inn and date, so objects that differ only in these print the
		// same.
		return "LongStatus[software-fr=" + softwareVersion + ",build-fr=" + buildNumber + ",check-number=" + checkNumber
				+ ",number=" + number + ",short-status" + shortStatus + "]";
	}

}
