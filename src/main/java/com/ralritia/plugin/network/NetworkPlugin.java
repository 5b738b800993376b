/*
 * Posts a request described by JSON to a server on Cordova's thread pool and returns the outcome
 * to the web layer. The params string becomes UTF-8 bytes, is XORed with a key when secrect is
 * true, is hex-encoded and is sent as a param form field. A 200 response body is XORed with the
 * key and decoded as UTF-8.
 */
package com.ralritia.plugin.network;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if(action.equals("send2server")) {
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// Code stays 0 on a 200 response; otherwise it holds the HTTP status, -1 for
					// an I/O failure, or -2 for any other throwable.
					Response resp = new Response();
					resp.setCode(0);
					HttpURLConnection http = null;
					try {
						JSONObject json = args.getJSONObject(0);
						//url
						String serverURL = json.getString("url");
						boolean secret = json.getBoolean("secrect");
						String sKey = "YOUR_DEFAULT_KEY"; 
						
						// Without secrect, sKey keeps its default value, and the response below is
						// still XORed with it.
						if(secret) {
							sKey = json.getString("sKey");
						}

						URL url = new URL(serverURL);

						//connection
						http = (HttpURLConnection) url.openConnection();
						http.setRequestMethod("POST");

						//header
						JSONObject header = json.getJSONObject("header");
						Iterator<String> it = header.keys();
						while(it.hasNext()) {
							String key = it.next();
							String value = header.getString(key);
							http.addRequestProperty(key, value);
						}

						String param = json.getString("params");
						byte[] content = param.getBytes("utf-8");
						
						if(secret) {
							content = encode(content, sKey.getBytes("utf-8"));
						}
						// Each byte becomes two hex digits, so the text is twice as long as
						// content.
						param = bytesToHexString(content);
						http.setDoInput(true);
						
						http.setDoOutput(true);
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(http.getOutputStream(), "utf-8"));
						writer.write("param="+param);
						writer.flush();

						int statusCode = http.getResponseCode();
						if (statusCode != HttpURLConnection.HTTP_OK) {
							//set status code
							resp.setCode(statusCode);
							resp.setResp(http.getResponseMessage());
						}else {
							BufferedInputStream bin = new BufferedInputStream(http.getInputStream());
							int contentLength = http.getContentLength();
							// content length is -1 when the server does not send one
							ByteArrayOutputStream bArray = new ByteArrayOutputStream(Math.max(contentLength, 0));
							byte[] tmp = new byte[512];
							int len = bin.read(tmp);
							while(len != -1) {
								bArray.write(tmp, 0, len);
								len = bin.read(tmp);
							}
							byte[] response = encode(bArray.toByteArray(), sKey.getBytes("utf-8"));
							resp.setResp(new String(response, "utf-8"));
						}
					} catch (IOException e) {

						resp.setCode(-1);
						resp.setResp("io exception");
					} catch (Throwable e) {
						resp.setCode(-2);
						resp.setResp("unException");
					} finally {
						// Runs on every path, including exceptions, once a connection has been
						// opened.
						if(http != null) {
							http.disconnect();
						}
					}
					JSONObject data = new JSONObject();
					try {
						data.put("code", resp.getCode());
						data.put("msg", resp.getResp());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Status is OK even for failures, so the web side has to check code to tell
					// outcomes apart.
					PluginResult res = new PluginResult(PluginResult.Status.OK, data);
					callbackContext.sendPluginResult(res);
				}
			});
		}
		// True is returned for any action, but only send2server ever sends a callback.
		return true;
	}

	/**
	 * XORs each source byte with the key, cycling through the key: a 5-byte source with a 2-byte
	 * key uses key indices 0,1,0,1,0. Applying it twice with the same key restores the input.
	 */
	private byte[] encode(byte[] src, byte[] sec) {
		byte[] res = new byte[src.length];

		for(int i=0,j=0;i<src.length; j++,i++){
			if(j >= sec.length) {
				j = 0;
			}
			res[i] = (byte) (src[i] ^ sec[j]);
		}
		return res;
	}

	/**
	 * Masking to 0..255 makes negative bytes map correctly: -1 gives ff, and 10 gives a, which is
	 * padded to 0a. Null or empty input returns null, not an empty string.
	 */
	public String bytesToHexString(byte[] src){   
		StringBuilder stringBuilder = new StringBuilder("");   
		if (src == null || src.length <= 0) {   
			return null;   
		}   
		for (int i = 0; i < src.length; i++) {   
			int v = src[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length() < 2) {   
				stringBuilder.append(0);   
			}   
			stringBuilder.append(hv);   
		}   
		return stringBuilder.toString();   
	}   

	/**
	 * Holds the code and message that run copies into the JSON result.
	 */
	public class Response {
		private int code;
		private String resp;
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getResp() {
			return resp;
		}
		public void setResp(String resp) {
			this.resp = resp;
		}
	}
}
