/*
 * Shows and cancels Android toasts for the web layer. Both actions post their work to the UI
 * thread and share the toast field, so cancelToast acts only on the most recently shown toast.
 */
package com.ralritia.plugin.common;

import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CommonPlugin extends CordovaPlugin {
	private static final String TOAST_ACTION = "toast";
	private static final String CANCEL_TOAST_ACTION = "cancelToast";
	private Toast toast = null;
	
	@Override
	public boolean execute(String action, JSONArray jsonArr,
			CallbackContext callbackContext) throws JSONException {
		
		if(TOAST_ACTION.equals(action)) {
			// The first argument must be an object with message and duration; duration goes
			// straight to Toast.makeText, whose standard values are LENGTH_SHORT (0) and
			// LENGTH_LONG (1).
			String text = jsonArr.getJSONObject(0).getString("message");
			int duration = jsonArr.getJSONObject(0).getInt("duration");
			showToast(text, duration);
		}
		
		if(CANCEL_TOAST_ACTION.equals(action)) {
			cancelToast();
		}
		// Success is reported for any action, possibly before the posted UI work has run.
		callbackContext.success();
		return true;
	}

	private void cancelToast() {
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(toast != null) {
					toast.cancel();
				}
			}
		});
	}

	private void showToast(final String message, final int duration) {
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast = Toast.makeText(cordova.getActivity(), message, duration);
				toast.show();
			}
		});
	}
	
}
