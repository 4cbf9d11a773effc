/*
 * Bridges JavaScript ad requests to an ad SDK adapter that a subclass supplies through the create*
 * factories and getBannerADType. Until OnInitSuccess, execute queues every call. OnInitSuccess
 * first tries a splash ad, and once that closes or fails it replays the queue one call per
 * message-loop turn; after that, most actions read their arguments and hop to the UI thread.
 * Interstitials, rewarded videos and banners each keep one cache item per placement ID. An events
 * handler bound to that item receives the adapter's load, show, click and close events and answers
 * the stored CallbackContexts. The splash unit ID and background interval live in default
 * SharedPreferences under keys suffixed with getPluginName, and onResume uses them to decide
 * whether to show a splash.
 */
package cordova.plugins.ads;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADPluginBase extends CordovaPlugin {

    private final static String TAG = "ADPluginBase";
    // 广告展示失败的错误代码
    public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    public static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    public static final int AD_ERROR_CODE_ERROR = -3;
    public static final int AD_ERROR_CODE_USER_CANCELED = -4;
    // 启动广告，在后台停留超过多少秒后回到前台时显示启动广告
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300;
    // SDK是否已初始化完成
    private boolean mSDKInitialized = false;
    // SDK初始化完成前缓存的调用队列
    // Filled on the bridge thread and drained on the UI thread, under this plugin's lock.
    private Queue<ExecQueueItem> mExecQueue = null;
    // 插件被销毁后重新启动的标记
    private static boolean mRestarted = false;

    //region Banner广告
    public static final int BANNER_AD_TYPE_SHOW = 1;
    /**
     * The banner type chosen by getBannerADType decides how BannerADEventsHandler shows and hides.
     * SHOW calls the adapter's Show and toggles the shared banner container's visibility. VIEW
     * adds the adapter's view to the ad container. SHOW_DISPOSE shows like SHOW but disposes the
     * adapter on hide. DATA has no branch in showBanner or hideBanner, so both throw
     * UnsupportedOperationException for it.
     */
    public static final int BANNER_AD_TYPE_VIEW = 2;
    public static final int BANNER_AD_TYPE_DATA = 3;
    public static final int BANNER_AD_TYPE_SHOW_DISPOSE = 4;

    /**
     * Also has no case in BannerADEventsHandler, so a handler built with this value throws from
     * showBanner and hideBanner.
     */
    public static final int BANNER_AD_NOT_SUPPORTED = 0;

    /**
     * Seconds a loaded banner stays reusable: onLoadSuccess sets expireTime to load time plus
     * cacheTTL * 1000, so 60 gives 60000 ms.
     */
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;

    /**
     * Created once by GetADContainer as a full-screen LinearLayout added on top of the activity
     * content; it hosts the banner container, VIEW banners and splash ads.
     */
    private LinearLayout mADContainer = null;
    /**
     * Child of mADContainer built lazily by GetBannerContainer and shared by every SHOW-type
     * banner, whose visibility hideBanner_show toggles.
     */
    private LinearLayout mBannerContainer = null;
    /**
     * Last placement passed to ShowBanner; the hideBanner action and onReset hide only this one.
     */
    private String mBannerPlacementID;

    /**
     * Set in onPause and read in onResume to measure time spent in the background; stays null
     * until the first pause.
     */
    private Date mPauseTime = null;
    /**
     * Epoch milliseconds of the last normal splash close. Because it starts at 0, onResume's
     * ten-second check passes until a splash has closed once.
     */
    private long mPopADCloseTime = 0;

    /**
     * Seconds; 0 turns off the cooldown check in the showBanner action.
     */
    private long mBannerCooldown = 0;

    /**
     * Epoch milliseconds before which showBanner calls are dropped; only onBannerDismissed moves
     * it forward.
     */
    private long mNextBannerCooldownTime = 0;

    /**
     * @param mBannerCooldown Banner冷却时间，单位秒
     */
    public void setBannerCooldown(long mBannerCooldown) {
        this.mBannerCooldown = mBannerCooldown;
    }

    /**
     * Called from BannerADEventsHandler.onClose. With a cooldown of 30, a close at time t makes
     * every showBanner up to t + 30000 ms return without showing.
     */
    protected void onBannerDismissed() {
        if (mBannerCooldown > 0) {
            mNextBannerCooldownTime = System.currentTimeMillis() + mBannerCooldown * 1000;
        }
    }

    //endregion

    //region 激励视频多个预加载开关
    private boolean mRewardedVideoAllowMultiplePreload = false;

    /**
     * 对于广告平台接口支持的情况下，允许同时加载多个视频广告
     */
    protected void setRewardedVideoAllowMultiplePreload() {
        // Once set there is no way to clear it; preloadNextVideo reads it through
        // rewardedVideoAllowMultiplePreload.
        mRewardedVideoAllowMultiplePreload = true;
    }

    /**
     * When false, preloadNextVideo starts a load only while no video is loaded or playing for that
     * placement.
     */
    protected boolean rewardedVideoAllowMultiplePreload() {
        return mRewardedVideoAllowMultiplePreload;
    }

    //endregion

    //region 广告平台接口
    private static class SDKADAdapterBase {
        /**
         * These fields stay empty until setParameters runs, and every shown caller runs it before
         * the adapter's Load or Show.
         */
        protected CordovaInterface cordova;
        protected ADPluginBase plugin;
        protected String mPlacementID;
        protected IADEventsHandler mCallback;
        protected String mUIName;

        /**
         * Copies the plugin's cordova so the adapter can reach the activity. uiName is null for
         * interstitial, video and splash adapters and comes from JavaScript only for banners and
         * native ads.
         */
        public void setParameters(ADPluginBase plugin, String placementID, String uiName, IADEventsHandler callback) {
            this.plugin = plugin;
            this.cordova = plugin.cordova;
            this.mPlacementID = placementID;
            this.mCallback = callback;
            this.mUIName = uiName;
        }
    }

    /**
     * Adapters report their lifecycle through this interface. Each shown handler forwards the
     * no-argument onClose to onClose(boolean) with its stored click flag; the video handler treats
     * that flag as the reward result.
     */
    public interface IADEventsHandler {
        void onLoadSuccess();

        void onLoadFailed(int errCode, String errMsg);

        void onShow();

        void onShowFailed(int errCode, String errMsg);

        void onClick();

        void onClose(boolean clicked);

        void onClose();
    }

    /**
     * 该广告平台是否支持Banner广告
     *
     * @return 支持则返回BANNER_AD_TYPE_*，不支持返回BANNER_AD_NOT_SUPPORTED
     */
    protected abstract int getBannerADType();

    /**
     * Banner广告接口，所有的Banner广告必须继承与该类
     */
    public static abstract class BannerADBase extends SDKADAdapterBase {
        /**
         * ShowBanner fills this with the plugin's shared banner container before calling Load.
         */
        private ViewGroup mBannerContainer;
        /**
         * Becomes true the first time the adapter calls GetBannerContainer and never resets.
         */
        private boolean mContainerUsed = false;

        public boolean containerUsed() {
            return mContainerUsed;
        }

        /**
         * Hands the adapter the container that ShowBanner_Show later makes visible.
         */
        protected ViewGroup GetBannerContainer() {
            mContainerUsed = true;
            return mBannerContainer;
        }

        /**
         * 加载, 对于getBannerADType返回BANNER_AD_TYPE_SHOW的情况，可以直接使用mBannerContainer在其中显示Banner
         */
        protected abstract void Load();

        /**
         * 【BANNER_AD_TYPE_VIEW】获得Banner的View
         *
         * @return banner view，注意view必须没有被add到其他容器中
         */
        protected abstract View getBannerView();

        /**
         * 【BANNER_AD_TYPE_SHOW】显示Banner
         */
        protected abstract void Show();

        /**
         * 【BANNER_AD_TYPE_SHOW、BANNER_AD_TYPE_VIEW】是否有onShow事件回调，如果没有，则在显示后直接回调onShow
         *
         * @return 是否有onShow事件回调
         */
        protected abstract boolean hasOnShowEvent();

        /**
         * 销毁Banner，对于不再显示的Banner，调用Dispose，然后不可以再调用Show
         */
        protected abstract void Dispose();
    }

    /**
     * 全屏广告接口，所有的全屏广告必须继承于该类
     */
    public static abstract class InterstitialADBase extends SDKADAdapterBase {
        /**
         * 加载该广告，所有其他接口调用之前，该接口必须已被调用过。
         */
        protected abstract void Load();

        /**
         * 显示该广告
         */
        protected abstract void Show();

        /**
         * 销毁该广告
         */
        protected abstract void Dispose();
    }

    /**
     * 激励视频接口，所有的激励视频广告必须继承于该类
     */
    public static abstract class RewardedVideoADBase extends SDKADAdapterBase {
        /**
         * 加载该广告，所有其他接口调用之前，该接口必须已被调用过。
         */
        protected abstract void Load();

        /**
         * 显示该广告
         */
        protected abstract void Show();

        /**
         * 销毁该广告
         */
        protected abstract void Dispose();

        /**
         * 激励视频缓存排序，分数小的缓存优先显示
         */
        public int getSortScore() {
            // With the default of 0 every score ties, and because List.sort is stable,
            // pickBestVideoForPlay then returns videos in load order.
            return 0;
        }

    }

    /**
     * 开屏广告接口
     */
    public static abstract class SplashADBase extends SDKADAdapterBase {

        /**
         * 显示该广告
         *
         * @param viewGroup 广告的容器
         */
        protected abstract void Show(ViewGroup viewGroup);

        /**
         * 销毁该广告
         */
        protected abstract void Dispose();
    }

    /**
     * 原生自定义广告接口
     */
    public abstract class NativeADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void notifyADShow();

        protected abstract void notifyADClick();

        protected abstract void notifyADClose();

    }

    /**
     * Callers treat a null result as unsupported. Interstitial and video report
     * AD_ERROR_CODE_ERROR, splash runs its close callback, native reports "native ad not
     * supported", and banner stops before loading.
     */
    protected abstract BannerADBase createBanner();

    protected abstract InterstitialADBase createInterstitial();

    protected abstract SplashADBase createSplash();

    protected abstract RewardedVideoADBase createVideo();

    protected abstract NativeADBase createNative();

    /**
     * Used as the suffix of the SharedPreferences keys, so plugins with different names keep
     * separate splash settings.
     */
    protected abstract String getPluginName();

    //endregion

    //region 自定义广告

    private interface INativeADLoadedEvents {
        void onLoadSuccess(NativeADBase ad);

        void onLoadFailed(String errMsg);
    }

    private void onNativeEvent(String action, JSONArray data) {

    }

    /**
     * Answers the JavaScript call with success once the adapter loads, or with the adapter's error
     * message on failure.
     */
    private void loadNativeAD(String placementId, CallbackContext callbackContext) {
        loadNativeAD(placementId, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
                callbackContext.success();
            }

            @Override
            public void onLoadFailed(String errMsg) {
                callbackContext.error(errMsg);
            }
        });
    }

    private void ShowNativeBanner(String placementID, String uiName) {
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {

            }

            @Override
            public void onLoadFailed(String errMsg) {

            }
        });
    }

    /**
     * Builds a fresh adapter on every call and forwards only its load result; the other events go
     * to empty methods, and the adapter is not stored.
     */
    private void loadNativeAD(String placementID, String uiName, INativeADLoadedEvents callbacks) {
        final NativeADBase ad = createNative();
        if (ad == null) {
            callbacks.onLoadFailed("native ad not supported");
            return;
        }
        ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
            @Override
            public void onLoadSuccess() {
                callbacks.onLoadSuccess(ad);
            }

            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                callbacks.onLoadFailed(errMsg);
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose(boolean clicked) {

            }

            @Override
            public void onClose() {

            }
        });
        // The adapter is expected to answer through onLoadSuccess or onLoadFailed on the handler
        // above.
        ad.Load();
    }

    /**
     * Snapshot of one execute call held until the SDK is ready; the callback context is answered
     * only when the call is replayed.
     */
    class ExecQueueItem {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    //endregion

    @Override
    public synchronized boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // SDK尚未初始化完成时，将接口调用缓存起来，等待初始化完成后调用
        if (!mSDKInitialized) {
            // Also recreates the queue after onReset has dropped it while the SDK is still
            // uninitialized.
            if (mExecQueue == null) {
                mExecQueue = new ArrayDeque<>();
            }
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            // Returning true tells Cordova the action is handled, although it runs only when
            // InvokeNextQueuedExecItem replays it.
            return true;
        }
        // Arguments are read here on the calling thread so a JSONException reaches Cordova before
        // any work is posted to the UI thread.
        switch (action) {
            case "preloadVideo": {
                final String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadVideo(placementId, callbackContext, null, 0);
                    }
                });
            }
            break;
            case "playAD": {
                final String placementId = args.getString(0);
                JSONObject params = args.optJSONObject(1);
                // The timeout arrives in seconds and is converted to milliseconds: {"timeout": 5}
                // gives 5000. A missing key or missing params object both give 12000.
                final long finalTimeout = params != null ? params.optLong("timeout", 12) * 1000 : 12000;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowVideo(placementId, callbackContext, finalTimeout);
                    }
                });
            }
            break;
            case "showBanner": {
                JSONObject args0 = args.getJSONObject(0);
                final String placementId = args0.getString("adUnitId");
                // Omitted fields fall back to a 60-second cache, the SHOW type and a null uiName.
                final int cacheTTL = args0.optInt("cacheTTL", ADPluginBase.BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType = args0.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                final String uiName = args0.optString("uiName", null);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cooldown of 0 skips the check. Otherwise a request at or before
                        // mNextBannerCooldownTime is dropped, and showBanner never answers its
                        // callback.
                        if (0 != mBannerCooldown && System.currentTimeMillis() <= mNextBannerCooldownTime) {
                            // 处于冷却状态
                            return;
                        }
                        // The JavaScript bannerType only picks between the adapter path and the
                        // native path; other values do nothing. How the adapter's banner is shown
                        // is decided separately by getBannerADType.
                        if (BANNER_AD_TYPE_SHOW == bannerType) {
                            ShowBanner(placementId, cacheTTL, uiName);
                        } else if (BANNER_AD_TYPE_VIEW == bannerType) {
                            ShowNativeBanner(placementId, uiName);
                        }
                    }
                });
            }
            break;
            // Takes no arguments and always targets the last shown placement.
            case "hideBanner":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HideBanner(mBannerPlacementID);
                    }
                });
                break;
            // Passing the callback as the complete callback makes the ad show as soon as it loads.
            // preloadInterstitialAd passes it as a load callback instead.
            case "interstitialAd": {
                JSONObject args0 = args.getJSONObject(0);
                final String placementId = args0.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, null, callbackContext);
                    }
                });
            }
            break;
            case "preloadInterstitialAd": {
                JSONObject args0 = args.getJSONObject(0);
                final String placementId = args0.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, callbackContext, null);
                    }
                });
            }
            break;
            // Runs on the bridge thread without touching views. The second argument defaults to
            // 300 seconds when absent.
            case "updateSplashUnitID":
                // 用于开屏广告
                updateSplashUnitID(args.getString(0), args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL));
                break;
            case "loadNativeAD": {
                String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID, callbackContext);
                    }
                });
            }
            break;
            // Both events take the same route and are not answered here.
            case "onNativeShow":
            case "onNativeClick":
                onNativeEvent(action, args);
                break;
            default:
                // 不支持的接口
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }
        return true;
    }

    /**
     * Writing null through SharedPreferences.Editor removes the key, so an empty or null ID makes
     * TryShowSplashAD find no unit and skip the splash.
     */
    private void updateSplashUnitID(String adUnitID, int intervalSeconds) {
        String strKey = "ads_splash_unit_id_" + getPluginName();
        String strIntervalKey = "ads_splash_bg_interval_" + getPluginName();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        sp
                .edit()
                .putString(strKey, adUnitID == null || adUnitID.isEmpty() ? null : adUnitID)
                .putInt(strIntervalKey, intervalSeconds)
                .apply();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // 记录进入后台的时间
        mPauseTime = new Date();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static, so it is shared by every instance of this class. After any destroy, the next
        // onResume with an initialized SDK shows a splash regardless of time spent away.
        mRestarted = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // 只有SDK初始化完成之后才能考虑显示广告
        if (mSDKInitialized) {
            // Stays 0 if the app was never paused, so only mRestarted can trigger the splash then.
            int intervalSeconds = 0;
            if (mPauseTime != null) {
                // 计算在后台停留的时间
                Date curDate = new Date();
                // Whole seconds in the background, truncated: paused at 10:00:00.900 and resumed
                // at 10:06:00 gives 359.
                intervalSeconds = (int) ((curDate.getTime() - mPauseTime.getTime()) / 1000);
                // 距离上次开屏广告关闭不足10秒，忽略
                int intervalClosePop = (int) ((curDate.getTime() - mPopADCloseTime) / 1000);
                if (intervalClosePop < 10) {
                    return;
                }
            }
            // Falls back to 300 seconds when updateSplashUnitID has never stored an interval.
            int adsSplashBgShowInterval = PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getInt("ads_splash_bg_interval_" + getPluginName(), ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
            // The comparison is strict: exactly 300 seconds away with the default does not show a
            // splash. The flag is cleared before the attempt, even if no splash unit is
            // configured.
            if (mRestarted || intervalSeconds > adsSplashBgShowInterval) {
                mRestarted = false;
                // Resume splashes need nothing to happen after they close, so the close callback
                // is empty.
                TryShowSplashAD(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    }

    /**
     * 打开开屏广告
     *
     * @param closeCallback 开屏广告关闭的时候调用
     */
    private void TryShowSplashAD(final Runnable closeCallback) {
        // closeCallback runs at once without a unit ID or an adapter, and otherwise on load
        // failure, show failure, an exception from Show and close. The adapter is disposed
        // after the callback, and only a normal close records mPopADCloseTime.
        String strKey = "ads_splash_unit_id_" + getPluginName();
        // A null value means no unit ID was stored, or updateSplashUnitID removed it.
        String strAdUnitID = PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getString(strKey, null);
        if (strAdUnitID == null) {
            // 没有设定unitID，表示没有开启开屏广告，直接回调
            closeCallback.run();
            return;
        }
        // A new adapter is created for each attempt and disposed by its own handler.
        final SplashADBase splash = createSplash();
        if (splash == null) {
            closeCallback.run();
            return;
        }
        // This handler owns the adapter's lifetime. The load-failure, show-failure and close paths
        // all dispose the adapter after running closeCallback.
        splash.setParameters(ADPluginBase.this, strAdUnitID, null, new IADEventsHandler() {

            // Per-attempt click flag that the no-argument onClose forwards.
            boolean mClicked = false;

            @Override
            public void onLoadSuccess() {

            }

            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                closeCallback.run();
                splash.Dispose();
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {
                closeCallback.run();
                splash.Dispose();
            }

            @Override
            public void onClick() {
                mClicked = true;
            }

            @Override
            public void onClose(boolean clicked) {
                // Only this path updates mPopADCloseTime, which onResume uses to skip a splash
                // right after this one closes.
                closeCallback.run();
                splash.Dispose();
                mPopADCloseTime = new Date().getTime();
            }

            @Override
            public void onClose() {
                onClose(mClicked);
            }
        });
        // GetADContainer creates the shared overlay on first use, so this runs on the UI thread in
        // the shown callers.
        try {
            splash.Show(GetADContainer());
        } catch (Exception e) {
            LOG.e(TAG, e.getLocalizedMessage());
            closeCallback.run();
        }
    }

    //region 全屏广告

    /**
     * 激励视频预加载缓存的最大值
     */
    public final int MAX_NUM_PRELOADED_VIDEOS = 2;

    /**
     * 插页广告缓存
     */
    private static class InterstitialCacheItem {
        String placementID;
        /**
         * loaded, playAfterLoaded and shown move through one lifecycle: set on load success, on a
         * play request and on Show, and all reset by CloseADWithError_posted.
         */
        boolean loaded;
        boolean rewarded;
        boolean playAfterLoaded;
        boolean shown;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
        CallbackContext completeCallback;
        InterstitialADEventsHandler eventsHandler;
        InterstitialADBase Interstitial;
    }

    /**
     * One handler serves one adapter lifetime of an item. After a close it is invalidated, so late
     * events from the disposed adapter are logged and ignored.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";
        private InterstitialCacheItem mItem;
        private boolean mInvalided = false;
        protected boolean mClicked = false;

        public InterstitialADEventsHandler(InterstitialCacheItem item) {
            mItem = item;
        }

        public void invalidate() {
            mInvalided = true;
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }
            // A second success for the same adapter is logged and dropped, so load callbacks are
            // never answered twice.
            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }
            mItem.loaded = true;
            if (!mItem.loadCallbacks.isEmpty()) {
                // The list is swapped out before iterating, so callbacks added while these run
                // land in a fresh list rather than the one being walked.
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<>();
                for (CallbackContext callback : callbacks) {
                    callback.success();
                }
            }
            // A play request that arrived before loading finished shows the ad now; shown keeps
            // PreloadInterstitialAd from calling Show again.
            if (mItem.playAfterLoaded) {
                mItem.shown = true;
                mItem.Interstitial.Show();
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            // A load failure ends the item through the same posted close path, failing every
            // waiting load and complete callback with errCode.
            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
                return;
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onClick() {
            // Not checked against invalidation; only onClose reads the flag.
            mClicked = true;
        }

        @Override
        public void onClose(boolean clicked) {
            LOG.d(TAG, "onClose");
            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }
            // The interstitial counts as successful only if it was clicked; otherwise the complete
            // callback gets AD_ERROR_CODE_USER_CANCELED (-4).
            if (clicked) {
                CloseADWithError(0, null);
            } else {
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
            }
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        private void CloseADWithError(final int errCode, final String errMsg) {
            // 延后到下一次消息循环中处理
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errCode, errMsg);
                }
            });
        }

        /**
         * Code 0 means success. A loaded ad answers the complete callback; an ad that never loaded
         * answers the pending load callbacks and a waiting play request.
         */
        private void CloseADWithError_posted(final int errCode, final String errMsg) {
            // A loaded ad answers only the complete callback. Its load callbacks were already
            // answered in onLoadSuccess.
            if (mItem.loaded) {
                if (mItem.completeCallback != null) {
                    if (errCode == 0) {
                        mItem.completeCallback.success();
                    } else {
                        mItem.completeCallback.error(errCode);
                    }
                }
            } else {
                if (!mItem.loadCallbacks.isEmpty()) {
                    List<CallbackContext> callbacks = mItem.loadCallbacks;
                    mItem.loadCallbacks = new ArrayList<>();
                    for (CallbackContext callback : callbacks) {
                        if (errCode == 0) {
                            callback.success();
                        } else {
                            callback.error(errCode);
                        }
                    }
                }
                // In this branch the complete callback receives error even when errCode is 0.
                if (mItem.completeCallback != null) {
                    mItem.completeCallback.error(errCode);
                }
            }
            // Leaves the item in place but resets it, so the next PreloadInterstitialAd sees a
            // null Interstitial and starts a new load.
            if (mItem.Interstitial != null) {
                mItem.Interstitial.Dispose();
            }
            // Invalidated before it is dropped, so any event the disposed adapter still sends is
            // ignored.
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;

            mItem.loaded = false;
            mItem.playAfterLoaded = false;
            mItem.shown = false;
            mItem.rewarded = false;
            mItem.Interstitial = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }


    }

    /**
     * 激励视频广告缓存
     */
    private static class VideoCacheItem {
        String placementID;
        /**
         * Back reference needed because the class is static; the video handler reaches the
         * plugin's onVideo* methods through it.
         */
        ADPluginBase plugin;
        boolean rewarded;
        boolean playAfterLoaded;
        /**
         * At most one adapter is playing and at most one is loading. Ready adapters wait in
         * loadedVideoList, and completeCallback holds the single pending play request.
         */
        RewardedVideoADBase playingVideo;
        RewardedVideoADBase loadingVideo;
        CallbackContext completeCallback;
        Timer showTimeoutTimer;
        List<RewardedVideoADBase> loadedVideoList = new ArrayList<>();
        List<CallbackContext> loadCallbacks = new ArrayList<>();

    }

    /**
     * Unlike the interstitial handler, one instance exists per video adapter. mVideo identifies
     * that adapter, so the plugin can check it against loadingVideo or playingVideo and ignore
     * stale events.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";
        private VideoCacheItem mItem;
        private boolean mInvalided = false;
        private RewardedVideoADBase mVideo;
        private boolean mClicked = false;
        /**
         * Tracks load success per adapter, because several adapters of one placement share a cache
         * item.
         */
        private boolean mLoaded = false;

        public VideoADEventsHandler(VideoCacheItem item) {
            mItem = item;
        }

        public void invalidate() {
            mInvalided = true;
        }

        private void CancelShowTimer() {
            if (mItem.showTimeoutTimer != null) {
                mItem.showTimeoutTimer.cancel();
                mItem.showTimeoutTimer = null;
            }
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }
            if (mLoaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }
            mLoaded = true;
            // mVideo stays null only when createVideo failed, and that path never reaches a load
            // success.
            mItem.plugin.onVideoLoadedSuccess(mItem, mVideo);
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            // Invalidated before forwarding, so a later close or failure from the same adapter is
            // ignored.
            invalidate();
            mItem.plugin.onVideoLoadedFailed(mItem, mVideo, errCode, errMsg);
        }

        /**
         * Only logs; there is no state to update on show.
         */
        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            // After invalidation the plugin disposes this adapter and may fall back to another
            // cached video.
            invalidate();
            mItem.plugin.onVideoShowFailed(mItem, mVideo, errCode, errMsg);
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        @Override
        public void onClose(boolean rewarded) {
            LOG.d(TAG, "onClose");
            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }
            invalidate();
            mItem.plugin.onVideoShowCompleted(mItem, mVideo, rewarded);
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }
    }

    /**
     * Keyed by placement ID. Nothing here removes an entry, so each placement's item lives as long
     * as the plugin.
     */
    private Map<String, InterstitialCacheItem> mInterstitialCache = new ArrayMap<>();
    private Map<String, BannerCacheItem> mBannerCache = new ArrayMap<>();
    private Map<String, VideoCacheItem> mVideoCache = new ArrayMap<>();

    /**
     * A call with a load callback preloads only, and is answered at once if the ad has loaded. A
     * call with a complete callback also shows the ad once it is loaded. Both share one cached ad
     * per placement.
     */
    private void PreloadInterstitialAd(String placementID, CallbackContext loadCallback, CallbackContext completeCallback) {
        // 准备缓存
        InterstitialCacheItem item = mInterstitialCache.get(placementID);
        // A new item starts empty with no adapter, so the load branch below runs for it.
        if (item == null) {
            item = new InterstitialCacheItem();
            item.placementID = placementID;
            item.loaded = false;
            item.playAfterLoaded = false;
            item.shown = false;
            item.rewarded = false;
            item.Interstitial = null;
            mInterstitialCache.put(placementID, item);
        }
        // 准备loadCallback
        if (loadCallback != null) {
            // 已加载则立即回调
            if (item.loaded) {
                // An already loaded ad answers at once and starts no second load.
                loadCallback.success();
            } else {
                item.loadCallbacks.add(loadCallback);
            }
        }
        // 准备completeCallback
        if (completeCallback != null) {
            // Replaces any earlier complete callback; the item answers only the one stored last.
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }
        // 开始加载
        if (item.Interstitial == null) {
            // 开始加载
            item.eventsHandler = new InterstitialADEventsHandler(item);
            // The handler exists before the adapter so a null factory result can fail through it.
            item.Interstitial = createInterstitial();
            if (item.Interstitial == null) {
                // Goes through the posted close path, which errors every pending callback and
                // resets the item.
                item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "createInterstitial failed");
                return;
            }
            item.Interstitial.setParameters(this, placementID, null, item.eventsHandler);
            // Loading continues asynchronously. onLoadSuccess answers load callbacks and shows the
            // ad if playAfterLoaded is set.
            item.Interstitial.Load();
        } else if (item.loaded && !item.shown && item.playAfterLoaded) {
            // 已缓存且尚未播放，开始播放
            item.shown = true;
            // Covers a play request on an ad loaded earlier by a preload. If the ad is loaded and
            // already shown, nothing happens; if it is still loading, onLoadSuccess will show it.
            item.Interstitial.Show();
        }
    }

    /**
     * A load callback answers when any video for the placement is ready, and a complete callback
     * asks to play. The timeout in milliseconds bounds how long a play request waits for a load;
     * the preloadVideo action passes 0 with no complete callback, so it sets no timer.
     */
    private void PreloadVideo(String placementID, CallbackContext loadCallback, CallbackContext completeCallback, long timeout) {
        boolean playImmediately = completeCallback != null;
        VideoCacheItem item = mVideoCache.get(placementID);
        // 不允许在准备播放的时候再开始准备
        if (playImmediately && item != null && (item.playAfterLoaded || item.playingVideo != null)) {
            // A second play while one is waiting or playing is refused at once with
            // AD_ERROR_CODE_ERROR, leaving the existing request untouched.
            completeCallback.error(AD_ERROR_CODE_ERROR);
            return;
        }
        // 准备缓存
        if (item == null) {
            item = new VideoCacheItem();
            item.plugin = this;
            item.placementID = placementID;
            item.playAfterLoaded = false;
            item.rewarded = false;
            item.playingVideo = null;
            item.loadingVideo = null;
            mVideoCache.put(placementID, item);
        }
        // 准备loadCallback
        if (loadCallback != null) {
            // Added first, then flushed if something is cached. With one loaded video, a
            // preloadVideo call succeeds immediately, together with any older waiting load
            // callbacks.
            item.loadCallbacks.add(loadCallback);
            // 立即回调
            if (!item.loadedVideoList.isEmpty()) {
                invokeVideoLoadCallbacks(item, 0, null);
            }
        }
        // 准备completeCallback
        if (playImmediately) {
            // Set before picking, so showLoadedVideo can clear it when a cached video plays now.
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
            // 检测是否已经有视频在缓存中
            RewardedVideoADBase video = pickBestVideoForPlay(item);
            // pickBestVideoForPlay removed the chosen adapter from the cache, so it is now owned
            // as the playing video.
            if (video != null) {
                // 有缓存的视频,立即播放
                showLoadedVideo(item, video);
            } else {
                // 加载视频并设定超时定时器
                preloadNextVideo(item);
                // The timer is armed even when preloadNextVideo declines to start a new load
                // because one is already loading; the pending load's success will still cancel it
                // through showLoadedVideo.
                SetupLoadTimer(item, timeout);
            }
        } else {
            // 预加载视频
            preloadNextVideo(item);
        }
    }

    /**
     * Starts at most one new load, subject to three limits: nothing already loading, the
     * multiple-preload switch, and the cache cap.
     */
    private void preloadNextVideo(VideoCacheItem item) {
        if (item.loadingVideo != null) {
            // 禁止多个视频同时加载
            return;
        }

        // 只有允许多个视频预加载，且缓存数量不超过MAX_NUM_PRELOADED_VIDEOS的限制时，才能在已有视频的情况下继续预加载
        int totalLoadedVideoCount = item.loadedVideoList.size() + (item.playingVideo == null ? 0 : 1);
        // Counts the playing video too. Without multiple preload, a placement with one video
        // playing gets no new load here.
        if (totalLoadedVideoCount > 0 && !rewardedVideoAllowMultiplePreload()) {
            // 不允许预加载多个视频，当且仅当没有播放及没有预加载缓存的情况下才允许预加载视频
            return;
        }

        // Only cached videos count toward the cap of 2. With multiple preload allowed, one cached
        // plus one playing still starts a third load.
        if (item.loadedVideoList.size() >= MAX_NUM_PRELOADED_VIDEOS) {
            // 视频的预加载缓存已达到MAX_NUM_PRELOADED_VIDEOS，当前尚不需要预加载
            return;
        }

        // The handler is created before the adapter so a null result can still be reported through
        // onLoadFailed.
        final VideoADEventsHandler handler = new VideoADEventsHandler(item);
        item.loadingVideo = createVideo();
        if (item.loadingVideo == null) {
            // With mVideo and loadingVideo both null, onVideoLoadedFailed sees them match, clears
            // the slot and fails the pending load and play callbacks.
            handler.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }
        // Must be set before Load so every event from this adapter carries its identity.
        handler.mVideo = item.loadingVideo;
        item.loadingVideo.setParameters(this, item.placementID, null, handler);
        item.loadingVideo.Load();
    }

    /**
     * Answers and empties every waiting load callback; code 0 means success, and any other code is
     * passed as the error value.
     */
    private void invokeVideoLoadCallbacks(VideoCacheItem item, int errCode, String errMsg) {
        if (!item.loadCallbacks.isEmpty()) {
            List<CallbackContext> callbacks = item.loadCallbacks;
            item.loadCallbacks = new ArrayList<>();
            for (CallbackContext callback : callbacks) {
                if (errCode == 0) {
                    callback.success();
                } else {
                    callback.error(errCode);
                }
            }
        }
    }

    /**
     * Cleared before answering, so each play request gets exactly one answer even if this is
     * called again.
     */
    private void invokeVideoCompleteCallback(VideoCacheItem item, int errCode, String errMsg) {
        if (item.completeCallback != null) {
            CallbackContext callback = item.completeCallback;
            item.completeCallback = null;
            if (errCode == 0) {
                callback.success();
            } else {
                callback.error(errCode);
            }
        }
    }

    private void onVideoLoadedSuccess(VideoCacheItem item, RewardedVideoADBase video) {
        // Ignores a success from an adapter that is no longer the one loading, such as one
        // replaced after a failure.
        if (item.loadingVideo != video || video == null) {
            BuglyLog.e(TAG, "[onVideoLoadedSuccess]state error");
            return;
        }

        // The slot is freed first, so the delayed preloadNextVideo below can start another load.
        item.loadingVideo = null;
        item.loadedVideoList.add(video);
        if (item.loadedVideoList.isEmpty()) {
            BuglyLog.e(TAG, "[onVideoLoadedSuccess]must be invoked with a video or with loadedVideoList not empty");
            return;
        }

        // loadCallback必定回调
        invokeVideoLoadCallbacks(item, 0, null);

        // 视频已加载，播放
        if (item.playAfterLoaded) {
            // The just-loaded video or a better-scored cached one is played for the waiting
            // request.
            RewardedVideoADBase videoToShow = pickBestVideoForPlay(item);
            if (videoToShow != null) {
                showLoadedVideo(item, videoToShow);
            } else {
                BuglyLog.e(TAG, "[onVideoLoadedSuccess] cannot find loaded video for play");
            }
        }

        // 5秒后加载剩余的视频
        if (item.loadedVideoList.size() < MAX_NUM_PRELOADED_VIDEOS) {
            // Schedules the next preload 5000 ms later on the main thread. That preload still obeys
            // preloadNextVideo's limits.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadNextVideo(item);
                }
            }, 5000);
        }
    }

    /**
     * A mismatch is only logged, and the loading slot is cleared either way.
     */
    private void onVideoLoadedFailed(VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg) {
        if (item.loadingVideo != video) {
            BuglyLog.e(TAG, "[onVideoLoadedFailed]state error");
        }
        item.loadingVideo = null;

        // Every waiting load callback fails here, even if other videos for the placement are
        // already cached.
        invokeVideoLoadCallbacks(item, errCode, errMsg);

        if (item.playAfterLoaded && item.loadedVideoList.isEmpty()) {
            // 已经等待视频，但是目前一个缓存都没有，那么播放结束，视频加载失败
            item.playAfterLoaded = false;
            // The timeout timer is left running, but its task checks playAfterLoaded, now false,
            // and does nothing.
            invokeVideoCompleteCallback(item, errCode, errMsg);
        }
    }

    /**
     * Falls back to the next cached video while keeping the same complete callback, so one play
     * request can try several adapters.
     */
    protected void onVideoShowFailed(VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg) {
        if (item.playingVideo != video) {
            BuglyLog.e(TAG, "[onVideoShowFailed]state error");
            return;
        }
        // 播放失败
        item.playingVideo = null;
        // The failed adapter is disposed before the next one is shown.
        video.Dispose();
        if (!item.loadedVideoList.isEmpty()) {
            RewardedVideoADBase videoToShow = pickBestVideoForPlay(item);
            if (videoToShow != null) {
                showLoadedVideo(item, videoToShow);
            } else {
                invokeVideoCompleteCallback(item, errCode, errMsg);
            }
        } else {
            invokeVideoCompleteCallback(item, errCode, errMsg);
        }
    }

    /**
     * Ignores a close from an adapter that is not the one playing. A completed show does not start
     * a new preload here.
     */
    protected void onVideoShowCompleted(VideoCacheItem item, RewardedVideoADBase video, boolean rewarded) {
        if (item.playingVideo != video) {
            BuglyLog.e(TAG, "[onVideoShowCompleted]state error");
            return;
        }
        // 播放完成
        item.playingVideo = null;
        // A reward answers success; otherwise the request gets AD_ERROR_CODE_USER_CANCELED (-4).
        if (rewarded) {
            invokeVideoCompleteCallback(item, 0, null);
        } else {
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }
        // Disposed after the callback, so the adapter stays alive while JavaScript is notified.
        video.Dispose();
    }


    /**
     * If another video is already playing, the picked one goes back into the cache instead of
     * being shown.
     */
    private void showLoadedVideo(VideoCacheItem item, RewardedVideoADBase video) {
        if (item.playingVideo != null) {
            BuglyLog.e(TAG, "[showLoadedVideo] playingVideo is not null");
            item.loadedVideoList.add(video);
            return;
        }
        // Playing satisfies the waiting request, so its timeout is cancelled before anything else.
        CancelLoadTimer(item);
        item.playAfterLoaded = false;
        item.playingVideo = video;
        video.Show();
        // The new playing video counts in preloadNextVideo, so without multiple preload this adds
        // no load.
        preloadNextVideo(item);
    }

    /**
     * Returns null only when nothing is cached. The returned adapter is removed from the list, and
     * the caller must show it or put it back.
     */
    private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item) {
        if (item.loadedVideoList.isEmpty()) {
            return null;
        }
        // On API 24 and later the cache is sorted by ascending score; scores 3 and 1 give 3 − 1 =
        // 2 > 0, so the score-1 video comes first. Older versions play in load order.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // 按分数从小到大排序，取分数最小的视频
            item.loadedVideoList.sort((RewardedVideoADBase a, RewardedVideoADBase b) -> (a.getSortScore() - b.getSortScore()));
        }
        // Removes the head so the same adapter cannot be picked twice.
        return item.loadedVideoList.remove(0);
    }

    /**
     * The task runs on the Timer's own thread, not the UI thread. With the default 12000 ms, a
     * play request still waiting after 12 seconds fails with AD_ERROR_CODE_NOT_AVAILABLE_YET.
     */
    private void SetupLoadTimer(final VideoCacheItem finalItem, long timeout) {
        finalItem.showTimeoutTimer = new Timer();
        finalItem.showTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A load still in progress keeps going after a timeout, and its result is cached
                // for the next play.
                finalItem.showTimeoutTimer = null;
                if (finalItem.playAfterLoaded) {
                    finalItem.playAfterLoaded = false;
                    CallbackContext callback = finalItem.completeCallback;
                    finalItem.completeCallback = null;
                    callback.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                }
            }
        }, timeout);
    }

    private void CancelLoadTimer(VideoCacheItem item) {
        if (item == null) {
            return;
        }
        if (item.showTimeoutTimer != null) {
            item.showTimeoutTimer.cancel();
            item.showTimeoutTimer = null;
        }
    }


    /**
     * Handles the playAD action; play requests carry no load callback.
     */
    void ShowVideo(String placementID, final CallbackContext callbackContext, long timeout) {
        PreloadVideo(placementID, null, callbackContext, timeout);
    }

    //endregion

    //region Banner广告
    private static class BannerCacheItem {
        String placementID;
        /**
         * Taken only from the first ShowBanner for a placement; later calls with another TTL leave
         * it unchanged.
         */
        int cacheTTL = BANNER_AD_DEFAULT_EXPIRE_TIME;
        BannerADBase banner = null;
        BannerADEventsHandler eventsHandler = null;
        /**
         * visible records what JavaScript asked for, loaded and shown track the adapter, and
         * expireTime is null until a load succeeds.
         */
        boolean loaded = false;
        boolean shown = false;
        boolean visible = false;
        boolean clicked = false;
        Date expireTime = null;
        CallbackContext completeCallback = null;
    }

    /**
     * One handler per banner adapter, created in ShowBanner. It owns showing, hiding and disposal
     * according to the banner type fixed at construction.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {
        CordovaInterface cordova;
        /**
         * Filled by ShowBanner right after construction; onClose and the SHOW paths use it.
         */
        ADPluginBase plugin;
        boolean mClicked = false;
        BannerCacheItem item = null;
        /**
         * Fixed from getBannerADType when the handler is built, so every show and hide for this
         * adapter takes the same branch.
         */
        int mBannerShowMethod;
        LinearLayout mBannerContainer;
        View mBannerView;

        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout bannerContainer, int showMethod) {
            this.cordova = cordova;
            this.item = item;
            mBannerShowMethod = showMethod;
            mBannerContainer = bannerContainer;
        }

        @Override
        public void onLoadSuccess() {
            // Each successful load restarts the TTL; ShowBanner disposes the banner on a later
            // request once this time has passed.
            item.loaded = true;
            item.expireTime = new Date();
            item.expireTime.setTime(item.expireTime.getTime() + item.cacheTTL * 1000);
            // If HideBanner ran before loading finished, the banner stays loaded but hidden until
            // ShowBanner reuses it.
            if (item.visible) {
                // 如果标记为可见，那么显示自己
                showBanner(mBannerContainer);
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            // Disposal also clears visible, so the next ShowBanner creates a new adapter.
            disposeBanner();
        }

        @Override
        public void onShow() {
            item.shown = true;
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {

        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        @Override
        public void onClose(boolean clicked) {
            // Only starts the cooldown; the banner is neither hidden nor disposed here.
            plugin.onBannerDismissed();
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Posted through a Handler on the current thread's Looper. The container is made visible
         * before Show, and onShow is synthesized even if Show threw.
         */
        private void ShowBanner_Show() {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (item.banner != null) {
                        try {
                            plugin.GetBannerContainer().setVisibility(View.VISIBLE);
                            item.banner.Show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Adapters without their own show event get onShow here, so item.shown is
                        // still set.
                        if (!item.banner.hasOnShowEvent()) {
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }

        /**
         * The adapter's view must have no parent. It is added full width, wrap height,
         * bottom-centered, and the container is kept so hideBanner_view can remove it.
         */
        private void ShowBanner_View(LinearLayout bannerContainer) {
            mBannerView = item.banner.getBannerView();
            if (mBannerView == null) {
                Log.e(TAG, "banner view is null when invoke showBanner");
                return;
            }
            mBannerContainer = bannerContainer;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    mBannerView.setVisibility(View.VISIBLE);
                    mBannerContainer.addView(mBannerView, params);
                    if (!item.banner.hasOnShowEvent()) {
                        item.eventsHandler.onShow();
                    }
                }
            });
        }

        /**
         * The container argument is used only by the VIEW type; SHOW types draw into the shared
         * banner container.
         */
        public void showBanner(LinearLayout bannerContainer) {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(bannerContainer);
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        public void hideBanner() {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                    hideBanner_show(BANNER_AD_TYPE_SHOW);
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    hideBanner_show(BANNER_AD_TYPE_SHOW_DISPOSE);
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        /**
         * Removes the view but keeps the adapter, so a cached banner can be added again by a later
         * showBanner.
         */
        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBannerView != null && mBannerContainer != null) {
                        mBannerContainer.removeView(mBannerView);
                        mBannerView = null;
                        mBannerContainer = null;
                    }
                }
            });
        }

        /**
         * SHOW hides the shared container, which affects every SHOW banner. SHOW_DISPOSE disposes
         * the adapter so the next ShowBanner loads a new one.
         */
        private void hideBanner_show(final int showType) {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (BANNER_AD_TYPE_SHOW == showType) {
                        plugin.GetBannerContainer().setVisibility(View.GONE);
                    } else if (BANNER_AD_TYPE_SHOW_DISPOSE == showType && item.banner != null) {
                        // banner is nulled before disposeBanner, so that method skips its own
                        // hideBanner call and the adapter is not disposed a second time.
                        item.banner.Dispose();
                        item.banner = null;
                        disposeBanner();
                    }
                }
            };
            handler.post(runnable);
        }

        /**
         * Dispose runs now while the hide is posted. For SHOW_DISPOSE the posted task later finds
         * banner null and does nothing.
         */
        void disposeBanner() {
            if (item.banner != null) {
                hideBanner();
                item.banner.Dispose();
                item.banner = null;
            }
            item.shown = false;
            item.loaded = false;
            item.visible = false;
            item.expireTime = null;
        }
    }

    /**
     * Reuses a visible or loaded banner, replaces an expired one, and otherwise creates and loads
     * a new adapter that shows itself on load because visible is set.
     */
    void ShowBanner(String placementID, int cacheTTL, String uiName) {
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            item = new BannerCacheItem();
            item.placementID = placementID;
            item.cacheTTL = cacheTTL;
            mBannerCache.put(placementID, item);
        }
        // Remembered even for placements that fail to load, so hideBanner and onReset target the
        // latest request.
        mBannerPlacementID = placementID;
        // Already requested or shown, so a repeated call neither reloads nor restarts the TTL.
        if (item.visible) {
            // 已经在显示了，啥都不用做
            return;
        }
        // 检查是否过期，如果过期了，重新加载
        if (item.expireTime != null) {
            // An expired banner is disposed, leaving banner null, so the branch below loads a
            // fresh one.
            if (new Date().getTime() >= item.expireTime.getTime()) {
                item.eventsHandler.disposeBanner();
                Log.d(TAG, "banner expired,dispose old one");
            }
        }
        // Set before loading so onLoadSuccess shows the banner as soon as it arrives.
        item.visible = true;
        if (item.banner == null) {
            // 创建新的banner
            item.eventsHandler = new BannerADEventsHandler(this.cordova, item, GetADContainer(), getBannerADType());
            item.eventsHandler.plugin = this;
            try {
                BannerADBase bannerADBase = createBanner();
                if (bannerADBase == null) {
                    return;
                }
                // Given before Load, so SHOW-type adapters can place their view in the shared
                // container while loading.
                bannerADBase.mBannerContainer = GetBannerContainer();
                item.banner = bannerADBase;
                item.banner.setParameters(this, placementID, uiName, item.eventsHandler);
                item.banner.Load();
                Log.d(TAG, "load new banner");
            } catch (java.lang.Exception ex) {
                // A failure during create or Load resets the item so the next request starts over.
                item.eventsHandler.disposeBanner();
                return;
            }
        } else if (item.loaded) {
            // 直接显示就好
            item.eventsHandler.showBanner(GetADContainer());
        }
    }

    /**
     * placementID is null when showBanner has never run.
     */
    void HideBanner(String placementID) {
        if (placementID == null) {
            return;
        }
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            return;
        }
        if (!item.visible) {
            return;
        }
        // Cleared first, so a load finishing after this hide will not show the banner.
        item.visible = false;
        item.eventsHandler.hideBanner();
    }

    /**
     * Built once, wrap content and bottom-centered inside the ad container, and shared by every
     * banner afterward.
     */
    private ViewGroup GetBannerContainer() {
        if (mBannerContainer != null) {
            return mBannerContainer;
        }
        LinearLayout adContainer = GetADContainer();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        LinearLayout ll = new LinearLayout(cordova.getContext());
        adContainer.addView(ll, params);
        mBannerContainer = ll;
        return ll;
    }

    /**
     * On first use this adds the layout to the activity content, so that first call has to happen
     * on the UI thread.
     */
    private LinearLayout GetADContainer() {
        if (mADContainer != null) {
            return mADContainer;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout ll = new LinearLayout(cordova.getContext());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mADContainer = ll;
        cordova.getActivity().addContentView(mADContainer, params);
        return mADContainer;
    }

    //endregion

    @Override
    public void onReset() {
        // Dropping the queue ends any replay in progress: InvokeNextQueuedExecItem finds null and
        // stops, and queued calls are never answered.
        super.onReset();
        // Calls that arrive before initialization afterward start a new queue in execute.
        mExecQueue = null;
        HideBanner(mBannerPlacementID);
    }

    /**
     * Replays the calls queued before init only from the splash close callback, so queued actions
     * wait until any startup splash has failed or closed. Each plugin instance keeps its own
     * mSDKInitialized and its own queue.
     */
    protected final synchronized void OnInitSuccess() {
        // SDK初始化完毕，开始处理积攒的事件
        cordova.getActivity().runOnUiThread(() -> {
            // The splash is attempted first, and its close callback starts the replay, so queued
            // actions wait for the splash to close or fail.
            TryShowSplashAD(new Runnable() {
                @Override
                public void run() {
                    if (mExecQueue != null) {
                        InvokeNextQueuedExecItem();
                    }
                }
            });
        });
        // The flag is set while this method still holds the lock. InvokeNextQueuedExecItem is
        // synchronized and replays through Handler.post, so every replayed execute already sees
        // true.
        if (mSDKInitialized) {
            return;
        }
        mSDKInitialized = true;
    }

    /**
     * Drains the queue one item per message-loop turn, in arrival order. When the queue is empty,
     * or onReset has dropped it, it is set to null and the replay stops.
     */
    private synchronized void InvokeNextQueuedExecItem() {
        // Polled under the plugin's lock, the same one execute uses when it adds items.
        final ExecQueueItem item = mExecQueue == null ? null : mExecQueue.poll();
        if (item == null) {
            // An empty or dropped queue is set to null to mark the end of the replay.
            mExecQueue = null;
            return;
        }
        // Each replayed execute runs the action directly because mSDKInitialized is set by then;
        // if it were still false the item would be queued again. Exceptions are swallowed so one
        // failing call does not stop the rest of the queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(item.action, item.args, item.callbackContext);
                } catch (Exception ex) {
                    // 忽略执行中抛出的异常
                }
                // 执行下一个事件
                InvokeNextQueuedExecItem();
            }
        });
    }
}
