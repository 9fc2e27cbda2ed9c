package de.braranex.wiatrack.command;

import java.util.HashMap;
import java.util.Map;

/**
 * Base type for parsed commands. It holds the keyword, sender, reply address, channel and an
 * optional parameter map. The keyword constants must stay upper case, because the subclasses
 * upper-case the input with Locale.US before comparing prefixes.
 */
public class WiatrackCommand {

    /**
     * Wiatrack command.
     */
    private String command;

    /**
     * Sender of command. This can be null.
     */
    private String sender;

    /**
     * Reply-to address.
     */
    private String replyTo;

    /**
     * Communication channel, which has been used by user to communicate with the service.
     * It can be one of the CHANNEL_* constants.
     */
    private int communicationChannel = WiatrackCommand.CHANNEL_SMS;

    /**
     * Communication channel: SMS
     */
    public static final int CHANNEL_SMS = 0;

    /**
     * Communication channel: Internet
     */
    public static final int CHANNEL_INTERNET = 1;

    /**
     * KEY/VALUEs
     */
    private Map<String, String> mParameters;

    /**
     * Command: WIATRACK
     */
    public static final String WIATRACKCMD = "WIATRACK";


    /**
     * Register the tracker.
     */
    public static final String CMD_REGISTER = "REGISTER";

    /**
     * Start the service.
     */
    public static final String CMD_START_SERVICE = "START SERVICE";

    /**
     * Stop the service.
     */
    public static final String CMD_STOP_SERVICE = "STOP SERVICE";

    /**
     * Start camera.
     */
    public static final String CMD_CAMERA = "CAMERA";

    /**
     * The front camera.
     */
    public static final String CAMERA_FRONT = "FRONT";

    /**
     * The rear camera.
     */
    public static final String CAMERA_BACK = "BACK";

    /**
     * Return the preferences back to the user
     */
    public static final String CMD_GET_CONFIG = "GET CONFIG";

    /**
     * Set preferences
     */
    public static final String CMD_SET_CONFIG = "SET CONFIG";

    /**
     * Get location info
     */
    public static final String CMD_GET_LOCATION  = "GET LOCATION";

    /**
     * Alarm message to partner
     */
    public static final String CMD_ALARM = "ALARM";

    /**
     * Get a photo.
     */
    public static final String CMD_GET_PHOTO = "GET PHOTO";

    /**
     * Command: TO
     */
    public static final String CMD_TO = "TO";

    /**
     * Initializes this instance.
     */
    public WiatrackCommand()
    {
    }

    /**
     * Gets the value of {@link #command}.
     */
    public String getCommand()
    {
        return command;
    }
    
    /**
     * Sets the value of {@link #command}.
     */
    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * Gets the value of {@link #sender}.
     */
    public String getSender()
    {
        return sender;
    }
    
    /**
     * Sets the value of {@link #sender}.
     */
    public void setSender(String sender)
    {
        this.sender = sender;
    }

    /**
     * Gets the value of {@link #replyTo}.
     */
    public String getReplyTo()
    {
        return replyTo;
    }

    /**
     * Sets the value of {@link #replyTo}.
     */
    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }


    /**
     * Gets the value of {@link #communicationChannel}.
     */
    public int getCommunicationChannel()
    {
        // A new instance reports CHANNEL_SMS until a parser sets another channel.
        return communicationChannel;
    }

    /**
     * Sets the value of {@link #communicationChannel}.
     */
    public void setCommunicationChannel(int channel)
    {
        // Stores any int without checking it against the CHANNEL_* constants.
        this.communicationChannel = channel;
    }

    /**
     * Adds a parameter to the map.
     * 
     * @param key Parameter key.
     * @param value Parameter value.
     */
    public void addParameter(String key, String value)
    {
        // The map is created on the first add, so getParameters() returns null until then.
        if (mParameters == null) {
            mParameters = new HashMap<String, String>();
        }
        // HashMap semantics apply: a repeated key replaces the earlier value, and iteration order
        // need not match insertion order.
        mParameters.put(key,  value);
    }

    /**
     * Removes a parameter from the map.
     * 
     * @param key Parameter key.
     */
    public void removeParameter(String key)
    {
        // Removing before anything was added does nothing.
        if (mParameters != null) {
            mParameters.remove(key);
        }
    }

    /**
     * Gets the parameters
     * @return Map containing the parameters, or null if none have been added.
     */
    public Map<String, String> getParameters()
    {
        return mParameters;
    }

    /**
     * Gets the string representation of this instance.
     * @return String representation of this instance.
     */
    @Override
    public String toString()
    {
        String str = "command=" + command + ";sender=" + sender + ";replyTo=" + replyTo + ";communicationChannel=" + communicationChannel;
        // Prints "parameters=null" when no parameter was ever added.
        str += ";parameters=" + mParameters;
        return str;
    }

    /**
     * Parse a string and create a command. The base implementation always returns null.
     * 
     * @param command The command string.
     * @return The parsed command, here always null.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    static public WiatrackCommand parse(String command) throws CommandParseException
    {
        // Static, so subclass parse methods hide it rather than override it. A call through
        // WiatrackCommand.parse always returns null.
        return null;
    }
}
