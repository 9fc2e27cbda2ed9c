/*
 * Declares the service start/stop operations a host activity must provide; TrackingFragment
 * forwards its button here.
 */
package de.braranex.wiatrack.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class TMActivity extends AppCompatActivity {

    public abstract void stopService();

    public abstract void startService();

    public abstract void startOrStopService();

    public abstract void onClickStartStopButton();
}
