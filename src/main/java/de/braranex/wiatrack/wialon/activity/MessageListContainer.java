package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;

/**
 * A screen that shows the message list and can reload it.
 */
public interface MessageListContainer
{
	void reloadMessages();

	Activity getActivity();
}
