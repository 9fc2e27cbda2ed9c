package de.braranex.wiatrack.command;

/**
 * Thrown when a command string is not parsable.
 */
public class CommandParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandParseException(String message)
    {
        super(message);
    }
}
