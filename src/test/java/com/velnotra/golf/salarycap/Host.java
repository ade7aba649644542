/*
 * Each plugin test builds one Host. It drives plugins through exec and reads their answers with
 * Callback.next(), which returns results in the order they were sent. Because a Host starts a
 * fresh activity, state set on one Host never carries over to another test.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** Starts MainActivity and calls its plugins the way Cordova's PluginManager.exec does. */
final class Host {
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final CordovaWebView appView;

    Host() throws ReflectiveOperationException {
        // appView is a protected field of CordovaActivity, so it is read by reflection; the test
        // is not a subclass.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        // Running the main looper's queued tasks lets work posted during activity startup finish
        // before a test calls exec.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls SERVICE's execute(ACTION, "[]", callback) and returns the callback, or null when refused. */
    Callback exec(String service, String action) throws Exception {
        Callback callback = new Callback(appView);
        // The args string "[]" is an empty JSON array, and a false return from execute means the
        // plugin does not know the action.
        return appView.getPluginManager().getPlugin(service).execute(action, "[]", callback) ? callback : null;
    }

    /** Records each PluginResult that a plugin sends, from whichever thread. */
    static final class Callback extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Overriding this keeps results away from the web view's bridge; LinkedBlockingQueue
            // accepts adds from any thread.
            results.add(result);
        }

        PluginResult next() throws InterruptedException {
            // Waits up to five seconds so that results sent asynchronously still arrive; a missing
            // result fails the test instead of returning null.
            PluginResult result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no result", result);
            return result;
        }
    }
}
