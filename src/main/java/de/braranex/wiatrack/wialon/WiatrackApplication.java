/*
 * Keeps application-wide state for this tracker: a lazily built message database helper, the open
 * messages screen, and a cached answer to whether the package named by COPILOT_PACKAGE_NAME is
 * installed. When a protocol or a messages screen is set, it is registered as a listener on the
 * current protocol. It also derives the image and thumbnail directory paths under external
 * storage.
 */
package de.braranex.wiatrack.wialon;

import java.util.List;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.wialon.activity.MessagesActivity;
import de.braranex.wiatrack.wialon.db.DBHelper;

public abstract class WiatrackApplication extends de.braranex.wiatrack.WiatrackApplication
{
	public static final String COPILOT_PACKAGE_NAME = "com.alk.copilot";
	public static final String IMAGES_DIR = "images";
	public static final String THUMBNAILS_DIR = "thumbnails";
	
	private DBHelper dbHelper = null;
	
	private MessagesActivity messagesActivity = null;
	
	/**
	 * The install check runs at most once per application object; later calls to
	 * isCoPilotInstalled reuse copilotInstalled.
	 */
	private boolean copilotInstallationChecked = false;
	private boolean copilotInstalled = false;
	
	public void init()
	{
		super.init();
		
		if (isCoPilotInstalled())
		{
			Log.d("Wiatrack", "CoPilot is installed");
		}
		else
		{
			Log.d("Wiatrack", "CoPilot is NOT installed");
		}
	}
	
	public boolean isCoPilotInstalled()
	{
			if (!copilotInstallationChecked)
			{
				checkCoPilotInstallation();
			}
			
			return copilotInstalled;
	}
	
	private void checkCoPilotInstallation()
	{
		List<ApplicationInfo> appList = null;
		
		// Marked as checked before the scan, so a scan that throws is not retried and later
		// reports not installed.
		copilotInstallationChecked = true;
		
		appList = this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo app : appList)
		{
			// Package names are lower-cased before the compare, so a name that differs only in
			// case still matches.
			if (COPILOT_PACKAGE_NAME.equals(app.packageName.toLowerCase()))
			{
				copilotInstalled = true;
				return;
			}
		}
		
		copilotInstalled = false;
		
	}
	
	public DBHelper getDbHelper() 
	{
		// Created on the first call from the application context and reused afterwards, so every
		// caller shares one helper.
		if (dbHelper == null)
		{
			dbHelper = new DBHelper(this.getApplicationContext());
		}
		return dbHelper;
	}	
	
	public void setProtocol(Protocol protocol)
	{
		super.setProtocol(protocol);
		
		// The background service is added as a listener only if it already exists when the
		// protocol is set.
		if (this.getBackgroundService()!= null)
		{
			protocol.addProtocolEventListener(this.getBackgroundService());
		}
	}
	
	public void setMessagesActivity(MessagesActivity messagesActivity) 
	{
		this.messagesActivity = messagesActivity;
		
		Protocol protocol = this.getProtocol();
		// Without a protocol the activity is stored but not registered for events; null only
		// clears the stored one.
		if (protocol != null && messagesActivity != null)
		{
			protocol.addProtocolEventListener(this.messagesActivity);
		}
	}

	public MessagesActivity getMessagesActivity() {
		return messagesActivity;
	}
	
	public Class<?> getMessagesActivityClass()
	{
		return MessagesActivity.class;
	}
	
	public String getImagesDirName()
	{
		// For example, if getServiceFilesDirectory returns "wt", this is "<external
		// storage>/wt/images" and getThumbnailsDirName gives "<external
		// storage>/wt/images/thumbnails".
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getServiceFilesDirectory() + "/" + IMAGES_DIR;
	}
	
	public String getThumbnailsDirName()
	{
		return getImagesDirName() + "/" + THUMBNAILS_DIR;
	}
}
