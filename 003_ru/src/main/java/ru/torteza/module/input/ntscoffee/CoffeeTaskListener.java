package ru.torteza.module.input.ntscoffee;

/**
 * Listener for coffee machine tasks
 *
 */
public interface CoffeeTaskListener {
	
	/**
	 * Called once the machine status passes the ready check.
	 */
	public void onDone();

    /**
     * Receives the failing status, exception or message.
     */
    public void onFailed(Object object);
}
