/*
 * Checks the static parse methods of the remote commands. Each command parses one well-formed
 * string into its fields and throws CommandParseException for one malformed string. A GET CONFIG
 * with nothing after it expands to every preference key.
 */
package de.braranex.wiatrack.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.braranex.wiatrack.preferences.WiatrackPreference;

/**
 * Remote command parsing: each command parses a good string and refuses a bad one.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandParseTest {

	@Test
	public void commandsParseGoodStringsAndRefuseBadOnes() throws Exception {
		// The text keeps the blank after the keyword: "alarm Help me" yields " Help me". The
		// lowercase keyword is accepted, while "HELP" is refused.
		assertEquals(" Help me", AlarmCommand.parse("alarm Help me").getText());
		assertThrows(CommandParseException.class, () -> AlarmCommand.parse("HELP"));

		// The second argument becomes the reply address. The four values are joined with slashes,
		// so one assertion checks them together with the SMS channel.
		DOSTRegisterCommand register = DOSTRegisterCommand.parse("register secret 60 12345678", "+491701234567");
		assertEquals("secret/60/12345678/+491701234567/" + WiatrackCommand.CHANNEL_SMS, register.getPassword() + "/"
				+ register.getSendingPeriod() + "/" + register.getDOSTId() + "/" + register.getReplyTo() + "/"
				+ register.getCommunicationChannel());
		// Two values after the keyword and no sender must be refused.
		assertThrows(CommandParseException.class, () -> DOSTRegisterCommand.parse("REGISTER 60 1234567", null));

		GetConfigCommand getConfig = GetConfigCommand.parse("GET CONFIG Server, Port");
		assertEquals(2, getConfig.getKeyValuePairs().size());
		// Keys are split at the comma and trimmed, so " Port" is stored as "Port".
		assertEquals("Port", getConfig.getKeyValuePairs().get(1).getKey());
		assertThrows(CommandParseException.class, () -> GetConfigCommand.parse("GET LOCATION"));

		GetPhotoCommand photo = GetPhotoCommand.parse("GET PHOTO cam='front lens', q=80");
		// Parameter names are looked up in uppercase, and a quoted value loses its quotes but
		// keeps its inner blank.
		assertEquals("front lens", photo.getParameters().get("CAM"));
		assertEquals("80", photo.getParameters().get("Q"));
		// A parameter without "=" is refused.
		assertThrows(CommandParseException.class, () -> GetPhotoCommand.parse("GET PHOTO now"));

		// The dots of the address stay inside the value, and the quotes around 'My phone' are
		// stripped.
		SetConfigCommand setConfig = SetConfigCommand.parse("SET CONFIG Server=127.0.0.1, Id='My phone'");
		assertEquals("Server=127.0.0.1", setConfig.getKeyValuePairs().get(0).getKey() + "="
				+ setConfig.getKeyValuePairs().get(0).getValue());
		assertEquals("My phone", setConfig.getKeyValuePairs().get(1).getValue());
		assertThrows(CommandParseException.class, () -> SetConfigCommand.parse("SET CONFIG"));
	}

	@Test
	public void getConfigFollowedOnlyByBlanksAsksForEveryKey() throws Exception {
		// A trailing blank with no keys gives one pair for each preference key.
		assertEquals(WiatrackPreference.getAllPreferenceKeys().length,
				GetConfigCommand.parse("GET CONFIG ").getKeyValuePairs().size());
	}
}
