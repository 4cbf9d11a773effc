package org.apache.cordova;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for tests what the JS bridge does: hands calls to a Cordova activity's PluginManager and
 * keeps what each call's callback is sent.
 */
public final class TestBridge {
    private final PluginManager mPluginManager;
    private final Map<String, List<PluginResult>> mResults = new HashMap<>();
    private int mNextCallbackId;

    public TestBridge(CordovaActivity activity) throws ReflectiveOperationException {
        final CordovaWebView webView = activity.appView;
        mPluginManager = webView.getPluginManager();
        // The PluginManager answers through its web view: record what it sends, pass the rest on.
        Field app = PluginManager.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(mPluginManager, Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        mResults.get((String) args[1]).add((PluginResult) args[0]);
                        return null;
                    }
                    return method.invoke(webView, args);
                }));
    }

    /** As cordova.exec(ok, fail, service, action, args); the list fills as answers come. */
    public List<PluginResult> exec(String service, String action, String argsJson) {
        String callbackId = service + (mNextCallbackId++);
        List<PluginResult> answers = new ArrayList<>();
        mResults.put(callbackId, answers);
        mPluginManager.exec(service, action, callbackId, argsJson);
        return answers;
    }

    public CordovaPlugin plugin(String service) {
        return mPluginManager.getPlugin(service);
    }
}
