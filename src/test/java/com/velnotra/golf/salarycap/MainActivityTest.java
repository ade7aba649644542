/*
 * Checks the activity's startup page, how each plugin treats unknown actions, and the permissions
 * the manifest declares, using a fresh Host in each test.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionInfo;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheLaunchPageFromAssets() throws Exception {
        Host host = new Host();
        // The web view's last loaded URL must be the index page on the localhost origin.
        assertEquals("https://localhost/index.html", shadowOf((WebView) host.appView.getView()).getLastLoadedUrl());
        try (InputStream page = host.activity.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Salary Cap</title>"));
        }
    }

    @Test
    public void everyPluginRefusesAnUnknownAction() throws Exception {
        Host host = new Host();
        for (String service : new String[] {"PhoneInfo", "SafeArea", "AppInfo"}) {
            // Host.exec returns null when execute answers false, which is how every plugin must
            // answer an action it does not know.
            assertNull(service, host.exec(service, "unknown"));
        }
    }

    @Test
    public void manifestDeclaresBothPermissions() throws Exception {
        Host host = new Host();
        // Manifest resolves to the class in this package, not to android.Manifest.
        for (String name : new String[] {Manifest.permission.C2D_MESSAGE, Manifest.permission.PushHandlerActivity}) {
            PermissionInfo info = host.activity.getPackageManager().getPermissionInfo(name, 0);
            // Both permissions must carry signature-level protection.
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        }
    }
}
