/*
 * Drives the Cordova plugins the activity registers, calling each plugin's execute directly and
 * catching its results in a queue instead of sending them to the page. Each test starts on an
 * empty BASE and a fresh activity, plus a local HTTP server on a free port. The server's /law
 * handler records the X-Token header and request body in received and answers with whatever bytes
 * are in reply. The network tests set reply before each send, then compare the message
 * NetworkPlugin returns and what the server received.
 */
package com.ralritia.law.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * A blocking queue lets tests wait for results that send2server may deliver from another
	 * thread.
	 */
	private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
	private MainActivity activity;
	private HttpServer server;
	/**
	 * Volatile because the handler reads reply and writes received on the server's own thread.
	 */
	private volatile byte[] reply;
	private volatile String received;

	@Before
	public void start() throws Exception {
		MainActivityTest.delete(MainActivityTest.BASE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/law", exchange -> {
			// Joins header and body with a space, e.g. "t1 param=69643d37" for plain "id=7".
			received = exchange.getRequestHeaders().getFirst("X-Token") + " "
					+ new String(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
		MainActivityTest.delete(MainActivityTest.BASE);
	}

	/**
	 * Returns execute's own boolean; the install test expects false and no started activity for
	 * the "open" action. A JSONException from execute reaches the caller.
	 */
	private boolean call(String plugin, String action, String args) throws JSONException {
		CordovaWebView view = ((SystemWebView) MainActivityTest.webView(activity)).getCordovaWebView();
		CallbackContext callback = new CallbackContext("test", view) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
		return view.getPluginManager().getPlugin(plugin).execute(action, args, callback);
	}

	private String send(String url, String options) throws Exception {
		// Every request carries header X-Token t1 and params id=7, and options adds the remaining
		// JSON fields. The first result to arrive within ten seconds is returned; poll yields null
		// on timeout, which then fails with a NullPointerException.
		call("NetworkPlugin", "send2server", "[{\"url\":\"" + url + "\",\"header\":{\"X-Token\":\"t1\"},\"params\":\"id=7\"," + options + "}]");
		return results.poll(10, TimeUnit.SECONDS).getMessage();
	}

	/**
	 * Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and 10 becomes "0a".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void toastIsShownAndCancelled() throws Exception {
		assertTrue(call("CommonPlugin", "toast", "[{\"message\":\"Saved\",\"duration\":1}]"));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(PluginResult.Status.OK.ordinal(), results.take().getStatus());
		assertTrue(call("CommonPlugin", "cancelToast", "[]"));
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		assertEquals(PluginResult.Status.OK.ordinal(), results.take().getStatus());

		// A toast without a message throws and shows nothing, so the count stays at the one toast
		// from above.
		assertThrows(JSONException.class, () -> call("CommonPlugin", "toast", "[{\"duration\":1}]"));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void installHandsTheApkToTheInstaller() throws Exception {
		assertFalse(call("ApkInstallPlugin", "open", "[\"law-1.0.5.apk\"]"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		assertTrue(call("ApkInstallPlugin", "install", "[\"law-1.0.5.apk\"]"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The file is looked up by name in the app's external files folder and opened with the
		// package-archive type, with FLAG_ACTIVITY_NEW_TASK set.
		assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "law-1.0.5.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void send2serverPostsCodedParamsAndDecodesTheReply() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/law";
		byte[] text = "welcome".getBytes();

		reply = MainActivityTest.xor(text, "k3y".getBytes());
		assertEquals("{\"code\":0,\"msg\":\"welcome\"}", send(url, "\"secrect\":true,\"sKey\":\"k3y\""));
		// With secrect true, params are coded with sKey and sent as hex after "param=", and the
		// reply is decoded with the same key.
		assertEquals("t1 param=" + hex(MainActivityTest.xor("id=7".getBytes(), "k3y".getBytes())), received);

		// With secrect false, the params go as plain hex, yet the reply is still decoded, here
		// with the key YOUR_DEFAULT_KEY.
		reply = MainActivityTest.xor(text, "YOUR_DEFAULT_KEY".getBytes());
		assertEquals("{\"code\":0,\"msg\":\"welcome\"}", send(url, "\"secrect\":false"));
		assertEquals("t1 param=" + hex("id=7".getBytes()), received);
	}

	@Test
	public void send2serverAnswersFailuresWithTheirCodes() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A path with no handler yields the server's 404 status and reason phrase as code and msg.
		assertEquals("{\"code\":404,\"msg\":\"Not Found\"}", send(base + "/none", "\"secrect\":false"));

		int closed;
		// Binding and then closing a socket frees a port with nothing listening, so the connection
		// fails and is reported as code -1.
		try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
			closed = socket.getLocalPort();
		}
		assertEquals("{\"code\":-1,\"msg\":\"io exception\"}", send("http://127.0.0.1:" + closed + "/law", "\"secrect\":false"));

		// Args without a url give code -2 through the callback rather than an exception from
		// execute.
		call("NetworkPlugin", "send2server", "[{\"secrect\":false}]");
		assertEquals("{\"code\":-2,\"msg\":\"unException\"}", results.poll(10, TimeUnit.SECONDS).getMessage());
	}
}
