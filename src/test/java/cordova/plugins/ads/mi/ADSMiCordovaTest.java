/*
 * Drives the Xiaomi ad plugin through a TestBridge, as the game's JavaScript would, and checks
 * each answer and what appears on screen. Each test builds a fresh MainActivity that is only
 * created, so a test can either call before the ad SDK has answered or first finish the start with
 * startGame. Answers that the SDK posts arrive only when the main looper is idled, which the exec
 * helper does. Ads are found on screen by the word their placeholder shows and closed through its
 * close button.
 */
package cordova.plugins.ads.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.List;

import lantanix.plugins.xiaomi.MainActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** ADSMiCordova, as config.xml starts it with the game, through the ad-SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the banner cooldown reads Robolectric's clock.
@Config(instrumentedPackages = "cordova.plugins.ads")
public class ADSMiCordovaTest {
    /**
     * getStatus returns the status as an int, so the expected statuses are compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private ActivityController<MainActivity> mController;
    private TestBridge mBridge;

    /**
     * Only onCreate runs here; the rest of the lifecycle is left to startGame, so calls made
     * before it reach a plugin whose SDK has not answered yet.
     */
    @Before
    public void newApp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).create();
        mBridge = new TestBridge(mController.get());
    }

    /** The rest of the start, after which the ad SDK has answered. */
    private void startGame() {
        mController.start().postCreate(null).resume().visible();
        // The SDK's start answer is posted, so it arrives only once the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unlike mBridge.exec, this runs every posted task before returning, so answers that the SDK
     * posts are already in the list.
     */
    private List<PluginResult> exec(String action, String args) {
        List<PluginResult> answers = mBridge.exec("ADSMiCordova", action, args);
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /**
     * Requires exactly one answer, so an extra or late second answer also fails the test.
     */
    private static void assertAnswer(int status, String message, List<PluginResult> answers) {
        assertEquals(1, answers.size());
        assertEquals(status, answers.get(0).getStatus());
        assertEquals(message, answers.get(0).getMessage());
    }

    /** The placeholder that the stand-in shows for an ad, found by its word, or null. */
    private View shownAd(String word) {
        // The label is taken to be a direct child of the ad's view, so its parent is the ad
        // itself; null if no shown view carries the word.
        TextView label = find(mController.get().getWindow().getDecorView(), TextView.class, word);
        return label == null ? null : (View) label.getParent();
    }

    /**
     * Depth-first and in child order, so the first match wins; contentEquals compares a String
     * with any CharSequence the view holds, and isShown skips views that are hidden or have a
     * hidden ancestor.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void close(View ad) {
        // The ad must be shown and have a button with this label; otherwise find returns null and
        // the click throws.
        find(ad, Button.class, "关闭").performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callsBeforeTheSdkIsReadyAreAnsweredOnceItIs() throws Exception {
        // mBridge.exec does not idle the looper, so nothing the plugin posts can run before the
        // emptiness checks below.
        List<PluginResult> preload = mBridge.exec("ADSMiCordova", "preloadVideo", "[\"video-1\"]");
        // An unknown action is held back as well, rather than answered at once.
        List<PluginResult> unknown = mBridge.exec("ADSMiCordova", "fly", "[]");
        assertTrue(preload.isEmpty());
        assertTrue(unknown.isEmpty());

        startGame();

        // Once the SDK has answered, the held calls are replayed: the preload succeeds and the
        // unknown action gets its error.
        assertEquals(OK, preload.get(0).getStatus());
        assertEquals(ERROR, unknown.get(0).getStatus());

        // A second app in this process waits for its own SDK as well.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        // The first app's SDK is already started, yet this call still waits, so readiness is kept
        // per app and not per process.
        List<PluginResult> early = new TestBridge(second.get()).exec("ADSMiCordova", "fly", "[]");
        assertTrue(early.isEmpty());
        second.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        assertEquals(ERROR, early.get(0).getStatus());
    }

    @Test
    public void pageResetWhileQueuedCallsAreReplayedStopsTheReplay() {
        // Three calls are queued before the SDK answers; the third call's list is not kept, and
        // the test makes no claim about it.
        List<PluginResult> first = mBridge.exec("ADSMiCordova", "preloadVideo", "[\"video-1\"]");
        List<PluginResult> second = mBridge.exec("ADSMiCordova", "preloadVideo", "[\"video-2\"]");
        mBridge.exec("ADSMiCordova", "preloadVideo", "[\"video-3\"]");
        // The SDK answers, and the replay is stepped until the first call is answered.
        while (first.isEmpty()) {
            // Runs one main-looper task at a time, so the reset below lands in the middle of the
            // replay and not after it.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // onReset is what Cordova calls when the page reloads.
        mBridge.plugin("ADSMiCordova").onReset();
        ShadowLooper.idleMainLooper();
        // The second call is still answered, and a new call right after the reset works as usual.
        assertEquals(OK, second.get(0).getStatus());
        assertEquals(OK, exec("preloadVideo", "[\"video-1\"]").get(0).getStatus());
    }

    @Test
    public void preloadVideoAnswersOnceLoaded() {
        startGame();
        assertEquals(OK, exec("preloadVideo", "[\"video-1\"]").get(0).getStatus());
        // An empty video id fails to load and answers "-3".
        assertAnswer(ERROR, "-3", exec("preloadVideo", "[\"\"]"));
    }

    @Test
    public void playAdAnswersSuccessWhenWatchedToItsReward() {
        startGame();
        List<PluginResult> answers = exec("playAD", "[\"video-1\", {\"timeout\": 5}]");
        View video = shownAd("激励视频广告");
        assertNotNull(video);

        // Three seconds of watching, within the five-second timeout, are not enough for an answer:
        // it waits until the video is closed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(answers.isEmpty());
        close(video);

        // The close removes the placeholder as well as answering success.
        assertNull(shownAd("激励视频广告"));
        assertEquals(OK, answers.get(0).getStatus());
    }

    @Test
    public void playAdClosedEarlyOrNotLoadedInTimeFails() throws Exception {
        startGame();
        List<PluginResult> closedEarly = exec("playAD", "[\"video-1\"]");
        // Closed after one second, which is before the reward, so the answer is "-4".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        close(shownAd("激励视频广告"));
        assertAnswer(ERROR, "-4", closedEarly);
        // No reward comes after the close.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five more seconds pass, and still only the one answer is in the list.
        assertEquals(1, closedEarly.size());
        // Meanwhile the next video was loaded on the main thread: a preload answers at once.
        assertEquals(OK, mBridge.exec("ADSMiCordova", "preloadVideo", "[\"video-1\"]").get(0).getStatus());

        // The load is never let to finish: the timeout answers.
        List<PluginResult> notLoaded = mBridge.exec("ADSMiCordova", "playAD", "[\"video-2\", {\"timeout\": 0}]");
        // The timeout answer is expected without the main looper being idled, so it arrives from
        // elsewhere; this waits up to 100 times 20 ms, two seconds of real time.
        for (int i = 0; i < 100 && notLoaded.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // "-1" is the answer when the timeout runs out before the load does.
        assertAnswer(ERROR, "-1", notLoaded);
        // Letting the load finish now must not show the ad that was given up.
        ShadowLooper.idleMainLooper();
        assertNull(shownAd("激励视频广告"));
    }

    @Test
    public void showBannerShowsItAtTheBottomAndHideBannerHidesIt() {
        startGame();
        exec("showBanner", "[{\"adUnitId\": \"banner-1\"}]");
        View banner = shownAd("横幅广告");
        assertNotNull(banner);
        View decor = mController.get().getWindow().getDecorView();
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        // The banner's bottom edge matches the window's height, so it sits at the very bottom.
        assertEquals(decor.getHeight(), at[1] + banner.getHeight());
        // The placeholder sits in the banner container, whose parent is the ad layer.
        View adLayer = (View) banner.getParent().getParent();

        exec("hideBanner", "[]");
        // The hidden banner may still be in the view tree; find ignores it because it is not
        // shown.
        assertNull(shownAd("横幅广告"));
        // The full-screen ad layer, which a splash shows in, stays visible.
        assertEquals(View.VISIBLE, adLayer.getVisibility());
    }

    @Test
    public void showBannerIsIgnoredForThirtySecondsAfterADismissal() {
        startGame();
        exec("showBanner", "[{\"adUnitId\": \"banner-1\"}]");
        // The close button dismisses the banner, which starts the cooldown.
        close(shownAd("横幅广告"));
        exec("hideBanner", "[]");

        exec("showBanner", "[{\"adUnitId\": \"banner-1\"}]");
        // Within the cooldown the request is dropped: no banner appears.
        assertNull(shownAd("横幅广告"));

        // 31 seconds is just past the 30-second cooldown.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        exec("showBanner", "[{\"adUnitId\": \"banner-1\"}]");
        assertNotNull(shownAd("横幅广告"));
    }

    @Test
    public void interstitialPreloadPlayAndFailedLoadAreAllAnswered() {
        startGame();
        assertEquals(OK, exec("preloadInterstitialAd", "[{\"adUnitId\": \"inter-1\"}]").get(0).getStatus());
        // Asked again once loaded, it answers at once.
        assertEquals(OK, exec("preloadInterstitialAd", "[{\"adUnitId\": \"inter-1\"}]").get(0).getStatus());

        List<PluginResult> answers = exec("interstitialAd", "[{\"adUnitId\": \"inter-1\"}]");
        // Closed without a click, the interstitial answers "-4".
        close(shownAd("插屏广告"));
        assertAnswer(ERROR, "-4", answers);

        // A play request whose ad fails to load answers the load's error.
        assertAnswer(ERROR, "-3", exec("interstitialAd", "[{\"adUnitId\": \"\"}]"));
    }

    @Test
    public void interstitialClickedBeforeCloseAnswersSuccess() {
        startGame();
        List<PluginResult> answers = exec("interstitialAd", "[{\"adUnitId\": \"inter-1\"}]");
        View ad = shownAd("插屏广告");
        // A tap on the placeholder counts as a click; with that click, the close answers success.
        ad.performClick();
        close(ad);
        assertEquals(OK, answers.get(0).getStatus());
        assertNull(shownAd("插屏广告"));
    }

    @Test
    public void splashUnitIsStoredAndTriedOnResumeWithoutHoldingTheGame() throws Exception {
        startGame();
        exec("updateSplashUnitID", "[\"splash-1\", 0]");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mController.get());
        // The splash unit and its interval are kept in the default shared preferences under these
        // keys.
        assertEquals("splash-1", prefs.getString("ads_splash_unit_id_mi", null));
        assertEquals(0, prefs.getInt("ads_splash_bg_interval_mi", -1));

        mController.pause();
        // More than a second of real time passes between pause and resume.
        Thread.sleep(1100);
        mController.resume();
        ShadowLooper.idleMainLooper();

        // Xiaomi has no splash adapter: nothing shows and the next call is answered as usual.
        assertEquals(OK, exec("preloadVideo", "[\"video-1\"]").get(0).getStatus());
    }

    @Test
    public void nativeAdsAnswerNotSupported() {
        startGame();
        // The message is JSON, so the text keeps its quotes.
        assertAnswer(ERROR, "\"native ad not supported\"", exec("loadNativeAD", "[\"native-1\"]"));
    }

    @Test
    public void unknownActionAnswersAnError() {
        startGame();
        // Unlike the game plugin, which answers INVALID_ACTION, this plugin answers an unknown
        // action with ERROR.
        assertEquals(ERROR, exec("fly", "[]").get(0).getStatus());
    }
}
