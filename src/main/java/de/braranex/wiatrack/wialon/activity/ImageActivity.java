package de.braranex.wiatrack.wialon.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;
import de.braranex.wiatrack.wialon.WiatrackApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture of an image message, given as the "imageUri" extra.
 */
public class ImageActivity extends WiaTrackerActivity
{
	/**
	 * Larger pictures are decoded at a reduced size.
	 */
	private static final int MAX_SIZE = 2048;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);
		
		String imageUri = getIntent().getStringExtra("imageUri");
		Bitmap bitmap = null;
		if (imageUri != null)
		{
			try
			{
				Uri uri = Uri.parse(imageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				decode(uri, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
				{
					options.inSampleSize *= 2;
				}
				bitmap = decode(uri, options);
			}
			catch (IOException e)
			{
				((WiatrackApplication)getApplication()).writeToLog("Can't open image \"" + imageUri + "\": " + e.getMessage());
			}
		}
		
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageResource(android.R.drawable.ic_menu_camera);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException
	{
		InputStream in = getContentResolver().openInputStream(uri);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}
}
