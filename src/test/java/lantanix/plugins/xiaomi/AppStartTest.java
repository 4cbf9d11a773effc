/*
 * Follows the app's start from the launcher intent to the game, as Android would run it. The
 * agreement is shown on a first start, accepted, and the intent it starts is used to build
 * MainActivity, after which both Cordova plugins must exist and the ad SDK must have logged its
 * start.
 */
package lantanix.plugins.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import cordova.plugins.ads.mi.ADSMiCordova;

import org.apache.cordova.TestBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, as Android runs it: launcher activity, agreement, then the Cordova activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsAgreementThenMainActivityStartsBothPlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry in the manifest leads to the agreement screen, not to the game.
        assertEquals(UserAgreementActivity.class.getName(), launch.getComponent().getClassName());

        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, launch).setup().get();
        int grpWnd = agreement.getResources().getIdentifier("grpWnd", "id", app.getPackageName());
        // Robolectric clears the preferences for each test, so this is a first start and the
        // agreement window shows.
        assertEquals(View.VISIBLE, agreement.findViewById(grpWnd).getVisibility());
        agreement.onAccept(null);

        Intent next = shadowOf(agreement).getNextStartedActivity();
        // The class name is built from the package name, so the intent must name MainActivity in
        // the app's own package.
        assertEquals(app.getPackageName() + ".MainActivity", next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The ad SDK's start is posted, so its log line exists only after the main looper is
        // idled.
        ShadowLooper.idleMainLooper();

        // ADSMiCordova is created at startup (onload) and starts the ad SDK with ADS_MI_ID less its prefix.
        assertTrue(ShadowLog.getLogsForTag("MiMoNewSdk").stream()
                .anyMatch(log -> log.msg.equals("init with app id 2882303761520011111")));
        TestBridge bridge = new TestBridge(main);
        assertTrue(bridge.plugin("ADSMiCordova") instanceof ADSMiCordova);
        assertTrue(bridge.plugin("XMCordova") instanceof XMCordova);
    }
}
