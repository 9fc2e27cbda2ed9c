package de.braranex.wiatrack.wialon.protocol;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.wialon.WiatrackApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WialonIPSMessageParser {
	
 	public static Message parseTextMessage(final String message) {
		Message parsedMessage = null;
		// Null or empty input returns null. Any other string always yields a Message.
		if ( (message == null) || (message.length() == 0) ){
			return null;
		}
		 
		boolean fulfillsPattern = false; 
		Matcher m = null;
		// a valid string to match for would look like this: 15.10|16.20|From: Vater||Meine Position
		Pattern p = Pattern.compile("-?\\d+\\.\\d*\\|-?\\d+\\.\\d*\\|.*\\|.*", Pattern.DOTALL | Pattern.MULTILINE);
		m = p.matcher(message);

		fulfillsPattern = m.matches();

		// considering the message as text message, parse a protocol text message
		if (fulfillsPattern ) {
			parsedMessage = parseTextMessageWithLocation(message);
		} 
		// Also reached when the pattern matched but a coordinate failed to parse.
		if (parsedMessage == null) {
			// msg does not fulfill the pattern for receiving a wialon IPS Message
			parsedMessage = new Message(message, message, 
  			  System.currentTimeMillis(), false, false, true, -1);
		} 		
		return parsedMessage;
	}
	
	// returns null if latitude or longitude could not be parsed
	private static Message parseTextMessageWithLocation(final String message) {
		Message parsedMessage = null;
		// String.split drops trailing empty fields, so 3 parts mean the text after the sender was
		// empty. Empty fields between sender and text, as in "15.10|16.20|From: Vater||Meine
		// Position", are skipped: the text is the last field.
		String[] split = message.split("\\|");
		
		String latitudeString = split[0];
		// Double.MIN_VALUE marks "not parsed". It is the smallest positive double, so a coordinate
		// parsing to exactly that value counts as a failure.
		Double latitude = Double.MIN_VALUE;
		Double longitude = Double.MIN_VALUE;
		
        try {
            latitude = Double.parseDouble(latitudeString );
        } catch(NumberFormatException nfe) {
          // Not necessary to do something.. we only have to catch...;
        }
        // only if latitude parsing was ok, we try to parse a value for longitude
        if (latitude != Double.MIN_VALUE ) {
        	String longitudeString = split[1];
            try {
                longitude = Double.parseDouble(longitudeString);
            } catch(NumberFormatException nfe) {
                // Not necessary to do something.. we only have to catch...;
            }
        }

        String linkFromString = null;
        String alertString = null;
        // A message is built only when both coordinates parsed. Otherwise null is returned to the
        // caller.
        if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
			
			if (split.length == 3) {
				linkFromString = split[2];
			} else if (split.length >= 4) {	
				linkFromString = split[2];
				alertString = split[split.length - 1];
			}

	    	if (linkFromString == null) {
	    		linkFromString = "";
	    	}
	    	if (alertString == null) {
	    		alertString =  "";
	    	}
	    	
			// The sender becomes the title, and the body is the sender and the alert text joined
			// by a newline.
			parsedMessage = new Message(linkFromString, linkFromString + "\n" + alertString, 
			  			  			    System.currentTimeMillis(), 
			  			  			    false, false, true, -1);
			parsedMessage.setLatitude(latitude);
			parsedMessage.setLongitude(longitude);
			parsedMessage.setStopMessage(true);
        }
		return parsedMessage;
	}

	/**
	 * Reads a string as properties string and returns the properties
	 * @param propertiesString the properties text
	 * @param app the application used for logging
	 * @return the loaded properties, or null if they could not be read
	 */
	public static Properties readConfigProperties(String propertiesString, WiatrackApplication app ) {
		
		ByteArrayInputStream propertiesStream;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			propertiesStream = new ByteArrayInputStream(propertiesString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			app.writeToLog( "UnsupportedEncodingException:" + e1.getMessage());
			return null;
		}
		
		Properties props = new Properties();
			
		try {
			props.load(propertiesStream);
		} catch (IOException e) {
			app.writeToLog( "Can't load properties:" + propertiesString);
			app.writeToLog( "IOException:" + e.getMessage());
			return null;
		}
		
		return props;
	}

}
