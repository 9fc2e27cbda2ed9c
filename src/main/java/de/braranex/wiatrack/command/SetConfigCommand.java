package de.braranex.wiatrack.command;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetConfigCommand extends WiatrackCommand {
    /**
     * Configuration items to write
     */
    private Vector<KeyValuePair> pairs;

    /**
     * Initializes this instance.
     */
    public SetConfigCommand()
    {
        pairs = new Vector<KeyValuePair>();
    }

    /**
     * Initializes this instance by parsing the specified string.
     * @param command The full command string.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    public static SetConfigCommand parse(String command) throws CommandParseException
    {
        SetConfigCommand cmd = new SetConfigCommand();
        // No channel is set here, so the command keeps the base default, CHANNEL_SMS.
        cmd.setCommand(CMD_SET_CONFIG);

        if (command.toUpperCase(Locale.US).startsWith(CMD_SET_CONFIG)) {
            // Get key-value List
            String keyValueString = command.substring(CMD_SET_CONFIG.length());

            // Get keys and split associations.
            Pattern pat = Pattern.compile("\\s*((\\w+)\\s*=\\s*'([\\w\\W&&[^']]+)'\\s*,?)|((\\w+)\\s*=\\s*([\\w\\W&&[^']&&[^,]&&[^\\s]]+)\\s*,?)\\s*", Pattern.MULTILINE);
            // Same two-form pattern as GET PHOTO. "name='My phone', interval=30" gives name="My
            // phone" and interval="30". Key case is kept as sent.
            Matcher m = pat.matcher(keyValueString);
            boolean found = false;
            while (m.find()) {
                found = true;
                KeyValuePair kvPair = new KeyValuePair();
                int keyPos = 2;
                int valPos = 3;
                if (m.group(1) == null) {
                    keyPos = 5;
                    valPos = 6;
                }
                kvPair.setKey(m.group(keyPos));
                kvPair.setValue(m.group(valPos));
                // Pairs stay in input order, and a repeated key is stored twice rather than
                // replaced.
                cmd.addKeyValuePair(kvPair);
            }
            // An empty remainder also ends here and throws, unlike GET PHOTO, which accepts no
            // parameters.
            if (found == false) {
                throw new CommandParseException("No or invalid key-value pairs.");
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
