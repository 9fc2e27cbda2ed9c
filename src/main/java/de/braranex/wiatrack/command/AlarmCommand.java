package de.braranex.wiatrack.command;

import java.util.Locale;

public class AlarmCommand extends WiatrackCommand {
    /**
     * Alarm text. This is just a plain string, no key=value pairs.
     */
    private String mText;

    /**
     * Initializes this instance by parsing the specified string.
     * @param command The command string.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    public static AlarmCommand parse(String command) throws CommandParseException
    {
        AlarmCommand cmd = new AlarmCommand();
        cmd.setCommand(CMD_ALARM);

        // Only the prefix check ignores case. The text keeps the sender's spelling and any leading
        // space, so "alarm Help" gives the text " Help".
        if (command.toUpperCase(Locale.US).startsWith(CMD_ALARM)) {
            cmd.setText(command.substring(CMD_ALARM.length()));
        }
        else {
            throw new CommandParseException("Can't parse command: \"" + command + "\"");
        }

        return cmd;
    }

    /**
     * Gets the value of {@link #mText}.
     */
    public String getText() { return mText; }

    /**
     * Sets the value of {@link #mText}.
     */
    public void setText(String text) { mText = text; }

    @Override
    public String toString()
    {
        String ret = "";

        ret += "command=" + getCommand();
        ret += ";sender=" + getSender();
        ret += "; text=\"" + getText() + "\"";

        return ret;
    }
}
