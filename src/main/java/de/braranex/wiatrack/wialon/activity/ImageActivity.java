package de.braranex.wiatrack.wialon.activity;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture of an image message, given as the "imageUri" extra. It is read the way
 * MessageAdapter reads the thumbnails; if it cannot be opened, the camera icon is shown.
 */
public class ImageActivity extends WiaTrackerActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try (InputStream image = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("imageUri")))) {
			imageView.setImageBitmap(BitmapFactory.decodeStream(image));
		} catch (IOException e) {
			imageView.setImageResource(android.R.drawable.ic_menu_camera);
		}
		setContentView(imageView);
	}
}
