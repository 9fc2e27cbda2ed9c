/*
 * Adapts the shared BackgroundService for Wialon. It picks the protocol implementation from the
 * protocol setting and supplies pending intents that open the tracking and messages activities. It
 * also raises a notification when the protocol reports an incoming text message. protocolSetting,
 * settings and notificationMgr are inherited from the base class.
 */
package de.braranex.wiatrack.wialon.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.protocol.WialonIPSProtocol;
import de.braranex.wiatrack.wialon.protocol.WialonRetranslatorProtocol;

public class WialonBackgroundService extends BackgroundService {

	/**
	 * Extra key under which makeMessagesActivityPendingIntent stores the fragment id to show,
	 * FRAGMENT_MESSAGELIST there.
	 */
	public static final String OPEN_FRAGMENT = "de.braranex.wiatrack.pro.OpenFragment";
	public static final String SHOW_ALARM = "SHOW_ALARM";
	
	/**
	 * Fragment ID of the tracking fragment
	 */
	public static int FRAGMENT_TRACKING = 0;
	public static int FRAGMENT_MESSAGELIST = 1;
	
	@Override
	protected PendingIntent makeTrackingActivityPendingIntent() {
		WiatrackApplication application = (WiatrackApplication)getApplication();
		return PendingIntent.getActivity(this, 0, new Intent(this, application.getTrackingActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	protected PendingIntent makeMessagesActivityPendingIntent() {
		WiatrackApplication application = (WiatrackApplication)getApplication();
		Intent messagesActivityIntent = new Intent(this, application.getMessagesActivityClass());
		messagesActivityIntent.putExtra(OPEN_FRAGMENT, FRAGMENT_MESSAGELIST);
		// CLEAR_TOP with SINGLE_TOP reuses an existing messages activity instead of stacking
		// another. FLAG_UPDATE_CURRENT then replaces the extras of a matching pending intent.
		messagesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, messagesActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	public Protocol getDefaultProtocol() {
		WiatrackApplication application = (WiatrackApplication)getApplication();
		
		// "1" selects the retranslator protocol, and any other value, null included, gives IPS.
		if("1".equals(protocolSetting)) {
			return new WialonRetranslatorProtocol(application);
		} else {
			return new WialonIPSProtocol(application);
		}
	}

	@Override
	public void update(ProtocolEvent evt) {
		// Every other event type is ignored here.
		if(evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE) {
			showMessageNotification(R.string.new_message_notification);
		}
	}
	
	private void showMessageNotification(int messageResId) {
        CharSequence text = getText(messageResId);
        
        PendingIntent contentIntent = makeMessagesActivityPendingIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        	.setSmallIcon(R.drawable.notify_message)
        	.setContentTitle(text)	
        	.setContentText(getText(R.string.new_message_notification))
        	.setContentIntent(contentIntent)
        	.setWhen(System.currentTimeMillis());
        
        Notification notification = builder.build();
        // Sound plays unless the preference is explicitly set to false.
        if(settings.getBoolean("PlaySoundOnMessageReceive", true)) {
        	notification.defaults |= Notification.DEFAULT_SOUND;
        }
        
        // The string resource id doubles as the notification id, so each new message replaces the
        // previous message notification rather than adding another.
        notificationMgr.notify(messageResId, notification);
	}
}
