/*
 * Installs an APK from the app's external files directory when the web layer calls the install
 * action: execute passes the file name to install on the UI thread, and install opens the system
 * package installer with a VIEW intent.
 */
package com.ralritia.plugin.apkinstall;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ApkInstallPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray params, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		// Only install is handled; any other action returns false. The callback is not completed
		// in either case.
		if(action.equals("install")) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						install(params.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			});
			result = true;
		}
		return result;
	}

	private void install(String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType( 
				Uri.fromFile(new File(cordova.getActivity().getApplicationContext().getExternalFilesDir(null), fileName)),
				"application/vnd.android.package-archive");
		cordova.getActivity().startActivity(intent);
	}
}
