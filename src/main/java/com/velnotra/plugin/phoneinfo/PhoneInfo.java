/*
 * Answers the Cordova action getPhoneType with the device's radio type as a short text label, read
 * from the telephony system service. Any other action makes execute return false and sends no
 * callback.
 */
package com.velnotra.plugin.phoneinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneInfo extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    boolean rval = true;

    if ("getPhoneType".equals(action)) {
      TelephonyManager tm = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

      // getSystemService can return null, so the call is failed through the error callback instead
      // of being dereferenced.
      if (null == tm) {
        callbackContext.error("cannot check device info");
      } else {
        int phoneType = tm.getPhoneType();
        // Any type code not matched by the switch below keeps this label; PHONE_TYPE_SIP, for
        // instance, becomes SIP.
        String phoneTypeName = "UNKNOWN";

        switch (phoneType) {
          case TelephonyManager.PHONE_TYPE_NONE:
            phoneTypeName = "NONE";
            break;
          case TelephonyManager.PHONE_TYPE_GSM:
            phoneTypeName = "GSM";
            break;
          case TelephonyManager.PHONE_TYPE_CDMA:
            phoneTypeName = "CDMA";
            break;
          case TelephonyManager.PHONE_TYPE_SIP:
            phoneTypeName = "SIP";
            break;
        }

        callbackContext.success(phoneTypeName);
      }
    } else {
      // Returning false tells Cordova this plugin did not handle the action.
      rval = false;
    }

    return rval;
  }
}
