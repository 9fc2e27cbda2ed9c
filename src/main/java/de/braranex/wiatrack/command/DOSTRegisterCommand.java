package de.braranex.wiatrack.command;

import java.util.Locale;

public class DOSTRegisterCommand extends WiatrackCommand {
    /**
     * Password to access tracker in order to service commands.
     */
    private String mPassword;

    /**
     * Period in which the location of the tracker is sent to the DOST-server.
     */
    private int mSendingPeriod;

    /**
     * DOST id
     */
    private String mDOSTId;

    /**
     * Initializes this instance by parsing the specified string.
     * @param command The command string.
     * @param sender Sender of the command; null or empty if not received by SMS.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    public static DOSTRegisterCommand parse(String command, String sender) throws CommandParseException
    {
        DOSTRegisterCommand cmd = new DOSTRegisterCommand();
        cmd.setCommand(CMD_REGISTER);
        // A non-empty sender marks the command as received by SMS, and replies go back to that
        // sender. Otherwise the channel is internet and sender and replyTo stay null.
        if (sender != null && sender.length() != 0) {
            // This is a communication by SMS
            cmd.setCommunicationChannel(WiatrackCommand.CHANNEL_SMS);
            cmd.setSender(sender);
            cmd.setReplyTo(sender);
        }
        else {
            cmd.setCommunicationChannel(WiatrackCommand.CHANNEL_INTERNET);
        }

        if (command.toUpperCase(Locale.US).startsWith(CMD_REGISTER)) {
            // Everything after the keyword, trimmed. For example "register 60 12345678" gives "60
            // 12345678".
            String regCommand = command.substring(CMD_REGISTER.length()).trim();

            // split command at whitespaces
            String[] parts = regCommand.split("\\s+");
            // Two tokens mean no password was given, so the password becomes an empty string. With
            // three tokens the password comes first. Any other count is rejected, including an
            // empty remainder, which splits into one empty token.
            if (parts.length == 2) {
                // Sending period & DOST Id are given
                cmd = fillCommand(cmd, regCommand, "", parts[0], parts[1]);
            }
            else if (parts.length == 3) {
                // Password, sending period & DOST Id are given
                cmd = fillCommand(cmd, regCommand, parts[0], parts[1], parts[2]);
            }
            else {
                throw new CommandParseException("Can't parse command: \"" + regCommand + "\"");
            }
        }
        else {
            throw new CommandParseException("Can't parse command: \"" + command + "\"");
        }

        return cmd;
    }

    /**
     * Validates the fields, stores them on the given instance and returns that same instance.
     */
    private static DOSTRegisterCommand fillCommand(DOSTRegisterCommand cmd, String regCommand, String password, String sendingPeriod, String id) throws CommandParseException
    {
        // Set password
        cmd.setPassword(password);

        // Parse sending period
        int sPeriod = 0;
        try {
            // Accepts only a base-10 int. "60" passes and "60s" throws. Zero is allowed, and
            // negative values are rejected just below.
            sPeriod = Integer.parseInt(sendingPeriod);
        } catch (NumberFormatException e) {
            throw new CommandParseException("Can't parse command: \"" + regCommand + "\". Invalid sending period");
        }
        if (sPeriod < 0) {
            throw new CommandParseException("Can't parse command: \"" + regCommand + "\". Invalid sending period");
        }
        // Set sending period
        cmd.setSendingPeriod(sPeriod);

        // Parse DOST Id
        if (id.length() > 10) {
            // Length is the only check on the id. Any 8 to 10 characters pass.
            throw new CommandParseException("Can't parse command: \"" + regCommand + "\". GPS Id too long.");
        }
        else if (id.length() < 8) {
            throw new CommandParseException("Can't parse command: \"" + regCommand + "\". GPS Id too short.");
        }
        // Set GPS Id
        cmd.setDOSTId(id);

        return cmd;
    }

    /**
     * Gets the value of {@link #mPassword}.
     */
    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Sets the value of {@link #mPassword}.
     */
    public void setPassword(String password)
    {
        mPassword = password;
    }

    /**
     * Gets the value of {@link #mSendingPeriod}.
     */
    public int getSendingPeriod()
    {
        return mSendingPeriod;
    }

    /**
     * Sets the value of {@link #mSendingPeriod}.
     */
    public void setSendingPeriod(int sendingPeriod)
    {
        mSendingPeriod = sendingPeriod;
    }

    /**
     * Gets the value of {@link #mDOSTId}.
     */
    public String getDOSTId()
    {
        return mDOSTId;
    }

    /**
     * Sets the value of {@link #mDOSTId}.
     */
    public void setDOSTId(String DOSTId)
    {
        this.mDOSTId = DOSTId;
    }

    @Override
    public String toString()
    {
        String ret = "";

        ret += "command=" + getCommand();
        ret += ";sender=" + getSender();
        ret += "; password=\"" + getPassword() + "\"";
        ret += "; sending period=\"" + getSendingPeriod() + "\"";
        ret += "; dost id=\"" + getDOSTId() + "\"";

        return ret;
    }
}
