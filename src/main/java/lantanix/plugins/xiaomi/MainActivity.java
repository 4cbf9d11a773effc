package lantanix.plugins.xiaomi;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The game's Cordova activity, started by UserAgreementActivity once the agreement is accepted.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
