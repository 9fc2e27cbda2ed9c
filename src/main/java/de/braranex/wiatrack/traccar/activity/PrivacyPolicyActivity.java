/*
 * Shows the privacy policy by loading a bundled asset file into a WebView; the asset's file name
 * comes from a string resource, so each locale can point to its own file.
 */
package de.braranex.wiatrack.traccar.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import de.braranex.wiatrack.traccar.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.privacy_policy);
        setContentView(R.layout.privacy_policy);
        final WebView webView = (WebView) findViewById(R.id.privacy_policy_text);
        webView.loadUrl("file:///android_asset/" + getString(R.string.privacy_policy_file));
    }

}
