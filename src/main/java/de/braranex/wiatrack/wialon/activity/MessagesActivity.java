/*
 * Shows today's messages from the database, sends typed text through MessageSender and reloads the
 * list when the protocol reports an incoming text message. onCreate registers the screen with the
 * application, which adds it as a protocol listener when a protocol exists. onDestroy removes it
 * again. onResume warns when messaging is not possible, marks the screen as visible and reloads.
 * Protocol events go through a Handler, so reloadMessages runs on the thread that created the
 * activity rather than on the thread that fires the event.
 */
package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.activity.WiaTrackerActivity;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.db.DBHelper;
import de.braranex.wiatrack.wialon.model.message.MessageAdapter;
import de.braranex.wiatrack.wialon.protocol.MessageSender;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends WiaTrackerActivity implements MessageListContainer, ProtocolEventListener
{

	protected DBHelper dbHelper = null;
	private ListView messagesListView = null;
	
	protected WiatrackApplication app = null;
	
	protected EditText messageEditText;
	
	NotificationManager notificationMgr;
	/**
	 * True only between onResume and onPause; reloadMessages uses it so the new-message
	 * notification is cancelled only while the screen is visible.
	 */
	boolean runningOnTop = false;
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper; the
	 * message content is ignored and any message triggers a full reload.
	 */
	Handler incomingMessageHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			reloadMessages();
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messages);
		setTitle(R.string.messages);

		app = (WiatrackApplication)getApplication();
		
		messagesListView = (ListView) this.findViewById(R.id.ListView_Messages);

		dbHelper = app.getDbHelper();
		
		// Registering here lets the application add this screen as a protocol listener if a
		// protocol is already set.
		app.setMessagesActivity(this);
		
		Button b = (Button)this.findViewById(R.id.SendButton);
		messageEditText = (EditText)findViewById(R.id.EditText_NewMessage);
		b.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onSendButtonClick(messageEditText);
			}
		});
		
		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int index, long arg)
			{
			}
		});
		
		notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void reloadMessages()
	{
		int listItemLayout = R.layout.message;
		List<Message> listItems = fetchMessages();
        
        // The cast requires fetchMessages to return an ArrayList, otherwise a ClassCastException
        // is thrown here.
        MessageAdapter adapter = new MessageAdapter(getApplicationContext(), this, listItemLayout, (ArrayList<Message>)listItems);
        messagesListView.setAdapter(adapter);
        
        // Selects the newest entry, for example index 4 of 5 messages, and index 0 for an empty
        // list.
        int item = listItems.size()==0 ? 0 : listItems.size()-1;
        messagesListView.setSelection(item);
		
        // Only the first view with this id found in the activity's hierarchy gets links; it is
        // null when none exists yet, and then linking is skipped.
        TextView tv = (TextView)findViewById(R.id.message_text);
        if(tv!=null)
        	Linkify.addLinks(tv, Linkify.ALL);
        
        // While the screen is visible, the notification posted under this string id is removed,
        // since the user already sees the messages.
        if(runningOnTop)
        	notificationMgr.cancel(R.string.new_message_notification);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.messagesoptions, menu);
		
		MenuItem item = menu.findItem(R.id.history_menu_item);
		item.setIntent(new Intent(this, HistoryActivity.class));
		
		item = menu.findItem(R.id.settings_menu_item);
		item.setIntent(new Intent(this, SettingsActivity.class));
		
		return true;
	}

	private List<Message> fetchMessages()
	{	
		return dbHelper.getAllFromToday(false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Protocol protocol = app.getProtocol();
		// Any missing piece shows the dialog, but the screen still loads and shows the stored
		// messages.
		if (app.getBackgroundService() == null || protocol == null || !protocol.isReadyForMessaging())
		{
			MessageSender.showMessagingNotPossibleDialog(this);
		}
		
		runningOnTop = true;
		reloadMessages();
	}

	@Override
	public void update(ProtocolEvent evt)
	{
		if (evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE)
		{
			// The event carries no payload to the handler; other event types are ignored.
			incomingMessageHandler.sendMessage(new android.os.Message());
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		runningOnTop = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The activity leaves the protocol's listeners and the application, which a recreated
		// activity joins in its onCreate.
		Protocol protocol = app.getProtocol();
		if (protocol != null)
			protocol.removeProtocolEventListener(this);
		// Cleared only if the application still points to this instance, so a newer screen that
		// registered meanwhile is kept.
		if (app.getMessagesActivity() == this)
			app.setMessagesActivity(null);
	}

	protected void onSendButtonClick(final EditText messageEditText)
	{
		String messageText = messageEditText.getText().toString();
		
		// Empty input is ignored, so nothing is sent and the field stays as it is.
		if (messageText == null || messageText.length() == 0)
		{
			return;
		}
		
		// The typed text goes in both text arguments, stamped with the current time in
		// milliseconds.
		Message message = new Message(messageText, messageText, System.currentTimeMillis(), false , false, false, 0);
		// The list is reloaded and the input cleared only when the release succeeds, so on failure
		// the typed text stays for another try.
		if (MessageSender.releaseMessageForSending(this, message))
		{			
			reloadMessages();
			messageEditText.setText("");
		}
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	

}
