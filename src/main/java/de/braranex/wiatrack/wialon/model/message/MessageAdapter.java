/*
 * Turns each Message into a list row: an arrow shows its direction, pure-text messages show their
 * text, other messages show a thumbnail that opens the full image, and every row gets a date and a
 * delete button. Stop messages also get a navigation button, but only while the
 * "ConnectedNavigation" preference allows it; the adapter listens for changes to that preference
 * to keep its cached flag current. Deleting asks for confirmation. It then removes the database
 * row and both image files, logs the deletion and has the container activity reload the list,
 * which rebuilds the rows.
 */
package de.braranex.wiatrack.wialon.model.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.activity.ImageActivity;
import de.braranex.wiatrack.wialon.activity.MessageListContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageAdapter extends ArrayAdapter<Message> implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The same list handed to the superclass; getView reads rows from it directly by position, and
	 * this class never changes it.
	 */
	private ArrayList<Message> items;
	private LayoutInflater vi = null;
	/**
	 * Cached result of fetchUseNavigationFlag; read by showNavigationButton on every bind and
	 * refreshed only through onSharedPreferenceChanged.
	 */
	boolean useNavigation = false;
	MessageListContainer containerActivity;
	private WiatrackApplication app;
	private SharedPreferences settings;
	
	public MessageAdapter(Context context, MessageListContainer messagesActivity, int textViewResourceId, ArrayList<Message> items) {
		super(context, textViewResourceId, items);
		containerActivity = messagesActivity;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	    // Registering before the first read means any later change to the key reaches
	    // onSharedPreferenceChanged and updates useNavigation.
	    settings.registerOnSharedPreferenceChangeListener(this);
		useNavigation = fetchUseNavigationFlag(settings);
		app = (WiatrackApplication)context.getApplicationContext();
		vi = LayoutInflater.from(context);
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Rows are recycled. Each show method sets visibility in both of its branches, so a reused
		// view does not keep the previous message's layout.
		if (v == null) {
			v = vi.inflate(R.layout.message, null);
		}

		Message m = items.get(position);
		// A null entry returns the row untouched.
		if (m != null) {
			showNavigationButton(v, m);
			showIncomingOutgoingImage(v, m);
			showImage(v, m);
			showText(v, m);
			showCloseButton(v, m);
		}
		return v;
	}
	
	private void showCloseButton(View view, Message message) {
		ImageButton b = (ImageButton)view.findViewById(R.id.close_button);
		// Id and URIs are captured when the row is bound, so the listener deletes the message the
		// row showed at that time. A recycled row gets a new listener on its next bind.
		final long id = message.getId();
		final Uri imageUri = message.getImage();
		final Uri thumbnailUri = message.getThumbnail();
		if (b != null)
		{
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog uses the container's activity, not the adapter's context.
					AlertDialog.Builder builder = new AlertDialog.Builder(containerActivity.getActivity());
	            	// Not cancelable, so the dialog closes only through its yes or no button.
	            	builder.setMessage(R.string.delete_message)
	            	       .setCancelable(false)
	            	       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            	           public void onClick(DialogInterface dialog, int which) {
	            	        	   deleteMessage(id, imageUri, thumbnailUri);
	            	        	   // Reloading is needed because deleteMessage removes the row
	            	        	   // from the database only, not from items.
	            	        	   containerActivity.reloadMessages();
	            	        	}
	            	       })
	            	       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            	           public void onClick(DialogInterface dialog, int which) {
	            	                dialog.cancel();
	            	           }
	            	       });
	            	AlertDialog alert = builder.create();
	            	alert.show();
				}
			});
		}
	}

	private void showText(View view, Message message) {
		TextView text = (TextView)view.findViewById(R.id.message_text);
		if (text != null)
		{
			// Only pure-text messages show text; other messages hide it and rely on showImage. The
			// date below is set for both kinds.
			if (message.isPureText()) {
				text.setVisibility(View.VISIBLE);
				text.setText(formatMessageText(message.getMessageText()));
			}
			else
				text.setVisibility(View.GONE);
		}
		
		TextView messageDate = (TextView)view.findViewById(R.id.message_date);
		if (messageDate != null)
			messageDate.setText(formatMessageDate(message.getDate()));
	}

	private void showIncomingOutgoingImage(View view, Message m) {
		ImageView incomingImage = (ImageView)view.findViewById(R.id.ImageViewIncoming);
		if (incomingImage != null)
		{
			// Incoming messages get the red down arrow; outgoing ones get the up arrow.
			if (m.isIncoming())
				incomingImage.setImageResource(R.drawable.arrow_down_red);
			else
				incomingImage.setImageResource(R.drawable.arrow_up);
		}
	}
	
	private void showImage(View view, Message msg) {
		ImageView image = (ImageView)view.findViewById(R.id.message_image);
		
		if (image == null)
			return;
			
		if (msg.isPureText() == true)
			image.setVisibility(View.GONE);
		else {
			// The thumbnail is decoded at full size (inSampleSize 1). If it cannot be opened, the
			// camera icon is shown and the row's click listener is removed.
			try {
				image.setVisibility(View.VISIBLE);
				// Opened through the content resolver, so the thumbnail URI is resolved by its
				// scheme. A missing file throws FileNotFoundException, an IOException, which lands
				// in the catch below.
				InputStream thumbnailInputStream = image.getContext().getContentResolver().openInputStream(msg.getThumbnail());
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Bitmap bitmap = BitmapFactory.decodeStream(thumbnailInputStream, null, options);
				thumbnailInputStream.close();
				
				image.setImageBitmap(bitmap);
				// Captured per bind so the click opens the image of the message currently shown in
				// this row.
				final Uri imageUri = msg.getImage();
				image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent imageIntent = new Intent(v.getContext().getApplicationContext(), ImageActivity.class);
						imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// ImageActivity receives the full image URI as a string extra named
						// "imageUri".
						imageIntent.putExtra("imageUri", imageUri.toString());
						v.getContext().startActivity(imageIntent);
					}
				});
			} catch (IOException e) {
				image.setImageResource(android.R.drawable.ic_menu_camera);
				image.setOnClickListener(null);
			}
		}
	}

	private void showNavigationButton(View view, final Message msg) {
		ImageButton goButton = (ImageButton)view.findViewById(R.id.go_button);
		if (goButton != null) {
			// The button is shown only when both hold; otherwise it is made invisible, not gone,
			// so the row layout keeps its space.
			if (msg.isStopMessage() && useNavigation == true) {
				// display go button
				goButton.setVisibility(View.VISIBLE);
				
				final WiatrackApplication app = (WiatrackApplication)view.getContext().getApplicationContext();
				goButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						final BackgroundService service = app.getBackgroundService();
						// Without a service or a recent fix, the user is asked whether to route
						// anyway; answering yes sends the broadcast with only a destination.
						if (service == null || service.recentLocation == null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(containerActivity.getActivity());
		            		builder.setMessage(R.string.getting_dirs_no_from_coords).
		            	       setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            	           public void onClick(DialogInterface dialog, int id) {
		        	        		   sendGetDirectionsBroadcast(msg, service);
		        	        	   }
		            	       })
		            	       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            	           public void onClick(DialogInterface dialog, int id) {
		            	                dialog.cancel();
		            	           }
		            	       });
		            		AlertDialog alert = builder.create();
		            		alert.show();
						}
						else
							sendGetDirectionsBroadcast(msg, service);
					}
					
					// setPackage limits delivery to receivers in this app's package. from_lat and
					// from_lon are added only when a recent location exists; to_lat and to_lon
					// always come from the message.
					private void sendGetDirectionsBroadcast(final Message msg, final BackgroundService service) {
						Toast.makeText(getContext(), R.string.getting_dirs, Toast.LENGTH_SHORT).show();
						
						Intent intent = new Intent();
						intent.setAction("de.braranex.wiatrack.pro.intent.action.START_ROUTE");
						intent.setPackage(app.getPackageName());
						if (service != null && service.recentLocation != null)
						{
							intent.putExtra("from_lat", service.recentLocation.getLatitude());
							intent.putExtra("from_lon", service.recentLocation.getLongitude());
						}
					    intent.putExtra("to_lat", msg.getLatitude());
					    intent.putExtra("to_lon", msg.getLongitude());
					    getContext().sendBroadcast(intent);
					}
				});
			}
			else
				goButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null becomes an empty string, and texts longer than 2000 characters are cut. For example,
	 * 2500 characters become the first 2000 plus "...", 2003 characters in all.
	 */
	private String formatMessageText(String messageText) {
		if (messageText == null)
			return "";
		if (messageText.length() > 2000)
			messageText = messageText.substring(0, 2000) + "...";
		return messageText;
	}

	/**
	 * Picks the pattern by age, using the local time zone: later today shows only time (e.g.
	 * "14:05"), earlier this year shows day and abbreviated month, and older messages show the
	 * full date and time.
	 */
	private String formatMessageDate(long millis) {
		final Date date = new Date();
		
		final long startOfToday = startOfDay(date).getTime();
		final long startOfThisYear = startOfYear(date).getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// Strict comparisons, so a message stamped exactly at midnight today falls into the
		// day-and-month pattern.
		if (millis > startOfToday)
			dateFormat.applyPattern("HH:mm");
		else if (millis > startOfThisYear)
			dateFormat.applyPattern("dd.MMM.");
		return dateFormat.format(millis);
	}
	
	/**
	 * Midnight at the start of the given day in the default calendar and time zone.
	 */
	public static Date startOfDay(Date date) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    return calendar.getTime();
	}

	/**
	 * Midnight on the first of January in the given date's year.
	 */
	public static Date startOfYear(Date date) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    calendar.set(Calendar.MONTH, 0);
	    calendar.set(Calendar.DAY_OF_MONTH, 1);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    return calendar.getTime();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
		// Other keys are ignored; the flag changes only when this key does.
		if ("ConnectedNavigation".equals(changedKey))
			useNavigation = fetchUseNavigationFlag(sharedPreferences);
	}

	private boolean fetchUseNavigationFlag(SharedPreferences sharedPreferences) {
		// Only "-1" and "0" turn navigation off; any other value, including a missing one (default
		// "100"), turns it on.
		String connectedNavigation = sharedPreferences.getString("ConnectedNavigation", "100");
		return "-1".equals(connectedNavigation) == false && "0".equals(connectedNavigation) == false;
	}
	
	private void deleteMessage(long id, Uri imageUri, Uri thumbnailUri)
	{
		// The database row goes first, then the image and thumbnail files, then the log entry and
		// the toast.
		app.getDbHelper().delete(id);
		// Only URIs with a path are deleted as files.
		if (imageUri != null && imageUri.getPath() != null)
			deleteFile(imageUri.getPath());
		if (thumbnailUri != null && thumbnailUri.getPath() != null)
			deleteFile(thumbnailUri.getPath());
		app.writeToLog("Message with id=" + id + " has been deleted.");
		Toast.makeText(getContext(), containerActivity.getActivity().getString(R.string.message_deleted), Toast.LENGTH_LONG).show();
	}

	private void deleteFile(String path) {
		File file=new java.io.File(path);
		// A file that does not exist is skipped without a log entry.
		if(file.exists()){
			final boolean deleted = file.delete();
			if (deleted)
				app.writeToLog("Image " + path + " deleted.");
			else
				app.writeToLog("Can not delete image \"" + path + "\".");
		}
	}

}
