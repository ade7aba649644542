/*
 * Checks that the PhoneInfo plugin's getPhoneType action names the phone type, setting each type
 * in turn on one Host through the TelephonyManager shadow.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {
    @Test
    public void getPhoneTypeNamesEachTypeAndUnknownForOthers() throws Exception {
        Host host = new Host();
        TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
        int[] types = {TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_CDMA,
                TelephonyManager.PHONE_TYPE_SIP, TelephonyManager.PHONE_TYPE_NONE, 99};
        String[] names = {"GSM", "CDMA", "SIP", "NONE", "UNKNOWN"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(telephony).setPhoneType(types[i]);
            // The message is JSON text, so a string answer arrives wrapped in double quotes.
            assertEquals('"' + names[i] + '"', host.exec("PhoneInfo", "getPhoneType").next().getMessage());
        }
    }
}
