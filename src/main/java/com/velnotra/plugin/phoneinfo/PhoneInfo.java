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

      // A device without a telephony service gets the error callback instead of a type.
      if (null == tm) {
        callbackContext.error("cannot check device info");
      } else {
        int phoneType = tm.getPhoneType();
        // Any phone type not matched below, including values added in later platform levels, is
        // reported as UNKNOWN.
        String rval2 = new String("UNKNOWN");

        switch (phoneType) {
          case TelephonyManager.PHONE_TYPE_NONE:
            rval2 = new String("NONE");
            break;
          case TelephonyManager.PHONE_TYPE_GSM:
            rval2 = new String("GSM");
            break;
          case TelephonyManager.PHONE_TYPE_CDMA:
            rval2 = new String("CDMA");
            break;
          case TelephonyManager.PHONE_TYPE_SIP:
            rval2 = new String("SIP");
            break;
        }

        callbackContext.success(rval2);
      }
    } else {
      rval = false;
    }

    return rval;
  }
}
