package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

/** What the JS bridge does, for tests: reaches a Cordova activity's plugins and records answers. */
public final class TestBridge {
    private TestBridge() {
    }

    public static PluginManager pluginManager(CordovaActivity activity) {
        return activity.appView.getPluginManager();
    }

    /** A CallbackContext that keeps every result sent back to JS. */
    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public RecordingCallback() {
            super("test-callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
