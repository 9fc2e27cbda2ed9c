/*
 * An abstract tracking screen that shows the latest position and its time, the connection status
 * and the last send time, and lets the user start or stop the background service, optionally
 * behind a password dialog. onResume registers the activity with the application, the location
 * listener, the protocol and the background service, and onPause removes those registrations
 * again. Each callback from them only posts refreshScreen to the activity's handler, so view
 * updates run on that handler's looper. refreshScreen reads every value from the application and
 * its background service, not from the callback arguments. Subclasses supply the settings activity
 * class and a background service class.
 */
package de.braranex.wiatrack.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.ads.WiatrackAdListener;
import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.util.Date;

// The screen which handles show the actual position and to start/stop the reporting
// to the wialon server
public abstract class TrackingActivity extends FragmentActivity
    implements OnLocationFilteredListener, ServiceListener, ProtocolEventListener {
  private final static String TAG = "TrackingActivity";
  
  /**
   * Copied from the background service on each refresh while the service runs; when the service is
   * gone it is not cleared, but the stopped branch of refreshScreen never reads it.
   */
  Location recentLocation = null;
  // the start or stop button
  private Button startStopServiceButton;
  // the label which shows the current position
  private TextView actualPositionValue = null;
  /**
   * Each caption label (updatedAt, dataSentAt) is blanked together with its value label whenever
   * no value exists, so no caption is shown without a time.
   */
  private TextView updatedAt = null;
  private TextView updatedAtValue = null;
  private TextView dataSentAt = null;
  private TextView dataSentAtValue = null;
  private TextView connectionStatusValue = null;
  /**
   * Stays null when ads are off or the layout has no adView, which is why every lifecycle method
   * checks it before resume, pause or destroy.
   */
  protected AdView mBanner = null;

  // UI Handler for refreshing the screen
  private Handler uiRefreshHandler = new Handler();
  
  /**
   * Set in onCreate; every other method dereferences it, so none of them may run before onCreate.
   */
  protected WiatrackApplication app = null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.track_with_ad);
    setTitle(R.string.trackingscreen);

    this.app = (WiatrackApplication) getApplication();
    
    if (app.isShowAds()) {
      // Look up the AdView as a resource and load a request.
      mBanner = (AdView)this.findViewById(R.id.adView);
      if (mBanner != null) {
          mBanner.setAdListener(new WiatrackAdListener(this));
          mBanner.loadAd(new AdRequest.Builder().build());
      }
    }

    actualPositionValue = (TextView) findViewById(R.id.ActualPositionValue);
    updatedAt = (TextView) findViewById(R.id.UpdatedAtText);
    updatedAtValue = (TextView) findViewById(R.id.UpdatedAtValue);
    connectionStatusValue = (TextView) findViewById(R.id.ConnectionStatusValue);
    dataSentAt = (TextView) findViewById(R.id.DataSentAtText);
    dataSentAtValue =  (TextView) findViewById(R.id.DataSentAtValue);
    startStopServiceButton = (Button) findViewById(R.id.StartStopService);
    // Start/Stop button click handler
    startStopServiceButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            app.writeToLog("startStopServiceButton.onClick() 0");
            // A null or empty password skips the dialog and toggles the service directly.
            if (app.getPassword() != null && app.getPassword().length() != 0) {
              // password protected
              app.writeToLog("startStopServiceButton.onClick() 3");
              openPasswordAlert();
            } else {
              app.writeToLog("startStopServiceButton.onClick() 1");
              startOrStopService();
              app.writeToLog("startStopServiceButton.onClick() 2");
            }
            app.writeToLog("startStopServiceButton.onClick() 100");
          }
        });
    // check if sdcard is available, show a message and log if not

    checkSDCardAvailable();

    app.writeToLog("TrackingActivity.onCreate() 100");
  }


  // ask for the password before starting or stopping the service
  protected void openPasswordAlert() {
    // The dialog toggles the service only on an exact, case-sensitive match; a wrong entry just
    // closes the dialog with no message.
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle(R.string.enter_pass);
    alert.setMessage(R.string.provide_pass);

    // Set an EditText view to get user input 
    final EditText input = new EditText(this);
    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    input.setSingleLine(true);
    alert.setView(input);

    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // compare pass for match
        String val = input.getText().toString();
        if (val != null && val.equals(app.getPassword())) {
          startOrStopService();
        }
      }
    });

    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      // do nothing
      }
    });

    // Numbered log markers trace how far the click handling got before and after the dialog is
    // shown.
    app.writeToLog("startStopServiceButton.onClick() 20");
    alert.show();
    app.writeToLog("startStopServiceButton.onClick() 30");
  }

  @Override
  public void onResume() {
    super.onResume();
    
    if (mBanner != null) {
      this.mBanner.resume();
    }

    // refresh the screen
    updateServiceButtonText();

    
    // Registration happens on every resume and is undone in onPause, so a paused screen stops
    // receiving callbacks; the location listener and protocol can be null here when no service
    // runs yet.
    addListener();
    refreshScreen();
  }
  
  // add a listener to the certain objects
  private void addListener() {
    Log.d(TAG, "TrackingActivity.addListener()");

    // add a listener to the WiatrackApplication to watch for service changes (start/stop)
    WiatrackApplication.addServiceListener(this);
    WiatrackLocationListener locationListener = app.getLocationListener();
    if (locationListener != null) {
      locationListener.addOnLocationFilteredListener(this);
    }
    if (app.getProtocol() != null) {
      app.getProtocol().addProtocolEventListener(this);
    }
    BackgroundService.addServiceListener(this);
  }
  


  @Override
  public void onPause() {
    if (mBanner != null) {
      this.mBanner.pause();
    }

    super.onPause();
    // Runs after super.onPause, so the registrations are dropped on every pause, including before
    // the activity is destroyed.
    removeListener();
  }


  // remove a listener to the certain objects
  private void removeListener() {
    Log.d(TAG, "TrackingActivity.removeListener()");

    // remove the service listener from the WiatrackApplication
    WiatrackApplication.removeServiceListener(this);
    WiatrackLocationListener locationListener = app.getLocationListener();
    if (locationListener != null) {
      locationListener.removeOnLocationFilteredListener(this);
    }
    if (app.getProtocol() != null) {
      app.getProtocol().removeProtocolEventListener(this);
    }
    BackgroundService.removeServiceListener(this);
  }

  /**
   * The service's presence in the application is the only test, so the label always matches what
   * startOrStopService will do on the next click.
   */
  private void updateServiceButtonText() {
    if (app.getBackgroundService() != null) {
      startStopServiceButton.setText(getResources().getText(R.string.stop_service));
    } else {
      startStopServiceButton.setText(getResources().getText(R.string.start_service));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    populateOptionsMenu(menu);
    return true;
  }

  /**
   * Protected so subclasses can add items; each item carries an Intent, so choosing it starts that
   * activity without extra menu handling.
   */
  protected void populateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.trackingoptions, menu);

    // set intent for every menu item
    menu.findItem(R.id.help_menu_item).setIntent(new Intent(this, HelpActivity.class));

    // provide settings activity
    menu.findItem(R.id.settings_menu_item).setIntent(new Intent(this, getSettingsActivityClass()));
  }


  // refresh the screen with actual values
  public void refreshScreen() {
    // update the service start/stop button text
    updateServiceButtonText();

    if (app.getBackgroundService() == null) {
      actualPositionValue.setText(getResources().getText(R.string.unknown));
      updatedAt.setText("");
      updatedAtValue.setText("");
      connectionStatusValue.setText(getResources().getText(R.string.notconnected));
      dataSentAt.setText("");
      dataSentAtValue.setText("");
    } else {
      // Long.MIN_VALUE marks "never sent"; only a positive time counts as a completed send below.
      long positionSentAt = Long.MIN_VALUE;
      int connectionStatus = WiatrackApplication.STATUS_UNKNOWN;
      if (app.getBackgroundService() != null) {
        recentLocation = app.getBackgroundService().recentLocation;
        positionSentAt = app.getPositionSentAt();
        connectionStatus = app.getConnectionStatus();
      }
      
      if (recentLocation == null) {
        actualPositionValue.setText(getResources().getText(R.string.processing));
      } else {
        // round the gps coordinates
        MathContext mc = new MathContext(10);
        BigDecimal lat = new BigDecimal(recentLocation.getLatitude(), mc);
        BigDecimal lon = new BigDecimal(recentLocation.getLongitude(), mc);
        BigDecimal rlat = lat.setScale(5, BigDecimal.ROUND_HALF_UP);
        BigDecimal rlon = lon.setScale(5, BigDecimal.ROUND_HALF_UP);
        actualPositionValue.setText(rlat + " / " + rlon);

        updatedAt.setText(getResources().getText(R.string.updated_at));
        // The fix time is in epoch milliseconds and is shown with the device's own date and time
        // formats.
        Date date = new Date(recentLocation.getTime());
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        updatedAtValue.setText(dateFormat.format(date) + " " + timeFormat.format(date));
        
      }
      // Any recorded send marks the link as connected and shows when that send happened.
      if (positionSentAt > 0) {
        connectionStatusValue.setText(getResources().getText(R.string.connected));
        dataSentAt.setText(getResources().getText(R.string.data_sent_at));
        Date date = new Date(positionSentAt);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        dataSentAtValue.setText(dateFormat.format(date) + " " + timeFormat.format(date));
      } else {
        // Without a send, a known position means the service is trying to report it, so
        // "connecting" is shown; with no position either, "not connected".
        if (recentLocation != null) {
          connectionStatusValue.setText(getResources().getText(R.string.connecting)); 
        } else {
          connectionStatusValue.setText(getResources().getText(R.string.notconnected));
        }
        dataSentAt.setText("");
        dataSentAtValue.setText("");        
      }
      // A known status replaces the text set for the label above; while it is unknown that text
      // stays.
      if (connectionStatus == WiatrackApplication.STATUS_CONNECTED) {
        connectionStatusValue.setText(getResources().getText(R.string.connected));  
      } else if (connectionStatus == WiatrackApplication.STATUS_UNKNOWNHOST) {
        connectionStatusValue.setText(getResources().getText(R.string.unknown_host));
      } else if (connectionStatus == WiatrackApplication.STATUS_ERROR) {
        connectionStatusValue.setText(getResources().getText(R.string.connection_error));  
      } else if (connectionStatus != WiatrackApplication.STATUS_UNKNOWN) {
        connectionStatusValue.setText(getResources().getText(R.string.notconnected));
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    // The ad view is destroyed before the activity's own teardown so it releases its resources
    // while still attached.
    if (mBanner != null) {
      this.mBanner.destroy();
    }

    super.onDestroy();
    Log.d(TAG, "onDestroy()");
  }

  /**
   * Callbacks that may arrive on other threads post their screen refresh through this handler.
   */
  public Handler getUIRefreshHandler() {
    return uiRefreshHandler;
  }

  // start or stop the background service
  protected void startOrStopService() {
    if (app.getBackgroundService() == null) {
      startService();
    } else {
      stopService();
    }
  }

  // handler for stopping the service
  protected void stopService() {
    // Unlike startService, this does not refresh the screen itself; the button text changes when
    // serviceStopped or the next resume triggers refreshScreen.
    app.stopService();
  }

  // handler for starting the service
  protected void startService() {
    // check if the GPS receiver is enabled, otherwise offer the location settings
    LocationManager locationManager = 
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Without the GPS provider the service is not started at all; the user is offered the location
    // settings and must press start again afterwards.
    if (!locationManager
        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(R.string.tracking_enablegpsreceiver_msg)
          .setCancelable(false)
          .setPositiveButton(android.R.string.yes,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                    int id) {
                  Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  startActivity(intent);
                }
              })
          .setNegativeButton(android.R.string.no,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                    int id) {
                  dialog.cancel();
                }
              });
      builder.create().show();
      return;
    }
    // start the service through the application
    app.startService();
    // add a listener to the WiatrackApplication to watch for service changes (start/stop)
    WiatrackApplication.addServiceListener(this);
    
    // Refreshes at once so the button switches to "stop" without waiting for a callback.
    refreshScreen();
  }
  
  public abstract Class<?> getBackgroundServiceClass();

  /**
   * Used as the target of the settings menu item's Intent.
   */
  public abstract Class<?> getSettingsActivityClass();

  @Override
  public void onLocationFiltered(final WiaTrackerLocation location) {
    getUIRefreshHandler().post(new Runnable() {
      @Override
      public void run() {
        refreshScreen();
      }});
  }

  @Override
  public void serviceStarted() {
    // The protocol may have been null at resume, so the protocol listener is attached here once
    // the service has started.
    if (app.getProtocol() != null) {
      app.getProtocol().addProtocolEventListener(this);
    }
    getUIRefreshHandler().post(new Runnable() {
      @Override
      public void run() {
        refreshScreen();
      }});
    
  }

  @Override
  public void serviceStopped() {
    // Detaches from the protocol so no protocol events reach the screen after the service has
    // stopped.
    if (app.getProtocol() != null) {
      app.getProtocol().removeProtocolEventListener(this);
    }
    getUIRefreshHandler().post(new Runnable() {
      @Override
      public void run() {
        refreshScreen();
      }});
  }
  
  @Override
  public void update(ProtocolEvent evt) { 
    getUIRefreshHandler().post(new Runnable() {
          @Override
          public void run() {
            refreshScreen();
          }}); 
  }

  protected void checkSDCardAvailable() {
    // Only a mounted external storage state counts as available; every other state shows a
    // dismissible warning and logs an error.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Log.v(TAG, "SD card available");
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(R.string.sdcard_not_available)
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, null);
      builder.create().show();
      Log.e(TAG, "SD card not available");
    }
  }

}
