/*
 * Records the app version, decides develop mode and reads an optional runUntil value from a
 * per-version-code file in the app's files directory. checkVersion reads the cached file at once
 * and starts this thread when the file is over a day old or absent. The thread removes other
 * version files, downloads the current one and reads it again. The results sit in package-visible
 * static fields.
 */
package ch.garsator.jass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class VersionChecker extends Thread {
	public static void checkVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			isDevelop = versionName.endsWith("-DEVELOP");
			filesDir = context.getFilesDir();
			versionFile = new File(filesDir, "Version" + packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		loadRunUntil();
		// refresh the version file at most once a day
		if (versionFile.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
			VersionChecker checker = new VersionChecker();
			checker.start();
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String name = pref.getString("username", "");
		// a particular user name also enables the develop mode
		if (name.hashCode() == 1886367192l && name.length() == 8) {
			isDevelop = true;
		}
	}

	@Override
	public final void run() {
		try {
			for (File file : filesDir.listFiles()) {
				// Removes files left by other version codes; the current file is overwritten
				// below.
				if (file.getName().startsWith("Version") && !file.equals(versionFile)) {
					file.delete();
				}
			}
			URL url = new URL("http://www.cardgame.example/jass/" + versionFile.getName() + ".txt");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			InputStream in = null;
			// On any other status the file is left untouched, so its age still triggers a new
			// attempt on the next checkVersion.
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				in = connection.getInputStream();
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				// no restriction for this version: store an empty file
				in = new ByteArrayInputStream(new byte[0]);
				break;
			default:
				return;
			}
			FileOutputStream out = new FileOutputStream(versionFile);
			for (;;) {
				int c = in.read();
				if (c < 0) break;
				out.write(c);
			}
			in.close();
			out.close();
			// Rereads the file so the static fields reflect the downloaded content without a
			// restart.
			loadRunUntil();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * There are three outcomes. No file gives null and false, an empty file sets versionFileEmpty,
	 * and a JSON file with a runUntil string sets runUntil; a parse error leaves runUntil null.
	 */
	private static void loadRunUntil() {
		runUntil = null;
		versionFileEmpty = false;
		if (versionFile.exists()) {
			if (versionFile.length() == 0) {
				versionFileEmpty = true;
			} else {
				try {
					char[] buf = new char[(int) versionFile.length()];
					FileReader reader = new FileReader(versionFile);
					reader.read(buf);
					reader.close();
					String text = new String(buf);
					JSONObject json = new JSONObject(text);
					String ts = json.getString("runUntil");
					runUntil = ts;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static File filesDir;
	private static File versionFile;
	static String versionName;
	static boolean isDevelop;
	static String runUntil = null;
	static boolean versionFileEmpty = false;
}
