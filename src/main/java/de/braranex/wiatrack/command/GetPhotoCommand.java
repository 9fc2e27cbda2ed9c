package de.braranex.wiatrack.command;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPhotoCommand extends WiatrackCommand {
    /**
     * Initializes this instance.
     */
    public GetPhotoCommand()
    {
    }

    /**
     * Parses the specified command string
     * @param command The full command string.
     * @throws CommandParseException Thrown if command is not parsable.
     */
    public static GetPhotoCommand parse(String command) throws CommandParseException
    {
        GetPhotoCommand cmd = new GetPhotoCommand();
        cmd.setCommand(CMD_GET_PHOTO);

        if (command.toUpperCase(Locale.US).startsWith(CMD_GET_PHOTO)) {
            // Get key-value List
            String keyValueString = command.substring(CMD_GET_PHOTO.length());

            // Empty or whitespace-only input gives a command with no parameters, so
            // getParameters() returns null.
            if (keyValueString.trim().length() == 0) {
                // No parameters given.
                return cmd;
            }

            // Get keys and split associations.
            Pattern pat = Pattern.compile("\\s*((\\w+)\\s*=\\s*'([\\w\\W&&[^']]+)'\\s*,?)|((\\w+)\\s*=\\s*([\\w\\W&&[^']&&[^,]&&[^\\s]]+)\\s*,?)\\s*", Pattern.MULTILINE);
            // Two alternatives: key='quoted value' (groups 2 and 3), where the value may hold
            // spaces and commas, or key=bare value (groups 5 and 6), which stops at a quote, comma
            // or whitespace. "cam='front lens', q=80" gives CAM="front lens" and Q="80".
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
                String key = m.group(keyPos);
                // Keys are upper-cased before storing, and a repeated key keeps its last value.
                cmd.addParameter(key.toUpperCase(Locale.US), m.group(valPos));
            }
            // Input with no key=value match at all is rejected. Text between matches is skipped
            // rather than rejected.
            if (found == false) {
                throw new CommandParseException("Invalid parameters.");
            }
        }
        else {
            throw new CommandParseException("Can't parse command: \"" + command + "\"");
        }
        return cmd;
    }
}
