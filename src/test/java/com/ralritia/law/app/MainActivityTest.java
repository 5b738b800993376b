/*
 * Checks through Robolectric what MainActivity leaves on disk and on its web view when it starts.
 * Each test builds the activity, which lays out the web app under WEB_ROOT, applies update zips
 * from BASE/zip, empties other version folders and loads the page. The tests then compare the
 * files against the packaged assets, coding with xor under KEY where needed. PluginsTest also uses
 * the static helpers delete, xor and webView, and clean wipes BASE before and after each test so
 * no files carry over.
 */
package com.ralritia.law.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Paths must match where the activity writes: the tests read files back from WEB_ROOT and
	 * expect the page URL to point into it.
	 */
	static final File BASE = new File("/data/data/com.ralritia.law.app");
	static final File WEB_ROOT = new File(BASE, "lawApp/1.0.4");
	/**
	 * Only some files are coded with this key: the tests expect index.html and .js files coded,
	 * and app.css and data.txt plain.
	 */
	static final byte[] KEY = "!@#$%^&*ABCD12345".getBytes();

	@Before
	@After
	public void clean() {
		delete(BASE);
	}

	/**
	 * Deletes depth first, since a folder's delete fails while it still has children. listFiles
	 * gives null for a plain or missing file, which ends the recursion, and failed deletes are
	 * ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/**
	 * Applies the key cyclically, so the same call both codes and decodes; with a 3-byte key, byte
	 * 3 uses key[0] again.
	 */
	static byte[] xor(byte[] src, byte[] key) {
		byte[] des = new byte[src.length];
		for (int i = 0; i < src.length; i++)
			des[i] = (byte) (src[i] ^ key[i % key.length]);
		return des;
	}

	static WebView webView(MainActivity activity) {
		// Relies on the activity placing its web view as the first child of the content frame.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(WEB_ROOT, path).toPath());
	}

	private static byte[] asset(MainActivity activity, String path) throws Exception {
		return activity.getAssets().open(path).readAllBytes();
	}

	/**
	 * Takes alternating entry names and texts, so an odd count throws at i + 1. A name ending in
	 * "/" with empty text writes a folder entry.
	 */
	private static void zip(File file, String... namesAndTexts) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes());
			}
		}
	}

	@Test
	public void firstStartLaysOutWebAppAndLaterStartCopiesNothing() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(xor(asset(activity, "www/index.html"), KEY), read("www/index.html"));
		assertArrayEquals(asset(activity, "www/app.css"), read("www/app.css"));
		assertTrue(new File(WEB_ROOT, "copy").exists());

		// With the copy tag present, a second start must not restore the deleted file.
		new File(WEB_ROOT, "www/app.css").delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(new File(WEB_ROOT, "www/app.css").exists());
	}

	@Test
	public void failedCopyWritesNoTagSoTheNextStartCopiesAgain() throws Exception {
		File www = new File(WEB_ROOT, "www");
		// A plain file named www blocks creating the www folder, so the copy fails and no tag may
		// be written.
		WEB_ROOT.mkdirs();
		www.createNewFile();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(new File(WEB_ROOT, "copy").exists());

		// Once the blocker is gone, the next start must copy again.
		www.delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(new File(WEB_ROOT, "www/app.css").exists());
	}

	@Test
	public void updateZipsAreAppliedInPatchOrderAndDeleted() throws Exception {
		File zipDir = new File(BASE, "zip");
		zipDir.mkdirs();
		zip(new File(zipDir, "law_1.0.6.zip"), "js/app.js", "six", "../out.js", "out");
		zip(new File(zipDir, "law_1.0.5.zip"), "js/", "", "js/app.js", "five", "data.txt", "plain");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(xor("six".getBytes(), KEY), read("www/js/app.js"));
		assertArrayEquals("plain".getBytes(), read("www/data.txt"));
		assertFalse(new File(WEB_ROOT, "out.js").exists());
		// Applied zips must be removed and the web view cache cleared.
		assertEquals(0, zipDir.list().length);
		assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
	}

	@Test
	public void pushIsRegisteredAndFollowsResumeAndPause() {
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPushInterface"))
			calls.add(item.msg);
		// Order matters: debug mode off, then init with the package name, then resume and pause
		// with the activity class name.
		assertEquals(List.of("setDebugMode false", "init com.ralritia.law.app",
				"onResume com.ralritia.law.app.MainActivity", "onPause com.ralritia.law.app.MainActivity"), calls);
	}

	@Test
	public void pageIsLoadedFromTheVersionFolder() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("file:///data/data/com.ralritia.law.app/lawApp/1.0.4/www/index.html",
				shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void otherVersionFoldersAreEmptied() throws Exception {
		File old = new File(BASE, "lawApp/1.0.3/www");
		old.mkdirs();
		new File(old, "index.html").createNewFile();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The old version folder itself stays but is emptied; list() would return null and fail
		// here if the folder were removed.
		assertEquals(0, old.getParentFile().list().length);
		assertTrue(new File(WEB_ROOT, "www/index.html").exists());
	}
}
