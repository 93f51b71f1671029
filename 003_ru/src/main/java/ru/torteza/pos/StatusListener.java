package ru.torteza.pos;

/**
 * Listener for status changes of the POS device.
 */
public interface StatusListener {

	/**
	 * Interface constants are implicitly public static final; onEvent takes no argument.
	 */
	public static final int OPTION_1 = 1;
	
	public static final int OPTION_2 = 2;
	
	public static final int OPTION_3 = 3;

	/**
	 * Called on a status change.
	 */
	void onEvent(); 
}
