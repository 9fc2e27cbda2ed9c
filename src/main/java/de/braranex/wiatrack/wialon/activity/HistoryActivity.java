/*
 * Shows every stored message in a read-only list. onCreate reuses the messages layout and hides
 * its text field and send button. Each onResume rebuilds the list from the database through
 * reloadMessages, so changes made on other screens appear on return. The adapter receives this
 * activity as its MessageListContainer.
 */
package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.model.message.MessageAdapter;

import java.util.ArrayList;

/**
 * Lists all stored messages, not only today's. The messages layout is reused without its send
 * row.
 */
public class HistoryActivity extends WiaTrackerActivity implements MessageListContainer
{
	private ListView messagesListView = null;
	
	protected WiatrackApplication app = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messages);
		setTitle(R.string.history);
		
		app = (WiatrackApplication)getApplication();
		
		messagesListView = (ListView) this.findViewById(R.id.ListView_Messages);
		
		this.findViewById(R.id.EditText_NewMessage).setVisibility(View.GONE);
		this.findViewById(R.id.SendButton).setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		reloadMessages();
	}

	@Override
	public void reloadMessages()
	{
		// The cast requires getAll to return an ArrayList, since the list size is read again
		// below.
		ArrayList<Message> listItems = (ArrayList<Message>)app.getDbHelper().getAll(false);
		
		// A new adapter is built on each reload instead of updating the old one, so the whole list
		// is replaced.
		MessageAdapter adapter = new MessageAdapter(getApplicationContext(), this, R.layout.message, listItems);
		messagesListView.setAdapter(adapter);
		
		// Scrolls to the newest item at the end. With 5 messages the selection is index 4; an
		// empty list selects 0 instead of -1.
		messagesListView.setSelection(listItems.size()==0 ? 0 : listItems.size()-1);
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}
}
