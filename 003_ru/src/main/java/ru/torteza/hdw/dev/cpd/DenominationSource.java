/*
 * Exposes a denomination count and accepts DenominationListener subscribers.
 */
package ru.torteza.hdw.dev.cpd;

public interface DenominationSource
{
	
	public int getDenominationCount();
	
	public void addListener(DenominationListener listener);

}
