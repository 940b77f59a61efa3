/*
 * Passes the lookup straight to the PackageManager; an unknown package name throws
 * NameNotFoundException to the caller.
 */
package n9qOnJg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoUtils {

	public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}
}
