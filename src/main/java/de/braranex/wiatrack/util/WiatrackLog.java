/*
 * Appends timestamped lines to a log file in the app's external files directory and copies each
 * line to logcat, gated by the static writeLog flag, which follows the "WriteLog" preference once
 * init has run. init must come first: without mContext and preferences, openLogFile fails inside
 * its own catch, and lines reach only logcat. sendLog dumps logcat and zips log.txt and trace.txt
 * on a worker thread. It reports the outcome as a message to a Handler, whose callback shows a
 * toast or opens a mail chooser with the zip attached through a FileProvider. All state is static
 * and shared by every caller.
 */
package de.braranex.wiatrack.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.core.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WiatrackLog {
	public static final String LOG_FILE_NAME = "log.txt";
	public static String TAG = "Wiatrack";
	
	/**
	 * Starts true, and init does not read the stored "WriteLog" value, so logging stays on until
	 * that preference next changes.
	 */
	public static boolean writeLog = true;
	
	// Value sent via handler to indicate a failed zipping operation.
	protected static final int LOG_ZIPPED_ERROR = -1;
	/**
	 * Status codes carried in Message.what from the zipping thread to the handler; ERROR_MESSAGE
	 * is the Bundle key for the exception text.
	 */
	protected static final int LOG_ZIPPED_SUCCESS = 0;
	protected static final int LOG_ZIPPED_IMPOSSIBLE = -2;
	protected static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	
	/**
	 * Opened lazily by the first log call; while it stays null, each log call tries to open it
	 * again.
	 */
	private static FileOutputStream fos_log;
	private static Context mContext;

	// Shared preferences to get access to values saved in settings for logging enabled/disabled
	protected static SharedPreferences preferences;

	public WiatrackLog(Context context) {
		init(context);
	}

	public static void init(Context context) {
		// Only the first context is kept, so later calls do nothing and register no second
		// listener.
		if(mContext == null) {
			mContext = context;
			preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			preferences.registerOnSharedPreferenceChangeListener(new OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if("WriteLog".equals(key)) {
						// Reads false if the key was removed.
						writeLog = preferences.getBoolean("WriteLog", false);
					}
				}
				
			});
		}
	}
	
	public static void writeToLog(String msg) {
		logD(msg);
	}
	
	public static void logD(String msg) {
		log(Log.DEBUG, msg);
	}
	
	public static void logE(String msg) {
		log(Log.ERROR, msg);
	}
	
	public static void logI(String msg) {
		log(Log.INFO, msg);
	}
	
	public static void logV(String msg) {
		log(Log.VERBOSE, msg);
	}

	public static void log(int severity, String msg) {
		// Returning here also skips the logcat copy, so disabled logging is silent everywhere.
		if(!writeLog) {
			return;
		}

		try {
			if(fos_log == null) {
				openLogFile();
			}

			Date time = new Date(System.currentTimeMillis());
			String timeStamp = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(time);
			// The line is the yyyyMMdd date, a space, HH:mm:ss, "> ", the message, then a newline.
			String logLine = timeStamp+ "> " + msg + "\n";

			// Written to logcat before the file check, so the line still shows there when the file
			// is unavailable.
			Log.println(severity, TAG, "Writing to log file:" + logLine);

			if(fos_log != null) {
				fos_log.write(logLine.getBytes());
				// Flushing every line keeps the file complete up to the last call if the process
				// dies.
				fos_log.flush();
			}
			else {
				Log.e(TAG, "fos_log not initialized. SD card not ready?");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "FileNotFoundException: "+e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException:"+e);
		}
	}

	protected static void openLogFile() {
		if(!writeLog) {
			return;
		}

		try {
			// Keep the log in the app external files dir
			File extStorageDir = mContext.getExternalFilesDir(null);
			// With no external storage, fos_log stays null and the next log call tries again.
			if(extStorageDir == null) {
				Log.d(TAG, "Could not write log file: extStorageDir == null");
				return;
			}

			String serviceDirectoryName = ((WiatrackApplication)mContext.getApplicationContext()).getServiceFilesDirectory();
			String serviceDirPath = extStorageDir.getAbsolutePath() + "/" + serviceDirectoryName;

			File serviceFilesDir = new File(serviceDirPath);
			if(!serviceFilesDir.exists() || !serviceFilesDir.isDirectory()) {
				// If mkdirs fails, the FileOutputStream below throws, and the catch leaves fos_log
				// null.
				serviceFilesDir.mkdirs();
			}

			// Defaults to truncating. Since opening happens once per process, the file is emptied
			// at the first log write of each run, not at a fixed startup point.
			boolean appendToFile = !preferences.getBoolean("DeleteLogOnAppStart", true);

			fos_log = new FileOutputStream(new File(serviceDirPath + "/" + LOG_FILE_NAME), appendToFile);
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Send log file by e-mail.
	 * Zips log and trace files in a background thread, then starts the mail intent.
	 * @param ctx Activity Context for the mail intent
	 * @return always false
	 */
	public static boolean sendLog(final Activity ctx) {
		// The worker thread dismisses this dialog on each of its exit paths.
		final ProgressDialog dialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(R.string.compressing_wait), true);
		final WiatrackApplication app = (WiatrackApplication) ctx.getApplicationContext();

	    // Created for each call, on the calling thread's looper, and bound to this call's Activity.
	    final Handler logZippedHandler = initLogZippedHandler(ctx);
	    
		// Zipping service log file 
		Runnable zipThread = new Runnable() {

			@Override
			public void run() {
				// logcat.txt goes to the external cache directory and is not among the files
				// zipped below.
				saveLogcatToFile(ctx);
				File extStorageDir = mContext.getExternalFilesDir(null);
				if (extStorageDir == null) {
					// The toast is shown on the handler's thread; this worker has no looper.
					logZippedHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Zipping log file impossible (externalFilesDir==null)", Toast.LENGTH_LONG).show();
						}
					});
					// The handler checks for a null zip name first, which holds here, so it shows
					// its null-filename toast rather than the compressing_impossible one.
					logZippedHandler.sendMessage(logZippedHandler.obtainMessage(LOG_ZIPPED_IMPOSSIBLE));
					dialog.dismiss();
					return;
				}

				String serviceDirectoryName = app.getServiceFilesDirectory();
				String serviceDirectoryPath = extStorageDir.getAbsolutePath() + "/" + serviceDirectoryName;

				String serviceLogFileName = serviceDirectoryPath + "/" + WiatrackLog.LOG_FILE_NAME;
				String traceFileName = serviceDirectoryPath + "/trace.txt";
				String files[];
				boolean serviceLogFileExists = new File(serviceLogFileName).exists();
				boolean traceFileExists = new File(traceFileName).exists();
				// With both files present, the trace file is listed first; with neither, there is
				// nothing to zip.
				if (serviceLogFileExists && traceFileExists) {
					files = new String[] { traceFileName, serviceLogFileName };
				} else if (serviceLogFileExists) {
					files = new String[] { serviceLogFileName };
				} else if (traceFileExists) {
					files = new String[] { traceFileName };
				} else {
					logZippedHandler.sendMessage(logZippedHandler.obtainMessage(LOG_ZIPPED_IMPOSSIBLE));
					dialog.dismiss();
					return;
				}
				try {
					// The zip target is the same path that the handler recomputes to find the
					// attachment.
					Compressor.zip(files, getZippedLogFileName(app));
					logZippedHandler.sendMessage(logZippedHandler.obtainMessage(LOG_ZIPPED_SUCCESS));
				} catch (Exception e) {
					Message msg = logZippedHandler.obtainMessage(LOG_ZIPPED_ERROR);
					Bundle bundle = new Bundle();
					bundle.putString(ERROR_MESSAGE, e.getMessage());
					msg.setData(bundle);
					logZippedHandler.sendMessage(msg);
				}
				dialog.dismiss();
			}
		};
		Thread compressFeedbackThread = new Thread(zipThread);
		compressFeedbackThread.start();

		// The result is always false; success is reported later through the handler.
		return false;
	}

    private static void startEmailActivity(Activity ctx, String logFileName) {
    	WiatrackApplication app = (WiatrackApplication)ctx.getApplicationContext();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{app.getDefaultEmailAddress()});
		i.putExtra(Intent.EXTRA_SUBJECT, "Log");
		i.putExtra(Intent.EXTRA_TEXT, "");
		File logFile = new File(logFileName);
		// Without an existing zip, the chooser still opens, with no attachment.
		if(logFileName != null && logFile.exists()) {
			// The authority is the package name plus ".logfileprovider"; the read-grant flag lets
			// the chosen mail app open the content URI.
			Uri logUri = FileProvider.getUriForFile(ctx, app.getPackageName() + ".logfileprovider", logFile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_STREAM, logUri);
		}
		i.setType("plain/text");
		ctx.startActivity(Intent.createChooser(i, ctx.getResources().getString(R.string.sending_email)));

    }
    
    private static Handler initLogZippedHandler(final Activity ctx) {
	    	// The callback recomputes the zip path rather than reading it from the message, and
	    	// tests for a null path before looking at msg.what.
	    	return new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					WiatrackApplication app = (WiatrackApplication)ctx.getApplicationContext();
					String fileName = getZippedLogFileName(app);
					if (fileName==null) {
						Toast.makeText(app, "Error zipping log file: " + "logFileName == null (storage currently not available?)", Toast.LENGTH_LONG).show();
						app.writeToLog("Error zipping log file: " + "logFileName == null (storage currently not available?)");
					} else
					if (msg.what == LOG_ZIPPED_ERROR) {
						String text = "Error zipping log file: " + msg.getData().getString(ERROR_MESSAGE);
						Toast.makeText(app, text, Toast.LENGTH_LONG).show();
						app.writeToLog(text);
					} else
					if (msg.what == LOG_ZIPPED_SUCCESS) {
						app.writeToLog("Log zipped. Starting Email...");
						startEmailActivity(ctx, getZippedLogFileName(app));
					} else 
					if (msg.what == LOG_ZIPPED_IMPOSSIBLE) {
						Toast.makeText(app, R.string.compressing_impossible, Toast.LENGTH_LONG).show();
					}
					// Returning true marks the message as handled.
					return true;
				}
			});
    }
    
    private static String getZippedLogFileName(WiatrackApplication app) {
		// Reads the directory through mContext, so init must have run even though the application
		// is passed in.
		File extStorageDir = mContext.getExternalFilesDir(null);
		if (extStorageDir == null) {
			return null;
		}
		String serviceDirectoryName = app.getServiceFilesDirectory();
		String serviceDirectoryPath = extStorageDir.getAbsolutePath() + "/" + serviceDirectoryName;
		return serviceDirectoryPath + "/logAndTrace.zip";
    }
    
    public static void saveLogcatToFile(Context context) {
        File outputFile = new File(context.getExternalCacheDir(), "logcat.txt");
        try {
        	 // exec() starts logcat and returns without waiting for it; -d makes logcat end after
        	 // writing the log it holds.
        	 Runtime.getRuntime().exec("logcat -d -f "+outputFile.getAbsolutePath());
        } catch (IOException e) {
        	// A failure to start logcat is only printed; zipping carries on without the dump.
        	e.printStackTrace();
        }
    }
}
