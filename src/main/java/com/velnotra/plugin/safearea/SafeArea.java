/*
 * Reports the screen insets that web content must keep clear of to JavaScript, in
 * density-independent pixels, with the display mode and orientation. getLayoutProperties builds a
 * pixel Rect from the window insets and then corrects its bottom edge for hidden navigation bars
 * and split-screen layouts; createReturnObject turns it into JSON. get answers once, while watch
 * stores one callback in the static context, registers a layout listener on the web view and
 * pushes the first result. After that, sendChanges forwards only changed layouts or modes and
 * keeps the callback open. current and currentMode are static caches of the last reported values,
 * and unwatch, onDestroy and onReset remove the listener.
 */
package com.velnotra.plugin.safearea;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeArea extends CordovaPlugin {
	private static final String LOG_TAG = "SafeArea";
	/**
	 * Static, so a second watch replaces the stored callback, and sendChanges posts nothing while
	 * it is null.
	 */
	private static CallbackContext context = null; // only supports one for now
	/**
	 * Last reported Rect in pixels; get overwrites it, and sendChanges compares against it to drop
	 * repeat updates.
	 */
	private static Rect current = null; // cache
	private static String currentMode = null;
	/**
	 * Non-null only while a listener is attached; registerListeners checks it so that repeated
	 * watch calls never add a second listener.
	 */
	private View.OnLayoutChangeListener layoutListener = null;
	
  	public static final String ORIENTATION_PORTRAIT  = "portrait";
  	public static final String ORIENTATION_LANDSCAPE = "landscape";
  	public static final String ORIENTATION_SQUARE    = "square";
  	public static final String ORIENTATION_UNDEFINED = "undefined";

	public static final String DISPLAY_FULLSCREEN = "fullscreen";
	public static final String DISPLAY_DEFAULT    = "app";
	public static final String DISPLAY_WINDOW     = "window";
	public static final String DISPLAY_PIP        = "pip";

	public static final String ORIENTATION_UNKNOWN = "undefined";

	public SafeArea() {
		layoutListener = null;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		boolean rval = true;

		// Runs on the Cordova thread pool. The synchronized block locks the same monitor as
		// sendChanges, so refreshing the cache and building the reply cannot interleave with a
		// pushed update.
		if ("get".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					JSONObject obj;
					synchronized (SafeArea.this) {
						current = getLayoutProperties();
						currentMode = getDisplayMode();
						LOG.d(LOG_TAG, "Current layout: " + (current == null ? ("NULL") : ("[" + current.top + "," + current.right + "," + current.bottom + "," + current.left + "]")) + (currentMode == null ? ("") : (" (" + currentMode + ")")));
						obj = createReturnObject(current, currentMode);
					}

					if (null == obj) {
						callbackContext.error("Layout properties not available");
					} else {
						callbackContext.success(obj);
					}
				}
			});
		} else if ("watch".equals(action)) {
			// The callback is stored before the listener is registered so that the first layout
			// event can reach it. forceResend=true delivers the initial state even when it equals
			// the cache.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					Rect r = getLayoutProperties();

					if (null == r) {
						callbackContext.error("Layout properties not available");
					} else {
						context = callbackContext;
						registerListeners();
						sendChanges(r, getDisplayMode(), true);
					}
				}
			});
		} else if ("unwatch".equals(action)) {
			// The listener is removed and context cleared on the calling thread before the reply
			// is queued, so later layout events find no callback to post to.
			unregisterListeners();
			context = null;

			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
					callbackContext.sendPluginResult(result);
				}
			});
		} else {
			rval = false;
		}

		return rval;
	}

	/**
	 * Looks up the mode itself and never forces a resend.
	 */
	private boolean sendChanges(Rect r) {
		// No mode, so get it
		return sendChanges(r, getDisplayMode(), false);
	}

	/**
	 * A null r is never sent. Otherwise it sends when forced, when nothing is cached, when r
	 * differs from current, or when a non-null mode differs from currentMode. For example, cached
	 * insets [63,0,126,0] in app mode and the same insets in window mode are sent, because only
	 * the mode changed. The cache is updated even with no callback registered, and the result is
	 * true only when a message was posted.
	 */
	private synchronized boolean sendChanges(Rect r, String mode, boolean forceResend) {
		boolean rval = false;

		if (null != r && (forceResend || (null == current || !r.equals(current) || (null != mode && (null == currentMode || !mode.equals(currentMode)))))) {
			LOG.d(LOG_TAG, ((null == current) ? ("Base layout") : ("Layout changed")) + ": [" + r.top + "," + r.right + "," + r.bottom + "," + r.left + "]" + (null == mode ? ("") : " (" + ((null == currentMode || mode.equals(currentMode)) ? ("") : (currentMode + " => ")) + mode + ")"));
			current = r;
			// A null mode keeps the previous mode cached instead of erasing it.
			if (null != mode) {
				currentMode = mode;
			}
			JSONObject obj = createReturnObject(r, mode);

			if (null != obj && null != context) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
				result.setKeepCallback(true); // keep watching.
				context.sendPluginResult(result);
				rval = true;
			}
		} else {
			LOG.d(LOG_TAG, "Display layout unchanged.");
		}

		return rval;
	}

	// This gets the current layout properties in pixels
	private Rect getLayoutProperties() {
		// Starts at zero, so below API M, or when the view has no insets, all four sides are 0
		// before the corrections further down.
		Rect r = new Rect(0, 0, 0, 0);

    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			WindowInsets insets = getInsets();
    			boolean settingProperties = false;

      			if (null != insets) {
				// On API 30 and later, non-null system-bar insets take priority. The cutout and
				// legacy branches below run only as fallbacks.
				if (!settingProperties && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());

					LOG.v(LOG_TAG, "system=" + (systemInsets == null ? ("NULL") : ("[" + systemInsets.top + "," + systemInsets.right + "," + systemInsets.bottom + "," + systemInsets.left + "]")));

					if (null != systemInsets) {
						r.top    = systemInsets.top;
						r.right  = systemInsets.right;
						r.bottom = systemInsets.bottom;
						r.left   = systemInsets.left;
						settingProperties = true;
					}
				}

      				// Used on API 28–29, or when the system-bar insets were null: the cutout's
      				// safe insets, with the bottom filled from the system window inset when the
      				// cutout gives none.
      				if (!settingProperties && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      					DisplayCutout c = insets.getDisplayCutout();

					LOG.v(LOG_TAG, "cutout=" + (c == null ? ("NULL") : ("[" + c.getSafeInsetTop() + "," + c.getSafeInsetRight() + "," + c.getSafeInsetBottom() + "," + c.getSafeInsetLeft() + "]")));

					if (null != c) {
						r.top    = c.getSafeInsetTop();
						r.right  = c.getSafeInsetRight();
						r.bottom = c.getSafeInsetBottom();
						r.left   = c.getSafeInsetLeft();

						// Cutout may not include the home bar
						if (0 == r.bottom && insets.getSystemWindowInsetBottom() > 0) {
							r.bottom = insets.getSystemWindowInsetBottom();
						}
						settingProperties = true;
      					}
      				}

      				// Last resort, used on API 23–27 or when there is no cutout: the deprecated
      				// system-window insets.
      				if (!settingProperties) {
					LOG.v(LOG_TAG, "inset=" + (insets == null ? ("NULL") : ("[" + insets.getSystemWindowInsetTop() + "," + insets.getSystemWindowInsetRight() + "," + insets.getSystemWindowInsetBottom() + "," + insets.getSystemWindowInsetLeft() + "]")));

					r.top    = insets.getSystemWindowInsetTop();
					r.right  = insets.getSystemWindowInsetRight();
					r.bottom = insets.getSystemWindowInsetBottom();
					r.left   = insets.getSystemWindowInsetLeft();
      				}
			}
		}

		// A positive bottom inset is cleared when the framework resource config_showNavigationBar
		// exists and is false. Builds whose fingerprint starts with "generic" skip this check.
		if (r.bottom > 0) {
			if (!Build.FINGERPRINT.startsWith("generic")) {
				Resources resources = cordova.getActivity().getResources();
				// getIdentifier returns 0 when the resource is absent, so id > 0 leaves r
				// unchanged on such devices.
				int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

				if (id > 0 && !(resources.getBoolean(id))) {
					r.bottom = 0;
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// In split-screen but not picture-in-picture, with no top or bottom inset, the part of
			// the web view below its visible rect becomes the bottom inset. For example, view
			// height 1200 and visible rect 0..1000 give diff 200, so bottom becomes 200.
			if (cordova.getActivity().isInMultiWindowMode() && !cordova.getActivity().isInPictureInPictureMode()) {
				View v = webView.getView();
				Rect parent = new Rect(0, 0, 0, 0);

				if (r.top == 0 && r.bottom == 0 && null != v && v.getHeight() > 0 && v.getLocalVisibleRect(parent)) {
					LOG.v(LOG_TAG, "parent=[" + parent.top + "," + parent.right + "," + parent.bottom + "," + parent.left + "]");
					LOG.v(LOG_TAG, "view=[" + v.getTop() + "," + v.getRight() + "," + v.getBottom() + "," + v.getLeft() + "]=" + v.getHeight());
					int diff = (v.getHeight() - (parent.bottom - parent.top));
					LOG.v(LOG_TAG, "diff=" + diff);
					if (diff > 0) {
						r.bottom = diff;
					}
				}
			} else if (r.bottom > 0 && !cordova.getActivity().isInMultiWindowMode()) {
				View v = webView.getView();
				Rect parent = new Rect(0, 0, 0, 0);

				if (null != v && v.getHeight() > 0) {
					v.getWindowVisibleDisplayFrame(parent);
					LOG.v(LOG_TAG, "parent=[" + parent.top + "," + parent.right + "," + parent.bottom + "," + parent.left + "]=" + (parent.bottom - parent.top));
					LOG.v(LOG_TAG, "view=[" + v.getTop() + "," + v.getRight() + "," + v.getBottom() + "," + v.getLeft() + "]=" + v.getHeight());
					int diff = (parent.bottom - v.getHeight());
					LOG.v(LOG_TAG, "diff=" + diff);
					if (diff > 0) {
						r.bottom = 0;
					}
				}
			}
		}

		return r;
	}

	/**
	 * Picture-in-picture is tested before multi-window, so it takes priority. The fullscreen label
	 * applies only when neither matched and FLAG_FULLSCREEN is set on the window.
	 */
	private String getDisplayMode() {
		String d = DISPLAY_DEFAULT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (cordova.getActivity().isInPictureInPictureMode()) {
				d = DISPLAY_PIP;
			} else if (cordova.getActivity().isInMultiWindowMode()) {
				d = DISPLAY_WINDOW;
			}
		}

		if (d.equals(DISPLAY_DEFAULT) && (cordova.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			d = DISPLAY_FULLSCREEN;
		}

		return d;
	}

	// Builds the result in density-independent pixels, with display mode and orientation
	private JSONObject createReturnObject(Rect r, String displayMode) {
		JSONObject obj = null;
		// Dividing by density converts pixels to dp; a 126 px inset at density 3.0 becomes 42.0. A
		// zero density or a null Rect returns null, which get reports as an error and sendChanges
		// does not post.
		float density = cordova.getActivity().getResources().getDisplayMetrics().density;

		if (0 != density && null != r) {
			try {
				obj = new JSONObject();

				obj.put("top",    r.top / density);
				obj.put("right",  r.right / density);
				obj.put("bottom", r.bottom / density);
				obj.put("left",   r.left / density);

				if (null != displayMode) {
					obj.put("mode", displayMode);
				}

				// Any configuration value not listed, including ORIENTATION_UNDEFINED, is reported
				// as undefined.
				int orientation = cordova.getActivity().getResources().getConfiguration().orientation;

				switch (orientation) {
					case Configuration.ORIENTATION_LANDSCAPE:
						obj.put("orientation", ORIENTATION_LANDSCAPE);
						break;
					case Configuration.ORIENTATION_PORTRAIT:
						obj.put("orientation", ORIENTATION_PORTRAIT);
						break;
					case Configuration.ORIENTATION_SQUARE:
						obj.put("orientation", ORIENTATION_SQUARE);
						break;
					case Configuration.ORIENTATION_UNDEFINED:
					default:
						obj.put("orientation", ORIENTATION_UNDEFINED);
						break;
				}
			} catch (JSONException e) {
				LOG.e(LOG_TAG, "JSON error", e);
			}
		}

		return obj;
	}

      	@TargetApi(Build.VERSION_CODES.M)
	private WindowInsets getInsets() {
      		return webView.getView().getRootWindowInsets(); // Gets app window insets AND display cutout notch
	}

	private void registerListeners() {
		if (null != webView && null != webView.getView() && null == layoutListener) {
			layoutListener = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					Rect r = getLayoutProperties();
					String mode = getDisplayMode();
					LOG.d(LOG_TAG, "New layout: " + (null == r ? ("NULL") : ("[" + r.top + "," + r.right + "," + r.bottom + "," + r.left + "]")) + (null == mode ? ("") : (" (" + mode + ")")));
					sendChanges(r, mode, false);
				}
			};
			webView.getView().addOnLayoutChangeListener(layoutListener);
		}
	}

	/**
	 * layoutListener is cleared only after a successful removal. If removal throws, the field
	 * stays set and a later watch will not add another listener.
	 */
	private void unregisterListeners() {
		if (null != webView && null != webView.getView() && null != layoutListener) {
			try {
				webView.getView().removeOnLayoutChangeListener(layoutListener);
				layoutListener = null;
				LOG.d(LOG_TAG, "No longer listening.");
			} catch (Exception e) {
				LOG.e(LOG_TAG, "Error unregistering layout listener: " + e.getMessage(), e);
			}
		}
	}

 	@Override
 	public void onDestroy() {
		unregisterListeners();
	}

  	@Override
  	public void onReset() {
		unregisterListeners();
	}
}
