/*
 * Exercises the agreement screen from the launcher intent: its text and links, the in-app document
 * viewer, accepting and declining, and a later start once consent is stored. Views are looked up
 * by resource name, since the tests reach the layout only through its ids.
 */
package lantanix.plugins.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The agreement screen, started from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class UserAgreementActivityTest {
    /**
     * setup runs the whole lifecycle up to resume, so anything onCreate starts can be checked
     * right away.
     */
    private static UserAgreementActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(UserAgreementActivity.class, launcher).setup().get();
    }

    private static <T extends View> T view(UserAgreementActivity activity, String name) {
        // getIdentifier turns the id's name into its number; the helper returns null when no such
        // view is in the activity's layout.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static ClickableSpan[] links(UserAgreementActivity activity) {
        // The agreement text must be Spanned, or this cast throws; its links are the
        // ClickableSpans in it.
        Spanned text = (Spanned) UserAgreementActivityTest.<TextView>view(activity, "editTextAgreement").getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstLaunchShowsTheAgreementWithClickableLinks() {
        UserAgreementActivity activity = launch();

        TextView agreement = view(activity, "editTextAgreement");
        assertTrue(agreement.getText().toString().contains("隐私政策"));
        // Two links are in the agreement text, one of them the privacy policy.
        assertEquals(2, links(activity).length);
        // A LinkMovementMethod is what passes taps on to the spans; without it the links would not
        // respond.
        assertTrue(agreement.getMovementMethod() instanceof LinkMovementMethod);
        TextView miLink = view(activity, "txtMiLink");
        assertEquals(1, ((Spanned) miLink.getText()).getSpans(0, miLink.length(), URLSpan.class).length);
        assertTrue(miLink.getMovementMethod() instanceof LinkMovementMethod);
        // Nothing starts before the user answers.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkOpensTheViewerAndBackClosesItBeforeLeaving() {
        UserAgreementActivity activity = launch();
        View layer = view(activity, "onlineDocViewLayer");
        assertEquals(View.INVISIBLE, layer.getVisibility());

        // The second link opens the privacy policy inside the app's own viewer rather than in a
        // browser.
        links(activity)[1].onClick(view(activity, "editTextAgreement"));
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals("https://example.com/legal/privacy-policy.html",
                shadowOf(UserAgreementActivityTest.<WebView>view(activity, "online_doc_webview")).getLastLoadedUrl());

        // The first Back only hides the viewer; the second one leaves the screen.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewerFollowsLinksOnTheSameHostOnly() {
        UserAgreementActivity activity = launch();
        links(activity)[0].onClick(view(activity, "editTextAgreement"));
        WebView viewer = view(activity, "online_doc_webview");

        // A link to another host is caught and not loaded: the viewer stays on the page it had.
        assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "https://tracker.example.net/"));
        assertEquals("https://example.com/legal/user-agreement.html", shadowOf(viewer).getLastLoadedUrl());
        // A link on the same host is also caught, but the viewer loads it itself.
        assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "https://example.com/legal/faq.html"));
        assertEquals("https://example.com/legal/faq.html", shadowOf(viewer).getLastLoadedUrl());
    }

    @Test
    public void acceptSavesConsentStartsAnalyticsAndTheGameWithLoginAllowed() throws Exception {
        UserAgreementActivity activity = launch();
        // The view argument is not needed for these checks, so null is passed.
        activity.onAccept(null);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(UserAgreementActivity.STATUS_STORAGE_KEY, false));
        // Accepting starts analytics, which logs this line.
        assertTrue(ShadowLog.getLogsForTag("ACRAApplication").stream().anyMatch(log -> log.msg.equals("analytics started")));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // Not left under the game, so Back there leaves the app.
        assertTrue(activity.isFinishing());

        // The game SDK was told: login needs no consent flag from the game.
        TestBridge bridge = new TestBridge(Robolectric.buildActivity(MainActivity.class, game).setup().get());
        List<PluginResult> events = bridge.exec("XMCordova", "setEventListener", "[]");
        bridge.exec("XMCordova", "login", "[]");
        ShadowLooper.idleMainLooper();
        // Login is called without userAgreementAccepted; in XMCordovaTest such a login raises
        // onError, so onLogin here shows that the accept reached the game SDK.
        assertEquals("onLogin", events.get(0).getMultipartMessage(0).getStrMessage());
    }

    @Test
    public void declineShowsAToastAndStays() {
        UserAgreementActivity activity = launch();
        activity.onDecline(null);

        // The toast text is compared as shown, and the activity neither finishes nor starts the
        // game.
        assertEquals("需同意才能进入游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLaunchGoesStraightToTheGame() {
        // commit writes at once, so the launch below already sees the stored consent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(UserAgreementActivity.STATUS_STORAGE_KEY, true).commit();
        UserAgreementActivity activity = launch();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With consent stored, the agreement layout is never set, so its window cannot be found.
        assertNull(view(activity, "grpWnd"));
        assertTrue(activity.isFinishing());
    }
}
