/*
 * Checked exception that adds nothing beyond a serialVersionUID and the default constructor.
 */
package ru.torteza.common;

public class NoSmartCardException extends Exception{
	private static final long serialVersionUID = 1L;
}
