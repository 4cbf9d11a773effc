/*
 * Bridges JavaScript actions to the MiCommplatform SDK as a Cordova plugin. execute dispatches on
 * the action name. setEventListener stores a callback that is kept open, and raiseJSEvent reuses
 * it to push login results and errors as [name, data] results. Login, purchase and exit hand the
 * current activity to the SDK and answer later from its listeners, while init and
 * completeTransaction answer success at once.
 */
package lantanix.plugins.xiaomi;

import android.os.Handler;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMCordova extends CordovaPlugin {
    private final static String TAG = "XMCordova";
    private static final String SDK_NAME = "xiaomi";
    /**
     * Null until setEventListener runs and again after onReset, and any event raised while it is
     * null is dropped.
     */
    private CallbackContext m_eventCallbackContext = null; //JS事件回调，如登录、错误
    private static String mMiAppID;
    public static boolean miSplashEnd;

    /**
     * While this is false, Login returns an error instead of calling the SDK.
     */
    private static boolean sInitSucceeded = true;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("setEventListener")){
            m_eventCallbackContext = callbackContext;
            return true;
        }
        // Accepted with no work done and without answering the callback.
        if(action.equals("setRoleData")){
            return true;
        }
        if(action.equals("exit")){
            this.exit(args, callbackContext);
            return true;
        }
        if(action.equals("login")){
            this.Login(args, callbackContext);
            return true;
        }
        if(action.equals("purchase")){
            purchase(args, callbackContext);
            return true;
        }
        if(action.equals("init")){
            init(args, callbackContext);
            return true;
        }
        if(action.equals("completeTransaction")){
            completeTransaction(args, callbackContext);
            return true;
        }
        // Returning false makes Cordova report the action as invalid to JavaScript.
        return false;
    }

    private void init(JSONArray data, CallbackContext callbackContext) throws JSONException {
        callbackContext.success();
    }

    private void Login(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if(!sInitSucceeded){
            // The direct callback gets the error at once, and an onError event follows one second
            // later through a Handler on the calling thread's Looper.
            callbackContext.error(-401);
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    raiseJSError(-401, "login failed:sdk not yet initialized, wait for 1 second");
                }
            }, 1000);
            return;
        }

        // The first argument is optional. Only an object with userAgreementAccepted true tells the
        // SDK of the agreement before login.
        JSONObject jo = args.optJSONObject(0);
        if(jo != null && jo.optBoolean("userAgreementAccepted", false)){
            MiCommplatform.getInstance().onUserAgreed(cordova.getActivity());
        }

        // The login outcome never reaches callbackContext. It arrives only as an onLogin or
        // onError event, so JavaScript must call setEventListener first to see it.
        MiCommplatform.getInstance().miLogin(cordova.getActivity(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo){
                switch(code){
                    default:
                        raiseJSError(-401, "MI_ERROR_LOGIN");
                        break;
                    // Code -12 gets its own message and any other nonzero code gets
                    // MI_ERROR_LOGIN, both with errCode -401.
                    case -12:
                        raiseJSError(-401, "MI_XIAOMI_PAYMENT_ERROR_CANCEL");
                        break;
                    case 0:
                        String uid = accountInfo.getUid();
                        String session = accountInfo.getSessionId();
                        // The onLogin data holds sdkName, session, uid and appid, all as strings.
                        Map<String, String> result = new HashMap<String,String>(4);
                        result.put("sdkName", SDK_NAME);
                        result.put("session", session);
                        result.put("uid", uid);
                        result.put("appid", mMiAppID);
                        raiseJSEvent("onLogin", result);
                        break;
                }
            }
        });
    }

    private void purchase(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONArray args2 = args.getJSONArray(0);
        args2.getString(0);
        // args[0] must be an array holding the order id at index 1 and the price at index 2. A
        // missing entry throws JSONException out of execute.
        final String cpOrderID = args2.getString(1);
        final String price = args2.getString(2);
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpOrderID);
        miBuyInfo.setCpUserInfo(mMiAppID);
        // The price must be integer text: "600" gives an amount of 600, while "6.00" makes
        // parseInt throw NumberFormatException.
        miBuyInfo.setAmount(Integer.parseInt(price));
        MiCommplatform.getInstance().miUniPay(cordova.getActivity(), miBuyInfo,
                new OnPayProcessListener(){
                    @Override
                    public void finishPayProcess(int code) {
                        switch (code) {
                            case 0:
                                //支付成功
                                callbackContext.success("ok");
                                break;
                            case -18004:
                                //支付取消
                                Log.e(TAG, "支付取消，cpOrderID:" + cpOrderID);
                                if (callbackContext != null) {
                                    // JavaScript receives a cancel as an error list [-210,
                                    // message] and any other failure as [-220, SDK code].
                                    PluginResult status = new PluginResult(PluginResult.Status.ERROR, -210);
                                    PluginResult msg = new PluginResult(PluginResult.Status.ERROR, "支付取消");
                                    List<PluginResult> results = new ArrayList<PluginResult>(2);
                                    results.add(status);
                                    results.add(msg);
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, results);
                                    callbackContext.sendPluginResult(result);
                                }
                                break;
                            default:
                                //支付失败
                                Log.e(TAG, "支付失败:pay failed,cpOrderID:" + cpOrderID + ",message:" + code);
                                if (callbackContext != null) {
                                    PluginResult status = new PluginResult(PluginResult.Status.ERROR, -220);
                                    PluginResult msg = new PluginResult(PluginResult.Status.ERROR, code);
                                    List<PluginResult> results = new ArrayList<PluginResult>(2);
                                    results.add(status);
                                    results.add(msg);
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, results);
                                    callbackContext.sendPluginResult(result);
                                }
                                break;
                        }
                    }
                });
    }

    @Override
    public void onReset(){
        super.onReset();
        // Clears the event callback when Cordova resets the plugin on a page reload or navigation,
        // so later events do not go to the old page's callback.
        if(m_eventCallbackContext != null){
            m_eventCallbackContext = null;
        }
    }

    private void raiseJSEvent(String eventName, Map<String,String> data){
        if(m_eventCallbackContext == null)
            return;
        // The result is multipart, with the event name first and the data second, and the data
        // part is omitted when null.
        PluginResult name = new PluginResult(PluginResult.Status.OK, eventName);
        List<PluginResult> results = new ArrayList<PluginResult>(2);
        results.add(name);
        if(data != null){
            results.add(new PluginResult(PluginResult.Status.OK, new JSONObject(data)));
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, results);
        // Keeping the callback lets the same JavaScript listener receive every later event.
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    private void raiseJSError(int errCode, String errMessage){
        Map<String,String> data = new HashMap<String,String>(2);
        // errCode is sent as a string, so -401 becomes "-401".
        data.put("errCode", Integer.toString(errCode));
        data.put("errMessage", errMessage);
        raiseJSEvent("onError", data);
    }

    private void completeTransaction(JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Xiaomi's payment has no completing step.
        callbackContext.success();
    }


    private void exit(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        MiCommplatform.getInstance().miAppExit(cordova.getActivity(), new OnExitListner() {
            @Override
            public void onExit(int code) {
                // 10001: user confirmed exit
                if (10001 == code) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getActivity().finish();
                        }
                    });
                } else {
                    callbackContext.success();
                }
            }
        });
    }

}
