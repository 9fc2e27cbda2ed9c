package de.braranex.wiatrack.wialon.protocol;

import android.app.Activity;
import android.app.AlertDialog;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;

/**
 * Hands outgoing text messages to the running protocol.
 */
public class MessageSender
{
	/**
	 * Stores the message as unsent and tells the running protocol that it waits for sending. The
	 * protocol picks it from the database when it is logged in.
	 * 
	 * @return false, and the dialog is shown, when no running protocol can send text messages.
	 */
	public static boolean releaseMessageForSending(Activity activity, Message message)
	{
		WiatrackApplication app = (WiatrackApplication)activity.getApplication();
		Protocol protocol = app.getProtocol();
		
		if (app.getBackgroundService() == null || protocol == null || !protocol.supportsTextMessages())
		{
			app.writeToLog("Message not released for sending: no running protocol supports text messages.");
			showMessagingNotPossibleDialog(activity);
			return false;
		}
		
		app.getDbHelper().insert(message);
		protocol.setHaveNewTextMessageToSend(true);
		app.writeToLog("Message released for sending: \"" + message.getMessageText() + "\"");
		return true;
	}

	public static void showMessagingNotPossibleDialog(Activity activity)
	{
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.messaging_not_possible)
				.setMessage(R.string.messaging_not_possible_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
