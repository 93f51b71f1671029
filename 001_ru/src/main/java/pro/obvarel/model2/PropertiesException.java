/*
 * Unchecked exception for PropertiesDto failures; the two-argument constructor keeps the
 * underlying cause.
 */
package pro.obvarel.model2;

public class PropertiesException extends RuntimeException {

	public PropertiesException(final String message) {
		super(message);
	}

	public PropertiesException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
