package de.braranex.wiatrack.wialon.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;

/**
 * Shows the picture of an image message, given as the "imageUri" extra.
 */
public class ImageActivity extends WiaTrackerActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageURI(Uri.parse(getIntent().getStringExtra("imageUri")));
		setContentView(imageView);
	}
}
