/*
 * Checks the AppInfo plugin's init action, which answers with one JSON message describing the app.
 * Each test builds a Host, changes Robolectric's package manager state, then calls init and reads
 * fields from the parsed result. The installer test calls init three times on one host, so each
 * step sees the state the previous step left behind.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private static final String PACKAGE = "com.velnotra.golf.salarycap";

    /**
     * Takes the first result the plugin sends for init and parses its message as JSON; next()
     * fails the test if nothing arrives within five seconds.
     */
    private static JSONObject init(Host host) throws Exception {
        return new JSONObject(host.exec("AppInfo", "init").next().getMessage());
    }

    @Test
    public void initDescribesTheAppAndHashesItsFirstSignature() throws Exception {
        Host host = new Host();
        Signature signature = new Signature("30820122a3");
        // Two signatures are set so that hashing any signature but the first would change the
        // expected digest.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {signature, new Signature("00")};
        JSONObject info = init(host);
        assertEquals("Salary Cap", info.getString("appName"));
        assertEquals(PACKAGE, info.getString("packageName"));
        assertEquals("1.0.0", info.getString("version"));
        assertEquals("1", info.getString("versionCode"));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        // The expected hashCode is the SHA-1 of the first signature's bytes, written as uppercase
        // hex.
        assertEquals(HexFormat.of().withUpperCase().formatHex(sha1), info.getString("hashCode"));
    }

    @Test
    public void installerIsTheRecordedOneElseTheFirstPackageOrASamsungAppsOne() throws Exception {
        Host host = new Host();
        PackageManager pm = host.activity.getPackageManager();
        // With no installer recorded and no store package installed, the app's own package name
        // comes back.
        assertEquals(PACKAGE, init(host).getString("installer"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(pm).installPackage(store);
        assertEquals(store.packageName, init(host).getString("installer"));

        // A recorded installer takes precedence over the installed store package.
        pm.setInstallerPackageName(PACKAGE, "com.android.vending");
        assertEquals("com.android.vending", init(host).getString("installer"));
    }
}
