/*
 * Answers two questions about other apps through the Context it holds: is a package installed, and
 * does any running process host it. getInstance caches one instance and replaces it whenever it is
 * called with a different Context.
 */
package com.obbetia.tvos.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class SkyAppService {

	private static SkyAppService instance = null;
	private final Context context;

	private SkyAppService(Context context) {
		this.context = context;
	}

	public static synchronized SkyAppService getInstance(Context context) {
		// Contexts are compared by reference, so alternating two Contexts builds a new instance on
		// every call.
		if (instance == null || instance.context != context) {
			instance = new SkyAppService(context);
		}
		return instance;
	}

	public boolean getAppExist(String packageName) {
		try {
			// Flags 0 asks only whether the package exists, and NameNotFoundException is mapped to
			// false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean isAppRunning(String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list counts as not running. A process matches if the package appears
		// anywhere in its pkgList, not only as its main package.
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
