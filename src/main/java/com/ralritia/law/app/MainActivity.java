/*
 * Sets up a Cordova activity that serves its web pages from a folder for each app version under
 * the app's data directory, not from the APK. On the first start of a version, it copies each
 * asset listed in www/fileLists into that folder. It then unpacks any update zips from the zip
 * folder in ascending order of their third version number and deletes each zip once it is
 * unpacked. Every .js and .html file written on either path is XORed with secBytes, which onCreate
 * sets before any copy runs. Finally it registers push, loads index.html from that folder and
 * empties the folders of other versions.
 */
package com.ralritia.law.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	/**
	 * Static key for encode; it is assigned only in onCreate, so encode must not run before
	 * onCreate.
	 */
	private static byte[] secBytes = null;

	private String wwwPath = "";
	private String webRoot = "";
	private String myLaunchUrl = "";
	private String basePath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		MainActivity.secBytes = "!@#$%^&*ABCD12345".getBytes();

		String clientVersion = getVersionName();

		basePath = "/data/data/" + cordovaInterface.getActivity().getPackageName();
		// Example: versionName "2.1.0" gives basePath + "/lawApp/2.1.0/", and wwwPath adds "www/"
		// to that.
		webRoot = basePath + "/lawApp/" + clientVersion + "/";
		wwwPath = webRoot + "www/";
		myLaunchUrl = "file://" + wwwPath + "index.html";

		File wwwDir = new File(wwwPath);
		if (!wwwDir.exists())
			wwwDir.mkdirs();

		// The copy marker limits asset copying to once per version folder; it is written only
		// after fileLists has been read through without an IOException.
		File copiedTag = new File(webRoot + "copy");
		if (!copiedTag.exists())
			copyAssetDirToFiles(cordovaInterface.getActivity());

		// 按版本号从小到大依次解压zip目录中的更新包到当前版本的www目录下,解压成功后删除该zip
		String zipPath = "/data/data/" + cordovaInterface.getActivity().getPackageName() + "/zip/";
		File zipDir = new File(zipPath);
		if (zipDir.exists()) {
			String fileSubName = "";
			List<Integer> minVersionInt = new ArrayList<Integer>();
			for (File f : zipDir.listFiles()) {
				// For "app_1.2.7.zip", splitting on "_" gives "1.2.7.zip", trimming gives "1.2.7",
				// and index 2 gives 7; a name without "_" or with fewer than three dotted numbers
				// throws.
				int minVersion = Integer.parseInt(f.getName().split("_")[1].replace(".zip", "").split("\\.")[2]);
				// The prefix before the second dot, for example "app_1.2", is kept from the last
				// file listed and combined with each sorted number to rebuild the file names.
				fileSubName = f.getName().split("\\.")[0] + "." + f.getName().split("\\.")[1];
				minVersionInt.add(minVersion);
			}
			Collections.sort(minVersionInt, new Comparator<Integer>() {
				@Override
				public int compare(Integer t1, Integer t2) {
					if (t1 < t2)
						return -1;
					else if (t1 > t2)
						return 1;
					else
						return 0;
				}
			});

			// Older updates unpack first, so later zips overwrite their files; a zip that fails to
			// unpack stays in place for the next start.
			for (Integer m : minVersionInt) {
				String fileName = fileSubName + "." + m + ".zip";
				File f = new File(zipPath + fileName);
				if (f.exists()) {
					if (unzip(f))
						f.delete();
				}
			}
			appView.clearCache(); // 清除所有缓存
		}

		// 通知注册
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		loadUrl(myLaunchUrl);

		// Any entry in lawApp not named after the current version is emptied by delete.
		File appPath = new File(basePath + "/lawApp/");
		for (File f : appPath.listFiles()) {
			if (!f.getName().equals(clientVersion))
				delete(f);
		}
	}

	/**
	 * Recurses depth first and removes each subdirectory only after its contents; f itself is left
	 * in place.
	 */
	private void delete(File f) {
		for (File s : f.listFiles()) {
			if (s.isDirectory()) {
				delete(s);
				s.delete();
			} else {
				s.delete();
			}
		}
	}

	private void copyAssetDirToFiles(Context context) {
		BufferedReader br = null;
		try {
			// Each line is an asset path such as "www/index.html" and is written to the same
			// relative path under webRoot.
			br = new BufferedReader(new InputStreamReader(context.getAssets().open("www/fileLists")));
			String paramLine = br.readLine();
			while (null != paramLine) {
				copyAssetFileToFiles(context, paramLine);
				paramLine = br.readLine();
			}
			File copied = new File(webRoot + "copy");
			if (copied.exists())
				copied.delete();

			copied.createNewFile();// 标记已经复制

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Buffers the whole asset in memory and rethrows IO errors, so copyAssetDirToFiles stops
	 * before it writes the copy marker.
	 */
	public void copyAssetFileToFiles(Context context, String filename) throws IOException {
		System.out.println("copy file:" + filename);
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream bios = new ByteArrayOutputStream();
		try {
			in = context.getAssets().open(filename);
			byte[] temp = new byte[512];
			int len = in.read(temp);
			while (-1 != len) {
				bios.write(temp, 0, len);
				len = in.read(temp);
			}
			byte[] data = bios.toByteArray();
			if (filename.endsWith(".js") || filename.endsWith(".html")) {
				data = encode(data);
			}
			File of = new File(webRoot + filename);
			if (of.exists())
				of.delete();
			if (!of.getParentFile().exists()) {
				of.getParentFile().mkdirs();
			}
			// When createNewFile returns false, nothing is written and no error is raised.
			if (of.createNewFile()) {
				out = new FileOutputStream(of);
				out.write(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * XORs each byte with the key, restarting the key when it runs out: with an n-byte key, byte n
	 * uses key byte 0 again. Applying it twice restores the input.
	 */
	private static byte[] encode(byte[] src) {
		byte[] des = new byte[src.length];
		int p = 0;
		for (int i = 0; i < src.length; i++, p++) {
			if (p >= MainActivity.secBytes.length)
				p = 0;
			des[i] = (byte) (src[i] ^ MainActivity.secBytes[p]);
		}
		return des;
	}

	private boolean unzip(File f) {
		boolean success = false;
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(f));
			// The trailing separator makes the prefix check reject entries that escape through
			// ".." and also sibling folders such as "www2".
			String rootPath = new File(wwwPath).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			while ((ze = zipIn.getNextEntry()) != null) {
				String filename = ze.getName();
				System.out.println("unziping " + filename + " ...");
				File output = new File(wwwPath + filename);
				// 跳过解压路径超出www目录的条目
				if (!output.getCanonicalPath().startsWith(rootPath))
					continue;
				if (ze.isDirectory()) {
					output.mkdirs();
					continue;
				}
				// The file is created if needed and then overwritten whole, because append is
				// false.
				if (!output.exists()) {
					output.getParentFile().mkdirs();
					output.createNewFile();
				}
				ByteArrayOutputStream bios = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count;
				while ((count = zipIn.read(buffer)) != -1) {
					bios.write(buffer, 0, count);
				}
				buffer = bios.toByteArray();
				if (filename.endsWith(".js") || filename.endsWith(".html")) {
					buffer = encode(buffer);
				}
				FileOutputStream fos = new FileOutputStream(output, false);
				fos.write(buffer);
				fos.close();
			}
			// Reached only if every entry was processed; when an exception occurs, files already
			// written stay.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zipIn.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return success;
	}

	private String getVersionName() {
		// The default is kept only when the package lookup fails.
		String versionName = "1.0.0";
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The push library receives the same resume and pause events after Cordova handles them.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
