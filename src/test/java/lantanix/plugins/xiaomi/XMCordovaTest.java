/*
 * Calls the Xiaomi game plugin through a TestBridge and checks its answers and the events sent to
 * the game's listener. Each test starts MainActivity in full and registers the event listener
 * first, so every event the plugin raises lands in mEvents. Payment outcomes are chosen through
 * TestPayments, which replaces a static SDK instance; it is put back after each test so that no
 * answer carries over into the next one.
 */
package lantanix.plugins.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.xiaomi.gamecenter.sdk.TestPayments;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** XMCordova as a game's JavaScript calls it, through the game-SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XMCordovaTest {
    private MainActivity mActivity;
    private TestBridge mBridge;
    /**
     * The listener's callback is kept, so each event is added to this same list.
     */
    private List<PluginResult> mEvents;

    @Before
    public void startGame() throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mBridge = new TestBridge(mActivity);
        mEvents = mBridge.exec("XMCordova", "setEventListener", "[]");
    }

    @After
    public void resetPayments() {
        // The payment answer is held in a static field, so without this reset it would leak into
        // later tests.
        TestPayments.reset();
    }

    private List<PluginResult> exec(String action, String args) {
        List<PluginResult> answers = mBridge.exec("XMCordova", action, args);
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /**
     * An event is a two-part message, the event name and then its data as JSON text; keepCallback
     * must be true, or the listener would stop after one event.
     */
    private static JSONObject eventData(PluginResult event, String name) throws Exception {
        assertEquals(PluginResult.MESSAGE_TYPE_MULTIPART, event.getMessageType());
        assertEquals(name, event.getMultipartMessage(0).getStrMessage());
        assertTrue(event.getKeepCallback());
        return new JSONObject(event.getMultipartMessage(1).getMessage());
    }

    /** The error of a payment that did not go through: [code, detail]. */
    private static void assertPayError(List<PluginResult> answers, String code, String detail) {
        assertEquals(1, answers.size());
        PluginResult answer = answers.get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        // The code part is compared as sent; the detail is JSON, so a text detail keeps its
        // quotes.
        assertEquals(code, answer.getMultipartMessage(0).getMessage());
        assertEquals(detail, answer.getMultipartMessage(1).getMessage());
    }

    @Test
    public void loginWithConsentRaisesOnLogin() throws Exception {
        // userAgreementAccepted true stands for the game's consent; login then succeeds.
        exec("login", "[{\"userAgreementAccepted\": true}]");

        assertEquals(1, mEvents.size());
        JSONObject login = eventData(mEvents.get(0), "onLogin");
        assertEquals("xiaomi", login.getString("sdkName"));
        // The uid and session must be non-empty, whatever their values are.
        assertFalse(login.getString("uid").isEmpty());
        assertFalse(login.getString("session").isEmpty());
    }

    @Test
    public void loginWithoutConsentRaisesOnError() throws Exception {
        exec("login", "[]");

        JSONObject error = eventData(mEvents.get(0), "onError");
        // Without consent, login raises onError with code -401 instead of an answer to the call.
        assertEquals("-401", error.getString("errCode"));
        assertEquals("MI_ERROR_LOGIN", error.getString("errMessage"));
    }

    @Test
    public void unpaidPurchaseAnswersMinus220WithTheSdkCode() {
        // With no payment answer set, the SDK reports -1 (unpaid), which the plugin answers as
        // -220 with -1 as the detail.
        assertPayError(exec("purchase", "[[\"gem\", \"order-1\", \"600\"]]"), "-220", "-1");
    }

    @Test
    public void purchaseAnswersPaidCancelledAndBadPrice() {
        // PAID, which is 0, makes the plugin answer success with the text "ok".
        TestPayments.answer(TestPayments.PAID);
        List<PluginResult> paid = exec("purchase", "[[\"gem\", \"order-2\", \"600\"]]");
        assertEquals(1, paid.size());
        assertEquals(PluginResult.Status.OK.ordinal(), paid.get(0).getStatus());
        assertEquals("ok", paid.get(0).getStrMessage());

        TestPayments.answer(TestPayments.CANCELLED);
        // The SDK's cancel code, -18004, becomes -210 with a text detail.
        assertPayError(exec("purchase", "[[\"gem\", \"order-3\", \"600\"]]"), "-210", "\"支付取消\"");

        // Not an integer price: the bridge answers an error, the app goes on.
        List<PluginResult> badPrice = exec("purchase", "[[\"gem\", \"order-4\", \"6.00\"]]");
        assertEquals(1, badPrice.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), badPrice.get(0).getStatus());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void exitConfirmedFinishesTheActivity() {
        List<PluginResult> answers = exec("exit", "[]");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Confirming the exit dialog finishes the activity and sends no answer to the call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(mActivity.isFinishing());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void exitCancelledAnswersSuccessAndKeepsPlaying() {
        List<PluginResult> answers = exec("exit", "[]");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(mActivity.isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
    }

    @Test
    public void otherActionsAnswerAsTheGameExpects() {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("init", "[]").get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("completeTransaction", "[\"order-1\"]").get(0).getStatus());
        // setRoleData sends no answer at all.
        assertTrue(exec("setRoleData", "[{\"roleId\": \"1\"}]").isEmpty());
        // An unknown action is answered with INVALID_ACTION, not ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("fly", "[]").get(0).getStatus());
    }
}
