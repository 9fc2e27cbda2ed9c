package de.braranex.wiatrack.command;

import de.braranex.wiatrack.preferences.WiatrackPreference;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetConfigCommand extends WiatrackCommand {
    /**
     * Configuration items to get
     */
    private Vector<KeyValuePair> pairs;

    /**
     * Initializes this instance.
     */
    public GetConfigCommand()
    {
        pairs = new Vector<KeyValuePair>();
    }

    /**
     * Initializes this instance by parsing the specified string.
     * @param command The full command string.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    public static GetConfigCommand parse(String command) throws CommandParseException
    {
        GetConfigCommand cmd = new GetConfigCommand();
        // This parser always sets the internet channel, unlike the SMS default of the base class.
        cmd.setCommunicationChannel(WiatrackCommand.CHANNEL_INTERNET);
        cmd.setCommand(CMD_GET_CONFIG);

        if (command.toUpperCase(Locale.US).startsWith(CMD_GET_CONFIG)) {
            // Get key-value List
            String keyValueString = command.substring(CMD_GET_CONFIG.length());

            // An empty or blank remainder requests every known preference key.
            if (!keyValueString.trim().isEmpty() && !keyValueString.matches("\\w")) {
                // Get keys and split associations.
                Pattern pat = Pattern.compile("\\s*(\\w+)\\s*,?\\s*", Pattern.MULTILINE);
                Matcher m = pat.matcher(keyValueString);
                while (m.find()) {
                    KeyValuePair kvPair = new KeyValuePair();
                    kvPair.setKey(m.group(1));
                    // Values are left null here; only the keys are collected.
                    kvPair.setValue(null);
                    cmd.addKeyValuePair(kvPair);
                }
            }
            else {
                // User wants to get all config parameters
                String keys[] = WiatrackPreference.getAllPreferenceKeys();
                for (int i = 0; i < keys.length; ++i) {
                    KeyValuePair kvPair = new KeyValuePair();
                    kvPair.setKey(keys[i]);
                    kvPair.setValue(null);
                    cmd.addKeyValuePair(kvPair);
                }
            }
        }
        else {
            throw new CommandParseException("Can't parse command: \"" + command + "\"");
        }
        return cmd;
    }

    /**
     * Add a key-value pair.
     * @param pair The value to add.
     */
    public void addKeyValuePair(KeyValuePair pair)
    {
        pairs.add(pair);
    }

    /**
     * Gets the vector of key-value pairs.
     * @return Vector of key-value pairs.
     */
    public Vector<KeyValuePair> getKeyValuePairs()
    {
        // Returns the live vector, so changes made by the caller affect this command.
        return pairs;
    }

    @Override
    public String toString()
    {
        String ret = "";

        ret += "command=" + getCommand();
        ret += ";sender=" + getSender();

        Iterator<KeyValuePair> iterator = pairs.iterator();
        while (iterator.hasNext()) {
            KeyValuePair pair = iterator.next();
            ret += "; key=\"" + pair.getKey() + "\"/value=\"" + pair.getValue() + "\"";
        }

        return ret;
    }
}
