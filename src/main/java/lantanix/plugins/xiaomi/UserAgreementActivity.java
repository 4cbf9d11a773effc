/*
 * Gates app start on a stored privacy-agreement flag. On create it reads a boolean from the
 * default SharedPreferences. If the flag is set, it starts analytics, tells the MiCommplatform SDK
 * the user agreed, launches the package's MainActivity and finishes. Otherwise it shows the
 * agreement layout, fills a TextView with HTML read from an asset, and rewrites each link so it
 * opens in an in-app WebView layer. Accepting stores the flag and then continues the same way, and
 * Back first hides that layer when it is showing.
 */
package lantanix.plugins.xiaomi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.nowheregames.sdanalytics.ACRAApplication;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 小米SDK的隐私协议确认步骤，同意后继续加载Cordova主界面
 */
public class UserAgreementActivity extends Activity {
    /**
     * Key of the agreed flag in the default shared preferences. Only onAccept sets it to true, so
     * after one acceptance later launches skip the agreement screen entirely.
     */
    static final String STATUS_STORAGE_KEY = "PRIV_AGREEMENT_AGREED_FOR_MI_SDK";

    /**
     * The host of this URL limits which navigations the WebView follows. A clicked agreement link
     * sets it, and it stays unchanged when that link's text does not parse as a URL.
     */
    private URL mCurrentMainURL;
    private WebView mDocumentView;
    private View mOnlineDocViewLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        checkUserStatus();
    }

    /**
     * Resolves resources by name through getIdentifier, which returns 0 when no resource of that
     * name and type exists.
     */
    private int getResLayout(String res_name){
        return getResources().getIdentifier(res_name, "layout", getPackageName());
    }

    private int getResId(String res_name){
        return getResources().getIdentifier(res_name, "id", getPackageName());
    }

    private void checkUserStatus(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isAgreed = sharedPref.getBoolean(STATUS_STORAGE_KEY, false);
        if(isAgreed){
            continueLoadCordova();
            return;
        }
        setContentView(getResLayout("activity_user_agreement"));
        waitForUserAgree();
    }

    private void saveUserStatus(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putBoolean(STATUS_STORAGE_KEY, true).apply();

    }

    private void waitForUserAgree(){
        // When the asset cannot be read, the app continues without showing the agreement and
        // without saving the flag, so the check runs again on the next launch.
        if(!loadDocument()){
            continueLoadCordova();
        }
    }

    private boolean loadDocument(){
        String doc = LoadData("privacy_agreement.txt");
        if(doc == null)
            return false;
        TextView tvDoc = findViewById(getResId("editTextAgreement"));
        Spanned htmlDoc = Html.fromHtml(doc);
        // Copying the parsed HTML into a builder lets the loop below swap its spans.
        SpannableStringBuilder ssb = new SpannableStringBuilder(htmlDoc);
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        for (final URLSpan u : ssb.getSpans(0, htmlDoc.length(), URLSpan.class)) {
            makeLinkClickable(ssb, u);
        }
        tvDoc.setText(ssb);
        // Without a LinkMovementMethod, the ClickableSpans would never receive taps.
        tvDoc.setMovementMethod(LinkMovementMethod.getInstance());

        // This view keeps its own links with a separate movement method, so they are not rewritten
        // to open in the WebView.
        tvDoc = findViewById(getResId("txtMiLink"));
        tvDoc.setMovementMethod(new LinkMovementMethod());

        View view = findViewById(getResId("grpWnd"));
        view.setVisibility(View.VISIBLE);

        mOnlineDocViewLayer = findViewById(getResId("onlineDocViewLayer"));
        mDocumentView = findViewById(getResId("online_doc_webview"));
        mDocumentView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only follow links that stay on the host of the opened document
                if(mCurrentMainURL != null){
                    try{
                        URL aurl = new URL(url);
                        if(aurl.getHost().equals(mCurrentMainURL.getHost())){
                            mDocumentView.loadUrl(url);
                        }
                    }
                    catch(MalformedURLException e){

                    }
                }
                // Returning true always cancels the WebView's own navigation. An allowed link is
                // loaded explicitly instead, so a link to another host does nothing, and before
                // any document has been opened every link does nothing.
                return true;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed(){
        // Back hides an open document layer first, and only when no layer is showing does the
        // default Back finish the activity.
        if(!onCloseDocument(null)){
            super.onBackPressed();
        }
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span){
        // The span's start, end and flags are copied so that the replacement covers the same text
        // with the same span behaviour.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        final String url = span.getURL();
        ClickableSpan clickable = new ClickableSpan(){
            @Override
            public void onClick(View view) {
                try{
                    mCurrentMainURL = new URL(url);
                }
                catch(Exception e){

                }
                mDocumentView.loadUrl(url);
                mOnlineDocViewLayer.setVisibility(View.VISIBLE);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Takes a View so it can serve as a click handler, while onBackPressed passes null. Returns
     * true only when it hid the layer.
     */
    public boolean onCloseDocument(View view) {
        if(mOnlineDocViewLayer != null && mOnlineDocViewLayer.getVisibility() != View.INVISIBLE){
            mOnlineDocViewLayer.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Analytics starts and the SDK is told about the agreement before the main activity is
     * started. The main activity is located by name as the package plus ".MainActivity", and this
     * activity then finishes, so Back in the game leaves it.
     */
    private void continueLoadCordova(){
        ACRAApplication app = (ACRAApplication)getApplication();
        app.initAnalytics();

        MiCommplatform.getInstance().onUserAgreed(this);
        String packageName = getApplicationContext().getPackageName();
        String activityName = packageName + ".MainActivity";
        Intent i = new Intent();
        i.setClassName(getApplicationContext().getPackageName(), activityName);
        startActivity(i);
        finish();
    }

    /**
     * The flag is saved before continuing, so the agreement is not shown on the next launch.
     */
    public void onAccept(View view) {
        saveUserStatus();
        continueLoadCordova();
    }

    public void onDecline(View view){
        Toast.makeText(this, "需同意才能进入游戏", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the asset in one read sized by available() and decodes it with the platform default
     * charset. On IOException it returns null, which loadDocument treats as no document.
     */
    public String LoadData(String inFile) {
        String tContents = null;

        try {
            InputStream stream = getAssets().open(inFile);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        } catch (IOException e) {
        }

        return tContents;

    }

}
