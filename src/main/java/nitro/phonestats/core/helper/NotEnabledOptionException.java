/*
 * A checked exception that carries only a message, so callers have to handle or declare the case
 * of a switched-off option.
 */
package nitro.phonestats.core.helper;

/**
 * Thrown when a value is asked for whose option is switched off or not yet
 * available.
 */
public class NotEnabledOptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnabledOptionException(String message) {
		super(message);
	}
}
