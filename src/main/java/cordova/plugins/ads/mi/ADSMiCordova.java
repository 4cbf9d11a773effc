/*
 * Connects the Xiaomi mediation ad SDK to a Cordova ad plugin base class: pluginInitialize reads
 * the app ID from the Cordova preferences, initializes MiMoNewSdk and calls OnInitSuccess once the
 * SDK reports success. The factory overrides give the base class three inner adapters, for
 * full-screen interstitials, banners and rewarded videos, and return null for splash and native
 * ads. Each adapter runs Load, then Show, then Dispose and reports events through mCallback. Show
 * uses the ad object stored by the load listener, so it depends on a successful Load having
 * finished first. The shared mUseTestID flag picks the TEST_* identifiers instead of mPlacementID
 * in all three adapters.
 */
package cordova.plugins.ads.mi;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import cordova.plugins.ads.ADPluginBase;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

//=======================================================================================================================
public class ADSMiCordova extends ADPluginBase {
	private static final String TAG = "ADSMiCordova";

	private static final String TEST_APP_ID = "2882303761517973922";
	private static final String TEST_BANNER_ID = "28e12557924f47bcde1fb4122527a6bc";
	private static final String TEST_REWARDED_VIDEO_ID = "95297e164e1dfb6c0ce4a2eaf61cc791";
	private static final String TEST_INTER_ID = "1c8250c1beef950f74a6e456b6282bf0";

	/**
	 * When true, each adapter loads with its TEST_* constant instead of mPlacementID, and
	 * initialization uses TEST_APP_ID.
	 */
	private boolean mUseTestID = false; //set true for test

	//=========================================================================
	//region Implements
	@Override
	protected String getPluginName(){
		return "mi";
	}

	@Override
	protected int getBannerADType(){
		return BANNER_AD_TYPE_SHOW;
	}
	//endregion Implements
	//=========================================================================

	//=========================================================================
	//region Override
	@Override public void pluginInitialize(){
		super.pluginInitialize();

		// This assignment overrides the field initializer on every initialization, so the test-ID
		// branch below only runs if this line changes.
		mUseTestID = false;

		// Cooldown is given in seconds, so with 30 a banner refresh happens at most every 30
		// seconds.
		setBannerCooldown(30); //缺省每30s才刷一次横幅广告

		// substring(4) drops the first four characters of the preference value; for example
		// "abcd12345" becomes "12345". If the preference is missing, getString returns null and
		// substring throws a NullPointerException. A value shorter than four characters throws
		// StringIndexOutOfBoundsException.
		String AppID_MI = webView.getPreferences().getString("ADS_MI_ID", null).substring(4); //省略前缀
		if(mUseTestID){
			AppID_MI = TEST_APP_ID;
		}

		//初始化
		MIMOAdSdkConfig config = new MIMOAdSdkConfig.Builder()
				.setDebug(false) //log
				.setStaging(false) //测试环境
				.build();
		// Only onSuccess calls OnInitSuccess. onFailed just logs the code, so the base class gets
		// no init signal on failure.
		MiMoNewSdk.init(cordova.getContext(), AppID_MI, "", config, new IMediationConfigInitListener() {
			@Override
			public void onSuccess() {
				OnInitSuccess();
			}

			@Override
			public void onFailed(int errorCode) {
				String err = "MiMoNewSdk init failed with err code " + errorCode;

				Log.e(TAG, err);
			}
		});
	}

	@Override
	protected RewardedVideoADBase createVideo() {
		return new VideoADMimo();
	}

	@Override
	protected BannerADBase createBanner() {
		return new BannerMimo();
	}

	/**
	 * No splash adapter exists for this network, so the factory returns null.
	 */
	@Override
	protected SplashADBase createSplash() {
		return null;
	}

	@Override
	protected InterstitialADBase createInterstitial() {
		return new FullScreenInterstitialMimo();
	}

	@Override
	protected NativeADBase createNative() {
		return null;
	}

	@Override public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args, callbackContext);
	}

	@Override public void onReset(){
		super.onReset();
	}
	//endregion Override
	//=========================================================================

	//=========================================================================
	private class FullScreenInterstitialMimo extends InterstitialADBase {
		/**
		 * Holds the ad from the latest successful load. Show calls methods on it directly, so it
		 * must be non-null by then, and Dispose destroys it and clears it.
		 */
		private MMFullScreenInterstitialAd mmFullScreenInterstitialAd;

		/**
		 * Created lazily on first use and keyed by code ID, so repeated loads for one placement
		 * reuse one SDK loader.
		 */
		private Map<String, MMAdFullScreenInterstitial> mInterstitialsByCodeID;
		/**
		 * Returns null for a null code ID, and Load then calls load on that null. A cached
		 * instance is returned for a known ID, so onCreate runs only once per ID.
		 */
		private MMAdFullScreenInterstitial createInterstitial(final Context context, final String codeID) {
			if (codeID == null) {
				return null;
			}

			if (mInterstitialsByCodeID == null) {
				mInterstitialsByCodeID = new ArrayMap<>();
			}

			if (mInterstitialsByCodeID.containsKey(codeID)) {
				return mInterstitialsByCodeID.get(codeID);
			} else {
				final MMAdFullScreenInterstitial fullScreenInterstitial = new MMAdFullScreenInterstitial(context, codeID);
				mInterstitialsByCodeID.put(codeID, fullScreenInterstitial);
				fullScreenInterstitial.onCreate();
				return fullScreenInterstitial;
			}
		}

		@Override
		protected void Load() {
			MMAdFullScreenInterstitial.FullScreenInterstitialAdListener listener = new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {

				@Override
				public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
					FullScreenInterstitialMimo.this.mmFullScreenInterstitialAd = mmFullScreenInterstitialAd;
					mCallback.onLoadSuccess();
				}

				@Override
				public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
					mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, mmAdError.errorMessage);
				}
			};

			// Image size 1080x1920 and view size 540x960 are both 9:16 portrait, and the view is
			// exactly half the image in each dimension.
			MMAdConfig config = new MMAdConfig();
			config.supportDeeplink = true;
			config.imageWidth = 1080;
			config.imageHeight = 1920;
			config.viewWidth = 540;
			config.viewHeight = 960;
			config.setInsertActivity(cordova.getActivity());

			// The test ID takes precedence over the placement ID whenever mUseTestID is set.
			createInterstitial(cordova.getContext(), mUseTestID ? TEST_INTER_ID : mPlacementID).load(config, listener);
		}

		@Override
		protected void Show(){
			// The interaction listener is attached before showAd, so the shown, click and close
			// events of this display reach mCallback.
			mmFullScreenInterstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {

				@Override
				public void onAdShown(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
					mCallback.onShow();
				}

				@Override
				public void onAdClicked(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
					mCallback.onClick();
				}

				@Override
				public void onAdClosed(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
					mCallback.onClose();
				}

				@Override
				public void onAdRenderFail(MMFullScreenInterstitialAd mmFullScreenInterstitialAd, int i, String s) {
					mCallback.onShowFailed(AD_ERROR_CODE_ERROR, s);
				}

				// Video completion and skipping are ignored; the close event alone is reported,
				// with no reward flag.
				@Override
				public void onAdVideoComplete(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
				}

				@Override
				public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
				}
			});
			mmFullScreenInterstitialAd.showAd(cordova.getActivity());
		}

		/**
		 * Only the loaded ad is destroyed. The loaders cached in mInterstitialsByCodeID stay, so
		 * the next Load reuses them.
		 */
		@Override
		protected void Dispose() {
			if (mmFullScreenInterstitialAd != null) {
				mmFullScreenInterstitialAd.onDestroy();
				mmFullScreenInterstitialAd = null;
			}
		}
	}

	//=========================================================================
	public class BannerMimo extends BannerADBase {
		/**
		 * Container into which the SDK renders the banner; it is fetched and sized once per
		 * MMAdBanner instance.
		 */
		ViewGroup mBannerContainer;
		MMAdBanner mmAdBanner;
		MMBannerAd mmBannerAd; //loaded ad

		@Override
		protected boolean hasOnShowEvent(){
			return true;
		}

		/**
		 * The banner is rendered into the container from GetBannerContainer instead of being
		 * returned as a view, so callers of this method get an exception.
		 */
		@Override
		protected View getBannerView() {
			throw new java.lang.UnsupportedOperationException("MI ads does not support get banner view");
		}

		@Override
		protected void Load() {

			// Only the first Load, or the first Load after Dispose, creates the loader and sizes
			// the container. Later loads reuse both.
			if (mmAdBanner == null) {
				mmAdBanner = new MMAdBanner(cordova.getContext(), mUseTestID ? TEST_BANNER_ID : mPlacementID);
				mmAdBanner.onCreate();

				mBannerContainer = GetBannerContainer(); //横幅广告 container

				{
					DisplayMetrics dm = new DisplayMetrics();
					Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
					display.getRealMetrics(dm);

					// 全屏宽度，高宽比 120:600
					LinearLayout.LayoutParams bannerLayoutParams = null;
					float fDIPs = 1.f;
					// With fDIPs at 1 the width is the real screen width in raw pixels. The height
					// is width × 120 / 600, which is width / 5; for example, 1080 px gives 216 px.
					float iPixWidth = dm.widthPixels / fDIPs;
					float iPixHeight = iPixWidth / 600.f * 120.f;
					bannerLayoutParams = new LinearLayout.LayoutParams((int) iPixWidth, (int) iPixHeight);
					// Places the container at the bottom, centered.
					bannerLayoutParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER;
					mBannerContainer.setLayoutParams(bannerLayoutParams);
				}
			}

			// These image and view sizes are passed to the SDK request on every load, apart from
			// the container sizing above.
			MMAdConfig adConfig = new MMAdConfig();
			adConfig.supportDeeplink = true;
			adConfig.imageWidth = 640;
			adConfig.imageHeight = 320;
			adConfig.viewWidth = 600;
			adConfig.viewHeight = 90;
			adConfig.setBannerContainer(mBannerContainer);
			adConfig.setBannerActivity(cordova.getActivity());
			mmAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
				// 广告加载成功
				@Override public void onBannerAdLoaded(List<MMBannerAd> ads) {
					// Only the first ad in the list is kept; an empty list would throw
					// IndexOutOfBoundsException here.
					mmBannerAd = ads.get(0);

					mCallback.onLoadSuccess();
				}

				// 广告加载失败
				@Override public void onBannerAdLoadError(MMAdError mmAdError) {
					mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, mmAdError.errorMessage);
				}
			});
		}

		@Override
		protected void Show(){
			// Requires mmBannerAd from a successful load; otherwise this call dereferences null.
			mmBannerAd.show(new MMBannerAd.AdBannerActionListener() {
				// A new listener is built per Show, so the click flag starts false each time and
				// tells onClose whether the banner was clicked before it closed.
				boolean mClicked = false;

				@Override
				public void onAdShow() {
					//当广告布局添加到 window 上时调用
					mCallback.onShow();
				}

				@Override
				public void onAdClicked() {
					//当 banner 广告素材被点击时调用
					mClicked = true;
					mCallback.onClick();
				}

				@Override
				public void onAdDismissed() {
					//当 banner 广告素材被关闭时调用
					mCallback.onClose(mClicked);
				}

				@Override
				public void onAdRenderFail(int errorCode, String message) {
					//当 banner 广告素材展示失败时调用
					mCallback.onShowFailed(AD_ERROR_CODE_ERROR, message);
				}
			});
		}

		/**
		 * Destroys the loaded ad and empties the container only if an ad was loaded. Clearing
		 * mmAdBanner makes the next Load build a new loader and size the container again.
		 */
		@Override
		protected void Dispose() {
			if (mmBannerAd != null) {
				mmBannerAd.destroy();
				mBannerContainer.removeAllViews();
			}
			mmAdBanner = null;
		}
	}

	//=========================================================================
	public class VideoADMimo extends RewardedVideoADBase {
		/**
		 * The loader is created once and reused across loads; loadedVideo holds the ad from the
		 * latest successful load, which Show needs.
		 */
		MMAdRewardVideo video = null;
		MMRewardVideoAd loadedVideo = null;

		@Override
		protected void Load() {
			if (video == null) {
				video = new MMAdRewardVideo(cordova.getContext(), mUseTestID ? TEST_REWARDED_VIDEO_ID : mPlacementID);
				video.onCreate();
			}

			// 用当前界面的宽高
			int w = cordova.getActivity().getWindow().getDecorView().getWidth();
			int h = cordova.getActivity().getWindow().getDecorView().getHeight();

			MMAdConfig adConfig = new MMAdConfig();
			adConfig.setRewardVideoActivity(cordova.getActivity());
			adConfig.supportDeeplink = true;
			adConfig.imageWidth = w;
			adConfig.imageHeight = h;
			adConfig.viewWidth = w;
			adConfig.viewHeight = h;

			video.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {

				// 广告物料准备完毕
				@Override public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
					loadedVideo = ad;

					mCallback.onLoadSuccess();
				}

				// 广告请求失败
				@Override public void onRewardVideoAdLoadError(MMAdError error) {
					mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, error.errorMessage);
				}
			});
		}

		@Override
		protected void Show(){
			// A new listener per Show resets both flags to false, so the reward state never
			// carries over between displays.
			loadedVideo.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
				boolean bRewarded = false;
				boolean bCompleted = false;

				// 广告展示
				@Override public void onAdShown(MMRewardVideoAd ad) {
					mCallback.onShow();
				}

				// 广告被点击
				@Override public void onAdClicked(MMRewardVideoAd ad) {
					mCallback.onClick();
				}

				// 广告视频播出错误
				@Override public void onAdError(MMRewardVideoAd ad, MMAdError error) {
					mCallback.onShowFailed(AD_ERROR_CODE_ERROR, error.errorMessage);
				}

				// 广告视频播放结束
				@Override public void onAdVideoComplete(MMRewardVideoAd ad) {
					bCompleted = true;
				}

				// 广告关闭
				@Override public void onAdClosed(MMRewardVideoAd ad) {
					// The close counts as rewarded if playback completed or the SDK granted a
					// reward. For example, a skipped video with no reward callback gives false,
					// while a video that played to the end gives true.
					mCallback.onClose(bCompleted || bRewarded);
				}

				// 获得奖励
				@Override public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
					bRewarded = true;
				}

				// 广告视频播放跳过
				@Override public void onAdVideoSkipped(MMRewardVideoAd ad) { }

			});
			loadedVideo.showAd(cordova.getActivity());
		}

		/**
		 * Nothing is released here, so the loader and the last loaded ad stay, and the next Load
		 * reuses the loader.
		 */
		@Override protected void Dispose(){ }
	}

}
