/*
 * Checks the SafeArea plugin. get answers with one JSON object holding the insets, the display
 * mode and the orientation. watch keeps its callback open and sends the layout again only when it
 * changes, until unwatch stops it. Tests set the display state through window flags, Robolectric
 * shadows and configuration qualifiers. They then force a layout pass with relayout, so that
 * updates driven by layout are delivered before any result is read.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaTest {
    private static JSONObject get(Host host) throws Exception {
        return new JSONObject(host.exec("SafeArea", "get").next().getMessage());
    }

    /** Shows Robolectric's status bar, whose SystemUi has no public face. */
    private static void showStatusBar() throws Exception {
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = systemUi.getDeclaredMethod("systemUiForDefaultDisplay");
        Method set = systemUi.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
        Field standard = systemUi.getField("STANDARD_STATUS_BAR");
        AccessibleObject.setAccessible(new AccessibleObject[] {forDisplay, set, standard}, true);
        // systemUiForDefaultDisplay is static, hence the null receiver; the standard status bar
        // behaviour is then set on the SystemUi it returns.
        set.invoke(forDisplay.invoke(null), standard.get(null));
    }

    /**
     * Requesting a layout does nothing until the main looper runs, so idling it here delivers any
     * resulting insets change to the plugin.
     */
    private static void relayout(Host host) {
        host.appView.getView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void getGivesInsetsInDpWithModeAndOrientation() throws Exception {
        // Called before the Host exists, so the first layout of the activity already includes the
        // status bar.
        showStatusBar();
        Host host = new Host();
        JSONObject area = get(host);
        // At xxhdpi the density is 3, so the 72-pixel status bar inset becomes 24 dp in the
        // plugin's top value.
        assertEquals(72, host.appView.getView().getRootWindowInsets().getSystemWindowInsetTop());
        assertEquals(24.0, area.getDouble("top"), 0);
        assertEquals(0.0, area.getDouble("left"), 0);
        assertEquals("app", area.getString("mode"));
        assertEquals("portrait", area.getString("orientation"));
    }

    @Test
    @Config(qualifiers = "land")
    public void getReportsLandscape() throws Exception {
        // The land qualifier alone is enough for orientation to read landscape.
        assertEquals("landscape", get(new Host()).getString("orientation"));
    }

    @Test
    public void getReportsEachDisplayMode() throws Exception {
        Host host = new Host();
        // Flags and modes accumulate on one Host, so each later check shows that the newer mode
        // takes precedence: multi-window over fullscreen, then picture-in-picture over both.
        host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("fullscreen", get(host).getString("mode"));
        shadowOf(host.activity).setInMultiWindowMode(true);
        assertEquals("window", get(host).getString("mode"));
        host.activity.enterPictureInPictureMode();
        assertEquals("pip", get(host).getString("mode"));
    }

    @Test
    public void watchSendsTheLayoutThenOnlyChanges() throws Exception {
        Host host = new Host();
        Host.Callback watch = host.exec("SafeArea", "watch");
        PluginResult first = watch.next();
        // The first result is sent right away with keepCallback set, so the callback stays open
        // for later updates.
        assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
        assertTrue(first.getKeepCallback());
        assertEquals("app", new JSONObject(first.getMessage()).getString("mode"));

        relayout(host);
        // A layout pass that changes nothing must send nothing.
        assertTrue(watch.results.isEmpty());

        host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        relayout(host);
        // next() waits for the result triggered by the layout pass after the fullscreen flag was
        // added.
        PluginResult changed = watch.next();
        assertTrue(changed.getKeepCallback());
        assertEquals("fullscreen", new JSONObject(changed.getMessage()).getString("mode"));
    }

    @Test
    public void unwatchAnswersNoResultAndStopsUpdates() throws Exception {
        Host host = new Host();
        Host.Callback watch = host.exec("SafeArea", "watch");
        watch.next();
        // unwatch gets its own callback, whose single answer has NO_RESULT status; the watch
        // callback is the one that must stop receiving.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.exec("SafeArea", "unwatch").next().getStatus());

        host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        relayout(host);
        // relayout has already run the looper, so poll without a timeout is enough; null means no
        // update was sent after unwatch.
        assertNull(watch.results.poll());
    }
}
