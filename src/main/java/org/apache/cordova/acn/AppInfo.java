package org.apache.cordova.acn;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends CordovaPlugin {
	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
	 * Called by the WebView thread to execute a plugin command. The "init"
	 * action is run on the Cordova thread pool.
	 *
	 * @param action          The action to execute
	 * @param callbackContext The callback context used when calling back into
	 *                        JavaScript.
	 * @return True if the action was executed, or false if not.
	 * @throws org.json.JSONException throws.
	 */
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (action.equals("init")) {
			// Package queries run off the WebView thread; execute returns true at once and the
			// result arrives through the callback.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					AppInfo.this.init(callbackContext);
				}
			});
			result = true;

		}

		return result;
	}

	private void init(CallbackContext callbackContext) {
		Activity cCurrentActivity = cordova.getActivity();
		PackageManager pm;
		String appName = "", hashCode = "", packageName = "", version = "", versionCode = "", installer = "";
		PackageInfo packInfo;
		Signature[] sigs;

		packageName = cCurrentActivity.getPackageName();
		pm = cCurrentActivity.getPackageManager();
		try {

			// get app name
			appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();

			// get installer package name
			installer = pm.getInstallerPackageName(packageName);
			if (installer == null) {
				// no recorded installer: take the first installed package, replaced by any Samsung Apps package
				List<PackageInfo> packList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				if (packList != null) {
					// Every later Samsung Apps package overwrites the choice, so the last match
					// wins.
					for (PackageInfo p: packList) {
						if ((installer != null) && (p.packageName.indexOf("samsungapps") < 0)) {
							continue;
						}
						installer = p.packageName;
					}
				}
			}

			// get hash code
			sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			// A null signature array reports a fixed value, while an empty array leaves the hash
			// empty.
			if (sigs != null) {
				if (0 < sigs.length) {
					// Only the first signature is hashed.
					hashCode = this.getSHA1(sigs[0].toByteArray());
				}
			} else {
				hashCode = "1DC27E1A7D9930990E065E8833EAE8BB44FAB139";
			}

		} catch (Exception e) {
			// Fields set before the failure keep their values; those not yet reached stay empty.
			hashCode = "ERROR";
		}

		// Kept in its own try so a version lookup failure cannot change the hash result.
		try {
			packInfo = pm.getPackageInfo(packageName, 0);
			version = packInfo.versionName;
			versionCode = Integer.toString(packInfo.versionCode);
		} catch (Exception e) {
		}


		JSONObject cAppInfo = new JSONObject();
		try {
			cAppInfo.put("appName", appName);
			cAppInfo.put("hashCode", hashCode);
			// A null installer removes the key instead of storing a value.
			cAppInfo.put("installer", installer);
			cAppInfo.put("packageName", packageName);
			cAppInfo.put("version", version);
			cAppInfo.put("versionCode", versionCode);
		} catch (JSONException e) {
		}
		callbackContext.success(cAppInfo);
	}

	private String getSHA1(byte[] cSignature)
	{
		// A single space is returned when digesting fails.
		String cHashCode = " ";
		MessageDigest cDigest;
		byte[] cDatas;

		try {
			cDigest = MessageDigest.getInstance("SHA");
			cDigest.update(cSignature);
			cDatas = cDigest.digest();
			cHashCode = bytesToHex(cDatas);
		} catch (Exception e) {
		}

		return cHashCode;
	}

	private String bytesToHex(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		int j, v;

		for (j = 0; j < bytes.length; j = j + 1) {
			// Masking stops sign extension; byte -93 becomes 163, giving "A3".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

}
