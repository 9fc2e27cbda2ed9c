package de.braranex.wiatrack.util;

/**
 * Thrown when a serialized location parameter cannot be parsed.
 */
public class ParameterParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterParseException(String message) {
		super(message);
	}
}
